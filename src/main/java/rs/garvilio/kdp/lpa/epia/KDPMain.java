/*
 * Boots the program from the command line. It prepares the app home, configures log4j logging,
 * loads default and user properties into GlobalConfig and sets up the locale bundle. It then
 * probes the configured HTTP and HTTPS ports to see whether another instance already answers. Only
 * if none answers is KDPApplication launched; when one does answer, or on a startup failure,
 * ErrorMessageApplication is launched with the message appended to the original arguments plus a
 * flag saying whether it is localized. The order is fixed because logging needs the home path,
 * debug logging needs the loaded config and the messages need the bundle.
 */
package rs.garvilio.kdp.lpa.epia;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class KDPMain {

	private static final Logger logger = LoggerFactory.getLogger(KDPMain.class);
	
	public static void main(String[] args) throws Exception {
		System.out.println("Podizanje aplikacije...");
		KDPMain mainApp = new KDPMain();
		mainApp.launch(args);
	}
	
	public void launch(String[] args) throws IOException {		
		
		/* Prvo je potrebno napraviti bazni dir pre konfiguracije logovanja */
		try {
			// createAppHome comes first so configureLogging can place the log file in the home; a
			// failure here happens before the bundle exists, so the message is marked "not
			// localized".
			KDPApplication.createAppHome();
			configureLogging();
		} catch (Exception e) {
			e.printStackTrace();
			String[] newArgs = appendArgs(args, "Greska tokom podizanja: " + e.getMessage(), "not localized");
			ErrorMessageApplication.launch(ErrorMessageApplication.class, newArgs);
			// JavaFX launch returns only after the error application exits; exit code 1 then ends
			// the process instead of continuing to normal startup.
			System.exit(1);
		}		
		
		try {
			readGlobalProperties();
			enableDebuggingLog();

			loadResourceBundle(); // must be before app startup created
			
			// Only this branch starts the real app; a second instance shows the localized
			// already-running message and ends when that window closes.
			if(checkAppStarted()) {
				String[] newArgs = appendArgs(args, GlobalRBundle.getBundle().getString("exception.global.alreadyrunning"), "localized");
				ErrorMessageApplication.launch(ErrorMessageApplication.class, newArgs);
			} else {				
				KDPApplication.launch(KDPApplication.class, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Configuration errors arrive here as RuntimeException from readGlobalProperties;
			// their message is appended to the localized startup-error text.
			String[] newArgs = appendArgs(args, GlobalRBundle.getBundle().getString("exception.global.startup") + e.getMessage(), "localized");
			ErrorMessageApplication.launch(ErrorMessageApplication.class, newArgs);
		}
	}
	
	/**
	 * Metoda za append-ovanje novih parametara na kraj liste prosledjenih komandnih argumenata pri
	 * podizanju aplikacije.
	 * 
	 * @param oldArgs trenutni parametri
	 * @param newArgs novi parametri koji se appenduju na stare
	 * @return kombinovani parametri
	 */
	private String[] appendArgs(String[] oldArgs, String... newArgs) {
		// With no original arguments the new ones are returned as is. Example: ["-x"] plus "msg",
		// "localized" gives ["-x", "msg", "localized"].
		if(oldArgs == null) {
			return newArgs;
		}
		List<String> argList = new ArrayList<String>(Arrays.asList(oldArgs));
		for(String nextNewArg : newArgs) {
			argList.add(nextNewArg);
		}
		return argList.toArray(new String[argList.size()]);
	}
	
	private void configureLogging() {	
		
		// Removing the java.util.logging root handlers before installing the bridge sends those
		// records through SLF4J once, instead of also to the java.util.logging console.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();			
		
		ConsoleAppender console = new ConsoleAppender();
		String PATTERN = "%d{ABSOLUTE} [%p|%c|%C{1}] %m%n";
		console.setLayout(new PatternLayout(PATTERN)); 
		// Appenders accept DEBUG, but this package's level is set to INFO below, so its debug
		// output appears only after enableDebuggingLog raises it.
		console.setThreshold(Level.DEBUG);
		console.activateOptions();
		org.apache.log4j.Logger.getRootLogger().addAppender(console);
		
		String appHome = KDPApplication.getAppHomePath();
		RollingFileAppender fileA = new RollingFileAppender();
		fileA.setName("FileLogger");
		// Without a home the log path is relative, so it resolves against the process working
		// directory.
		if(appHome != null) {
			fileA.setFile(appHome + "/" + GlobalConfig.getLogFileName());
		} else {
			System.err.println("Korisnicki dir nije pronadjen, kreiramo log u dir. aplikacije.");
			fileA.setFile(GlobalConfig.getLogFileName());
		}
		// Files roll at 5 MB with five backups, so at most six files, about 30 MB, are kept.
		fileA.setMaxFileSize("5MB");
		fileA.setMaxBackupIndex(5);
		fileA.setLayout(new PatternLayout("%d{ABSOLUTE} %-5p [%c{1}] %m%n"));
		fileA.setThreshold(Level.DEBUG);
		fileA.setAppend(true);
		fileA.activateOptions();
		org.apache.log4j.Logger.getRootLogger().addAppender(fileA);
		
		// fine-grain control
		org.apache.log4j.Logger.getLogger("org").setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("org.eclipse.jetty").setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("httpclient").setLevel(Level.INFO);
		org.apache.log4j.Logger.getLogger("org.apache.http").setLevel(Level.WARN);
		org.apache.log4j.Logger.getLogger("rs.garvilio.kdp.lpa.epia").setLevel(Level.INFO);
	}
	
	private void enableDebuggingLog() {
		// Must run after readGlobalProperties, since the flag comes from the loaded configuration.
		if(GlobalConfig.getInstance().isDebugLog()) {
			org.apache.log4j.Logger.getLogger("rs.garvilio.kdp.lpa.epia").setLevel(Level.DEBUG);
		}
	}

	private void readGlobalProperties()  {
		try {
			logger.info("Ucitavam konfiguraciju...");
			
			Properties properties = new Properties();
			// Classpath defaults load first; a properties file in the app home is then applied
			// over them with reloadConfiguration. Any failure is wrapped in RuntimeException and
			// ends in launch's second catch.
			loadDefaultSettings(properties);
			GlobalConfig.getInstance().loadConfiguration(properties);
							
			String appHome = KDPApplication.getAppHomePath();
			if(appHome != null) {
				File settingsFile = new File(appHome + "/" + GlobalConfig.getGlobalConfigFileName());
				if(settingsFile.exists()) {
					Properties userProps = new Properties();
					loadSettingsFromFile(userProps, settingsFile);
					GlobalConfig.getInstance().reloadConfiguration(userProps);
				} else {
					logger.info("Konf. fajl nije prondjen u baznom direktorijumu.");
				}
			} else {
				logger.info("Preskacem spoljnu konfiguraciju, bazni dir. ne postoji.");
			}
			
			
		} catch (Exception ex) {
			throw new RuntimeException("Greska prilikom citanja konfiguracije: " + ex.getMessage(), ex);
		}
	}
	
	private void loadSettingsFromFile(Properties props, File settingsFile) {
		try (FileReader reader = new FileReader(settingsFile)) {
			props.load(reader);
		} catch (IOException e) {
			logger.error("Greska kod ucitavanja konfiguracije", e);
			throw new RuntimeException(e);
		}
	}

	private void loadDefaultSettings(Properties props) {
		// A missing resource yields a null stream, which Properties.load rejects with
		// NullPointerException; that is not an IOException and reaches readGlobalProperties'
		// catch.
		InputStream propFile = getClass().getClassLoader().getResourceAsStream(GlobalConfig.getDefaultConfigFileName());
		try {
			props.load(propFile);
		} catch (IOException e) {
			logger.error("Greska kod ucitavanja properties-a", e);
			throw new RuntimeException(e);
		}
	}

	private void loadResourceBundle() {
		KDPApplication.setupLocaleAndResources();
	}

	/**
	 * Provera da li je aplikacija vec pokrenuta (da li odgovara na /status na nekom od portova).
	 * @return true ako je app startovana, false ako nije
	 */
	private boolean checkAppStarted() throws MalformedURLException {
		int[] ports = {GlobalConfig.getInstance().getPortHttp(),
				GlobalConfig.getInstance().getPortHttps()};
		for(int nextPort : ports) {
			
			URL testURL = new URL("http://localhost:" + nextPort + "/status");
			if(logger.isDebugEnabled()) {
				logger.debug("Proveravam da li je apl. vec startovana, gadjam url [{}]", testURL.getPath());
			} else {
				logger.info("Provera da li apl. vec radi na portu [{}]...", nextPort);
			}
			URLConnection connection = null;
			try {
				// openConnection does not contact the server; the actual connect, bounded by the
				// 2000 ms timeouts, happens at getInputStream.
				connection = testURL.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);				
			}
			catch (IOException e) {
				logger.error("IOException prilikom otvaranja konekcije ka " + testURL + ": " + e.getMessage(), e);
				// ova pod.nije bitnea, probacemo drugu
				continue;
			}
			
			try {
				// pokusavamo da se konektujemo, ako je Epia instanca vec podignuta onda ce se to desiti
				try(InputStream in = connection.getInputStream()) {
					String info = IOUtils.toString(in);
					logger.error("Apl je vec pokrenuta, odgovor gadjanja: " + info);
					return true;
				}
				
			} catch(Exception e) {
				if(logger.isDebugEnabled()) {
					logger.debug("Apl nije pokrenuta, greska nakon gadjanja: " + e.getMessage());
				} else {
					logger.info("Apl nije vec pokrenuta.");
				}
				continue;
			}
			
		}
		return false;
	}
			
}
