/*
 * Prepares the application's home directory and runs its lifecycle under JavaFX. Before launch,
 * KDPMain calls the static createAppHome and setupLocaleAndResources, which fill static state.
 * JavaFX then builds its own instance and calls start, which loads user settings and creates the
 * smartcard controller. start then feeds the controller token and validation XML, with an app-home
 * file taking precedence over the classpath copy, builds the tray menu, initializes keystores and
 * starts the Jetty server. The home path, settings and platform info are static so the pre-launch
 * code, the JavaFX-created instance and other classes using the getters all see the same values.
 */
package rs.garvilio.kdp.lpa.epia;

import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShlObj;

import java.io.File;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.api.SmartcardOperationController;
import rs.garvilio.kdp.lpa.epia.model.PlatformInfo;
import rs.garvilio.kdp.lpa.epia.model.SupportedLocale;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;
import rs.garvilio.kdp.lpa.epia.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.kdp.lpa.epia.model.xml.ValidationDatastore;
import rs.garvilio.kdp.lpa.epia.ui.SystemTrayMenu;
import rs.garvilio.kdp.lpa.epia.util.KeystoreInitializationUtil;
import rs.garvilio.kdp.lpa.epia.util.UTF8Control;
import rs.garvilio.kdp.lpa.epia.webserver.JettyWebServer;

/**
 * Glavna aplikaciona klasa. 
 */
public class KDPApplication extends Application {

	private static Logger logger = LoggerFactory.getLogger(KDPApplication.class);
	
	private Stage stage;
	/**
	 * Built in initApp from the loaded user settings and handed to the embedded server; the init
	 * helpers cast it to SmartcardOperationControllerImpl, so it must hold that type.
	 */
	SmartcardOperationController scOperationController;
	/**
	 * Set by startEmbeddedServer; stop and a failed start both reset it to null.
	 */
	private WebServer embeddedServer;
	private SystemTrayMenu systemTray;
	
	/**
	 * Set only by createAppHome, which must run before launch; null means no writable home
	 * directory, so user settings are not loaded and the token and validation databases come only
	 * from the classpath.
	 */
	private static String appHomePath;

	/**
	 * Null when there is no app home, in which case saveUserSettings writes nothing.
	 */
	private static UserSettings userSettings;
	private static PlatformInfo platformInfo;
	
	/**
	 * Runs initApp to completion before initStage, so the stage is set up only after every service
	 * has started; a failure in either is logged and rethrown to JavaFX.
	 */
	@Override
	public void start(Stage stage) throws Exception {
		System.out.println("Starting app");
			
		try {
			initApp();
		} catch (Exception e) {
			logger.debug("Greska tokom inicijalizacije apl.", e);
			throw e;
		}
		
		try {
			initStage(stage);
		} catch (Exception e) {
			logger.error("Nauspela inicij. layout-a: " + e.getMessage(), e);
			throw e;
		}
		
		logger.debug("Pokretanje zavrseno.");		
	}

	/**
	 * Clearing the field after stopServer makes a second call do nothing; a failing stop is logged
	 * and not rethrown.
	 */
	@Override
	public void stop() throws Exception {
		logger.debug("Zaustavljam server.");
		
		try {
			if(embeddedServer != null) {
				embeddedServer.stopServer();
				embeddedServer = null;
			}
		} catch (Exception e) {
			logger.error("Greska kod zaustavljanja internog servera.", e);
		}
	}
	
	private void initStage(Stage stage) {
		this.stage = stage;
		// Keeps the JavaFX runtime alive after the last window closes, since the app works through
		// the tray menu and web server with no window open.
		Platform.setImplicitExit(false);
		
		// setup stage, no scene yet
		this.stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
		// The handler only logs and does not consume the event, so the window closes while the
		// implicit-exit setting above keeps the process running.
		this.stage.setOnCloseRequest(event -> {
			logger.info("Main stage close request...");
		});
		
		logger.debug("Scena kreirana.");
	}

	private void initApp() throws Exception {

		// Order matters: settings load first because the controller and tray menu take them, and
		// platformInfo must exist before initTokenConnections passes it on. Any exception aborts
		// start.
		loadUserSettings();
		
		scOperationController = new SmartcardOperationControllerImpl(userSettings);
		
		scOperationController.setupDataLoaders();
		
		platformInfo = PlatformInfo.generatePlatformInfo();
		logger.debug("Generisane infor. o platformi: {}", platformInfo.toString());
				
		// The token and validation setup methods are called on SmartcardOperationControllerImpl,
		// hence the casts.
		initTokenConnections((SmartcardOperationControllerImpl) scOperationController);
		
		initValidationContext((SmartcardOperationControllerImpl) scOperationController);
		
		logger.debug("Kreiram system tray meni...");
		systemTray = new SystemTrayMenu(userSettings);
		
		// Keystores are initialized before the server starts; an exception from either propagates
		// out of start.
		initPKI();
		
		logger.debug("Startujem Jetty");
 		startEmbeddedServer();
				
	}

	private void initPKI() {

		try {
			// Keystore errors returned as a list are only logged and startup continues; only a
			// thrown exception stops it.
			KeystoreInitializationUtil pki = new KeystoreInitializationUtil(appHomePath, GlobalConfig.getApplicationHomeName());
			List<String> errors = pki.initKeystores();
			if(errors != null && !errors.isEmpty()) {
				logger.error("Greske prilikom generisanja i importa sertifikata:");
				for(String nextError : errors) {
					logger.error("\t\t" + nextError);
				}					
			}
		} catch (Exception ex) {
	 		logger.error("Greska kod inicijalizacije sertifikata!", ex);
	 		throw ex;
		}
	}

	private void loadUserSettings() throws Exception {
		logger.debug("Ucitavam zapamcene parametre korisnika.");
		
		// read from user settings xml file
		try {
			// With no app home there is nowhere to read settings from, so userSettings stays null
			// and later saves are skipped.
			if(appHomePath == null) {
				logger.warn("Bazni direktorijum ne postoji, necemo koristiti korisnikova podesavanja.");
				userSettings = null;
				return;
			}
			
			File usFile = new File(appHomePath, GlobalConfig.getUserConfigFileName());
			// An existing file is unmarshalled and wrapped in EPIAUserSettings; a missing file
			// means first run and gives default settings. A parse failure is logged without its
			// stack trace and rethrown, aborting start.
			if(usFile != null && usFile.exists()) {
				logger.debug("Citam korisnicku xml konfiguraciju...");
				JAXBContext jc = JAXBContext.newInstance(EPIAUserSettings.class);
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				
				userSettings = new EPIAUserSettings((UserSettings)unmarshaller.unmarshal(usFile));
				logger.debug("Zavrsio sa citanjem korisnikcke konfiguracije");
			}
			else { // first run
				userSettings = new EPIAUserSettings();
			}						
		} catch (Exception e) {
			logger.error("Greska kod citanja korisnicke xml konfiguracije.");
			throw e;
		}
		
		logger.debug("Zavrseno ucitavanje zapamcenih parametara korisnika.");
	}
	
	/**
	 * Snima korisnicka podesavanja u xml fajl u baznom direktorijumu, ako su menjana.
	 */
	public static void saveUserSettings() {
		
		// Writes only when the settings report changes. The dirty flag is cleared only after
		// marshal succeeds, so a failed write leaves it set and the next call tries again; errors
		// are logged, not thrown.
		if(userSettings != null && userSettings.isDirty()) {
			// save to xml
			try {
				logger.debug("Snimam korisnicku konfiguraciju");
				File usFile = new File(appHomePath, GlobalConfig.getUserConfigFileName());
				
				JAXBContext jc = JAXBContext.newInstance(UserSettings.class);
				Marshaller marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				marshaller.marshal(userSettings, usFile);

				userSettings.setDirty(false);
				logger.debug("Korisnicka konfiguracija snimljena.");
			} catch (Exception e) {
				logger.error("Greska kod snimanja korisnicke konfiguracije", e);	
			}
		}	
	}
		
	private void initTokenConnections(SmartcardOperationControllerImpl scOpCtrl) throws Exception {
		
		try {
			logger.debug("Citam xml konfiguraciju token pristupa...");
			JAXBContext jc = JAXBContext.newInstance(CertificateAuthorityTokenDB.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			
			CertificateAuthorityTokenDB tokenDB = null;
			// A copy in the app home is used in place of the one packaged on the classpath.
			File dbFile = getFileInAppHome(GlobalConfig.getTokenDBFileName());
			if(dbFile != null) { // xml baza token konektora postoji u baznom direktorijumu
				if(logger.isDebugEnabled()) {
					logger.debug("Ucitavam konf. token pristupa iz fajla [{}]", dbFile.getAbsolutePath());
				}
				tokenDB = (CertificateAuthorityTokenDB) unmarshaller.unmarshal(dbFile);
				
				
			} else { 
				// baza se ucita iz JAR-a
				logger.debug("Ucitavam konf. token pristupa iz ugradjenog fajla [{}]", GlobalConfig.getTokenDBFileName());
				// If the resource is also absent from the classpath, getResource returns null and
				// unmarshalling fails; the exception is rethrown and aborts start.
				tokenDB = (CertificateAuthorityTokenDB) unmarshaller.unmarshal(
						getClass().getClassLoader().getResource(GlobalConfig.getTokenDBFileName()));
			}
			logger.debug("Token konfiguracija zavrsena. (verzija [{}])", tokenDB.getVersion());
			// platformInfo was generated in initApp just before this method is called.
			scOpCtrl.initTokenConnections(tokenDB, platformInfo);
		} catch (Exception e) {
			logger.error("Greska kod citanja xml konfiguracije token pristupa.");
			throw e;
		}
	}

	private void initValidationContext(SmartcardOperationControllerImpl scOpCtrl) throws Exception {
		
		try {
			logger.debug("Citam xml validacionu konfiguraciju...");
			JAXBContext jc = JAXBContext.newInstance(ValidationDatastore.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			
			ValidationDatastore validationDS = null;
			// Same lookup order as initTokenConnections: a file in the app home, otherwise the
			// classpath resource.
			File dsFile = getFileInAppHome(GlobalConfig.getValidationDBFileName());
			if(dsFile != null) { // xml baza validacije postoji u baznom direktorijumu
				if(logger.isDebugEnabled()) {
					logger.debug("Citam validacionu konfiguraciju iz fajla [{}]", dsFile.getAbsolutePath());
				}
				validationDS = (ValidationDatastore) unmarshaller.unmarshal(dsFile);
				
			} else { 
				// baza se ucita iz JAR-a
				logger.debug("Citam validacionu konfiguraciju iz ugradjenog fajla [{}]", GlobalConfig.getValidationDBFileName());
				validationDS = (ValidationDatastore) unmarshaller.unmarshal(
						getClass().getClassLoader().getResource(GlobalConfig.getValidationDBFileName()));
			}
						
			// The datastore is handed over before its version is logged, so a failure in the
			// controller skips the log line and propagates.
			scOpCtrl.initValidationContext(validationDS);
			logger.debug("Validaciona konfiguracija gotova. (verzija [{}])", validationDS.getVersion());
			
		} catch (Exception e) {
			logger.error("Greska tokom ucitavanja validacione konfiguracije.");
			throw e;
		}
	}

	/**
	 * Pokretanje ugradjenog webservera.
	 */
	private void startEmbeddedServer() {
		try {
			// appHomePath may be null here when no home directory could be prepared.
			embeddedServer = new JettyWebServer(scOperationController, appHomePath);
			embeddedServer.startServer();
		} catch (Exception e) {
			logger.error("Greska kod startovanja web servera", e);
			// If the constructor threw, the field may still be null and stopServer throws; the
			// inner catch absorbs that and the field ends up null either way. The rethrown message
			// starts with the localized "exception.jetty.startup" text, so the bundle must already
			// be set by setupLocaleAndResources.
			try {				
				embeddedServer.stopServer(); // svakako cistimo server u slucaju greske
				embeddedServer = null;
			} catch (Exception ee) {
				embeddedServer = null;
			}
			throw new RuntimeException(GlobalRBundle.getBundle().getString("exception.jetty.startup")
				+ e.getMessage());
		}
	}
	
	public Stage getStage() {
		return this.stage;
	}
	
	public static String getAppHomePath() {
		return appHomePath;
	}
	
	/**
	 * Metoda proverava da li je zadati fajl dostupan u baznom direktorijumu.
	 * @param fileName Ime fajla.
	 * @return fajl ako postoji u baznom dir, null ako ne postoji ili kreiranje baznog dir nije uspelo
	 */
	public static File getFileInAppHome(String fileName) {
		
		// Returns the file appHomePath + "/" + fileName only if it exists; a null home or a
		// missing file both give null, which the two config loaders above treat as "use the
		// classpath copy".
		if(appHomePath != null) {
			File file = new File(appHomePath + "/" + fileName);
			if(file.exists()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Kreira bazni direktorijum aplikacije, ukoliko ne postoji, i kopira podrazumevane fajlove u njega.
	 * Na Windowsima je bazni direktorijum u lokalnom AppData folderu korisnika, a fajlovi iz starog
	 * baznog direktorijuma u home-u korisnika se kopiraju u novi.
	 * @return putanja do baznog direktorijuma aplikacije, ili null ukoliko bazni direktorijum ne postoji
	 * @throws Exception greske
	 */
	public static String createAppHome() throws Exception {
		System.out.println("Kreiram bazni direktorijum");

		// Windows is detected by a case-insensitive "windows" substring in os.name; a missing
		// property counts as non-Windows.
		String os = System.getProperty("os.name");
        boolean isWin = os != null && os.toLowerCase().contains("windows");
        	
		String userHomePath = System.getProperty("user.home");
		// This legacy location, user.home plus a dot-prefixed app home name, is the home on other
		// systems and the migration source on Windows.
		File userHomeAppHome = Paths.get(userHomePath, "." + GlobalConfig.getApplicationHomeName()).toFile();

		File newAppHome;
		if(isWin) {
			System.out.println("Bazni direktorijum teba da bude u AppData");
			String appDataPath = Shell32Util.getFolderPath(ShlObj.CSIDL_LOCAL_APPDATA);
			// With no local AppData path there is no home at all: appHomePath becomes null and
			// nothing is created, migrated or extracted.
			if(StringUtils.isBlank(appDataPath)) {
				appHomePath = null;
				return appHomePath;
			}
			
			Path companyFolderPath = Paths.get(appDataPath, GlobalConfig.getCompanyName());
			newAppHome = Paths.get(companyFolderPath.toString(), GlobalConfig.getApplicationHomeName())
					.toFile();
		} else {
			System.out.println("Bazni direktorijum treba da bude u user.home");
			newAppHome = userHomeAppHome;			
		}

		// An existing directory is used only if writable; otherwise it is created with mkdirs, and
		// a failure or an unwritable result leaves appHomePath null.
		if(newAppHome.exists()) { //vec postoji
			if(newAppHome.canWrite()) {
				// postoji i moze se pisati
				appHomePath = newAppHome.getAbsolutePath();
				System.out.println("Bazni direktorijum pronadjen: " + appHomePath);
			} else {
				// postoji, ali ne moze da se pise u njemu
				System.err.println("Bazni direktorijum vec postoji ali nemamo privilegije upisa!");
				appHomePath = null;
			}
		} else { // ne postoji, tj. prvo koriscenje aplikacije
			boolean isOK = newAppHome.mkdirs();
			if(isOK && newAppHome.canWrite()) {
				// uspesno kreiran app home
				appHomePath = newAppHome.getAbsolutePath();
				System.out.println("Bazni direktorijum uspesno kreiran na putanji: " + appHomePath);
			} else {
				// neuspesno kreiranje, ili nema privilegija upisa u novom dir
				System.out.println("Neuspesno kreiranje baznog direktorijuma.");
				appHomePath = null;
			}			
		}
		
		// Migration runs only on Windows, after the new home is ready. An empty legacy directory
		// is deleted. Otherwise each entry is copied, skipping entries already present in the new
		// home, and the legacy directory is renamed with an ".old" suffix so the copy is not
		// repeated on the next start.
		if(appHomePath != null && isWin && userHomeAppHome.exists()) {
			// kopiranje korisnickih fajlova iz starog baznog direktorijuma u novi, na Windowsima
			if(userHomeAppHome.list().length == 0) {
				System.out.println("Pronasli stari bazni dir. Brisemo ga posto je prazan.");
				userHomeAppHome.delete();
			} else {
				System.out.println("Pronasli stari bazni dir. Kopiramo fajlove iz njega u novi:");
				for(File oldFile : userHomeAppHome.listFiles()) {
					try {
						System.out.println("\t" + oldFile.getName());
						// Files.copy copies a subdirectory as an empty directory, without its
						// contents; any IOException other than an existing target ends
						// createAppHome with that exception.
						Files.copy(oldFile.toPath(), Paths.get(appHomePath, oldFile.getName()));
					}catch(FileAlreadyExistsException faee) {
						// ignorisi
						System.out.println("Preskacemo fajl [" + oldFile.getAbsolutePath() + "] jer vec postoji u novom baznom dir.");
					}
				}
				// Example: a legacy directory at user.home/.name is renamed to
				// user.home/.name.old.
				File newOldHome = Paths.get(userHomeAppHome.getAbsolutePath() + ".old").toFile();
				System.out.println("Preimenovacemo stari dir u: " + newOldHome.getName());
				userHomeAppHome.renameTo(newOldHome);
			}			
		}
		
		if(appHomePath != null) {
			// Runs for both fresh and existing homes, since copyJarResources skips files that are
			// already present.
			copyJarResources(newAppHome); 
		}
		
		System.out.println("Zavrseno kreiranje baznog direktorijuma.");
		return appHomePath;
	}

	/**
	 * Kopira konfiguracione fajlove iz JAR-a u bazni direktorijum aplikacije, ako u njemu
	 * vec ne postoje.
	 * 
	 * @param userHome Korisnikovo app home (bazni) direktorijum.
	 */
	private static void copyJarResources(File userHome) {
		System.out.println("Kopiramo potrebne resurse u bazni dir.");
		// Only the global config file is extracted, and a file already in the home is never
		// overwritten, so edits there survive restarts. Copy errors are printed and do not stop
		// startup.
		String[] filesToCopy = { GlobalConfig.getGlobalConfigFileName() };
		for(String nextFile : filesToCopy) {
			File destinationFile = new File(userHome, nextFile);
			if(!destinationFile.exists()) { // extract only if not present
				try {
					URL embeddedFile = KDPApplication.class.getClassLoader().getResource(nextFile);
					FileUtils.copyURLToFile(embeddedFile, destinationFile);
				}catch(Exception e) {
					System.err.println("Greska kod kopiranja fajla [" + nextFile + "] iz JAR-a u [" + destinationFile.getAbsolutePath()
							+ "] greska: " + e.getMessage());
					e.printStackTrace();
				}
				System.out.println("Fajl [" + nextFile + "] prvi put kopiran u [" + destinationFile.getAbsolutePath() +"]");
			}
		}
	}

	/**
	 * Postavlja podrazumevani locale prema jeziku interfejsa iz konfiguracije i ucitava
	 * odgovarajuci resource bundle. Poziva se pre pokretanja aplikacije.
	 */
	public static void setupLocaleAndResources() {
		try {
			// jezik interfejsa iz konfiguracije, nepodrzan jezik zamenjuje se podrazumevanim
			String localeStr = GlobalConfig.getInstance().getInterfaceLanguage();
			// An unrecognized language value in the config falls back to SERBIAN_LATIN instead of
			// failing.
			SupportedLocale locale = SupportedLocale.forName(localeStr);
			if(locale == SupportedLocale.UNKNOWN) {
				logger.error("Greska u konfiguraciji, jezik nije podrzan: " + localeStr);
				logger.warn("Postavljam podrazumevani jezik - SERBIAN LATIN");
				locale = SupportedLocale.SERBIAN_LATIN;
			}
			
			logger.debug("Postavljam jezicki locale na: " + locale.getLocaleTag());
		
			Locale newLocale = Locale.forLanguageTag(locale.getLocaleTag());
			// The JVM default locale is changed too, so later locale-dependent formatting follows
			// the interface language.
			Locale.setDefault(newLocale); // podrazumevani lokal
			// Bundles are read from i18n/lang on the classpath through UTF8Control; the result is
			// passed to GlobalRBundle only when non-null.
			ResourceBundle rb = ResourceBundle.getBundle("i18n/lang", newLocale, new UTF8Control());
			if(rb != null) {
				GlobalRBundle.setBundle(rb);
			}
			} catch (Exception e) {
				logger.error("Greska kod ucitavanja resource bundlea za locale: " + Locale.getDefault(), e);
				// Failures are logged; the assert turns them into an AssertionError only when
				// assertions are enabled, otherwise startup continues without a new bundle.
				assert(false);
			}
	}

	/**
	 * Vraća korisnička podešavanja.
	 * @return korisnička podešavanja
	 */
	public static UserSettings getUserSettings() {
		// Null when createAppHome found no writable home, because loadUserSettings then skips
		// loading.
		return userSettings;
	}
	
	/**
	 * Vraća informacije o platformi.
	 * 
	 * @return Informacije o platformi.
	 */
	public static PlatformInfo getPlatformInfo() {
		// Null until initApp has generated it during start.
		return platformInfo;
	}
	
}
