/*
 * Builds a desktop tray icon with a popup menu whose items open the user manual, launch a browser
 * against a local test page, show version information, open the preferences window and stop the
 * JavaFX application. The constructor wires each AWT menu item to a private handler. AWT listeners
 * do not run on the JavaFX application thread, so every handler that builds an alert or a window
 * queues that work with Platform.runLater. When the platform has no tray, the icon stays null and
 * a warning alert is queued instead, which is why exit() checks for null before removing it.
 */
package rs.garvilio.kdp.lpa.epia.ui;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;

/**
 * 
 *         Ovo je klasa koja pokriva System tray. Ako tray nije podrzan,
 *         prikazuje upozorenje. Podrzani meni itemi su: uputstvo, test
 *         pretrazivaca, verzija, podesavanja (otvara nov prozor pri svakom
 *         pozivu) i izlaz (zaustavlja ceo app).
 * 
 */
public class SystemTrayMenu {
	private static final Logger logger = LoggerFactory.getLogger(SystemTrayMenu.class.getName());
	/**
	 * Assigned once in the constructor and null when the tray is unsupported; exit() uses it to
	 * take the icon off the tray.
	 */
	private final TrayIcon trayIcon;
	/**
	 * Checked by preferences() so that a request is dropped while a dialog is already showing; it
	 * starts as null.
	 */
	private Dialog<ButtonType> settingsDialog = null;

	/**
	 * Builds the menu in display order: manual, separator, browser-test submenu, separator,
	 * version, settings, exit. Labels come from the resource bundle, except the four browser
	 * names, which are literal strings.
	 */
	public SystemTrayMenu(UserSettings userSettings) {
		if (SystemTray.isSupported()) {
			logger.debug("System tray je podrzan na ovom sistemu, nastavljam...");
			PopupMenu pMenu = new PopupMenu();
			MenuItem manualItem = new MenuItem(GlobalRBundle.getBundle().getString("systray.manual.label"));
			manualItem.addActionListener(e -> manual());
			Menu testMenu = new Menu(GlobalRBundle.getBundle().getString("systray.browsertest.label"));
			MenuItem chromeItem = new MenuItem("Google Chrome");
			MenuItem ieItem = new MenuItem("Internet Explorer");
			MenuItem ffItem = new MenuItem("Mozilla Firefox");
			MenuItem meItem = new MenuItem("Microsoft Edge");
			chromeItem.addActionListener(e -> testChrome());
			ieItem.addActionListener(e -> testIE());
			ffItem.addActionListener(e -> testFF());
			meItem.addActionListener(e -> testMSEdge());
			testMenu.add(chromeItem);
			testMenu.add(ieItem);
			testMenu.add(ffItem);
			testMenu.add(meItem);
			MenuItem aboutItem = new MenuItem(GlobalRBundle.getBundle().getString("systray.version.label"));
			aboutItem.addActionListener(e -> about());
			MenuItem preferencesItem = new MenuItem(GlobalRBundle.getBundle().getString("systray.settings.label"));
			preferencesItem.addActionListener(e -> preferences());
			MenuItem exitItem = new MenuItem(GlobalRBundle.getBundle().getString("systray.exit.label"));
			exitItem.addActionListener(e -> exit());
			pMenu.add(manualItem);
			pMenu.addSeparator();
			pMenu.add(testMenu);
			pMenu.addSeparator();
			pMenu.add(aboutItem);
			pMenu.add(preferencesItem);
			pMenu.add(exitItem);
			// The image is read from the classpath root. setImageAutoSize lets the tray scale it
			// to whatever icon size the platform uses.
			Image trayImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/tray-icon.png"));
			trayIcon = new TrayIcon(trayImage, GlobalRBundle.getBundle().getString("systray.tooltip"), pMenu);
			trayIcon.setImageAutoSize(true);
			// The popup menu is attached to the TrayIcon itself, not to this listener.
			// Primary-button clicks are forwarded to menuDoubleClick, which ignores them.
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						menuDoubleClick();
					}
				}
			});
			// SystemTray.add can fail, for example with AWTException when no tray is present at
			// this moment. The failure is only logged, leaving trayIcon set but not shown.
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (Exception e) {
				logger.error("Ne mogu da krairam TrayIcon", e);
			}
		} else {
			trayIcon = null;
			logger.warn("System tray nije podrzan na ovoj platformi.");
			// Alerts must be created on the JavaFX thread, so the warning is queued with runLater
			// instead of being built on the constructor's thread.
			Platform.runLater(() -> {
				Alert info = new Alert(Alert.AlertType.WARNING);
				info.setTitle(GlobalRBundle.getBundle().getString("systray.dialog.nosupport.title"));
				info.setHeaderText(GlobalRBundle.getBundle().getString("systray.dialog.nosupport.heading"));
				info.setContentText(GlobalRBundle.getBundle().getString("systray.dialog.nosupport.content"));
				info.show();
			});
		}
	}

	private void menuDoubleClick() {
		// do nothing
	}

	/**
	 * The header joins the version label with the package's manifest Implementation-Version, the
	 * JVM data model and os.arch, for example "<label>: 1.2 (64/amd64)". The version reads "null"
	 * when the class is not loaded from a jar with that manifest entry.
	 */
	private void about() {
		Platform.runLater(() -> {
			Alert info = new Alert(Alert.AlertType.INFORMATION);
			info.setTitle(GlobalRBundle.getBundle().getString("systray.about.label"));
			info.setHeaderText(GlobalRBundle.getBundle().getString("systray.version.label") + ": "
					+ getClass().getPackage().getImplementationVersion() + " (" + System.getProperty("sun.arch.data.model") + "/" + System.getProperty("os.arch") + ")");
			info.show();
		});
	}

	/**
	 * On the JavaFX thread, builds a new always-on-top stage and loads the preferences FXML with
	 * the i18n/tray bundle. It then blocks in showAndWait until the user closes the window.
	 */
	private void preferences() {
		Platform.runLater(() -> {
			if (settingsDialog != null && settingsDialog.isShowing()) {
				logger.warn("Podesavanja se vec prikazuju, odbacujem naredbu.");
				return;
			}
			Stage stage = null;
			try {
				stage = new Stage();
				stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/icon.png")));
				stage.setAlwaysOnTop(true);
				stage.setTitle(GlobalRBundle.getBundle().getString("systray.settings.label"));
				URL location = getClass().getResource("/fxml/preferences.fxml");
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("i18n/tray"));
				loader.setLocation(location);
				BorderPane preferencesPane = loader.load();
				Scene scene = new Scene(preferencesPane);
				stage.setScene(scene);
				// init() is called only after load(), because the controller instance and its
				// @FXML fields exist only once loading has finished.
				PreferencesController controller = loader.getController();
				controller.init();
				stage.showAndWait();
			} catch (Exception exc) {
				logger.error("Error in showing or saving settings", exc);
			} finally {
				stage.close();
				stage = null;
			}
		});
	}

	/**
	 * Runs the Windows command interpreter's start command with the browser token and a fixed
	 * local HTTPS test page. An exception here comes from starting that process, and the display
	 * name is used only in the error header.
	 */
	private void testBrowser(String command, String name) {
		try {
			Runtime.getRuntime().exec("cmd /c start " + command + " \"https://localhost:7122/test\"");
		} catch (Exception ex) {
			showError("Greška", "Greška prilikom pokretanja pretraživača: " + name, ex.getMessage());
		}
	}

	/**
	 * Each test handler only pairs a start-command token with the display name used in the error
	 * message.
	 */
	private void testChrome() {
		testBrowser("chrome", "Chrome");
	}

	private void testIE() {
		testBrowser("iexplore", "Internet Explorer");
	}

	private void testFF() {
		testBrowser("firefox", "Firefox");
	}

	private void testMSEdge() {
		testBrowser("msedge", "Microsoft Edge");
	}

	/**
	 * Opens the configured manual URL in the default browser. If the desktop or its BROWSE action
	 * is unsupported, nothing happens and no message is shown. A malformed URL
	 * (URISyntaxException) or a failed browse ends in an error alert.
	 */
	private void manual() {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(GlobalConfig.getInstance().getUserManualURL()));
			}	
		} catch (Exception ex) {
			showError("Greška", "Greška prilikom otvaranja korisničkog uputstva:", ex.getMessage());
		}
	}

	/**
	 * Called from AWT listener threads, so the alert is built later on the JavaFX thread; the
	 * title and text are captured by the lambda.
	 */
	private void showError(String title, String header, String body) {
		Platform.runLater(() -> {
			Alert info = new Alert(Alert.AlertType.ERROR);
			info.setTitle(title);
			info.setHeaderText(header);
			info.setContentText(body);
			info.show();
		});
	}

	/**
	 * The icon is removed from the tray first, then Platform.exit stops the JavaFX runtime.
	 */
	private void exit() {
		logger.info("Izlaz iz apl...");
		if (trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
		}
		Platform.exit();
	}
}
