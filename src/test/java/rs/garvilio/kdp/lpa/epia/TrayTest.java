/*
 * Boots the shared program, takes the popup menu of its only tray icon, fires menu items on the
 * AWT event thread, and then drives the JavaFX windows they open through TestProgram's helpers.
 * Saved settings are checked by rereading configuration.properties under APP_HOME. The tests
 * depend on their order. The third saves proxy.test, which the fourth expects to find still saved.
 * The fifth exits the program, so no test may come after it.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.kdp.lpa.epia.TestProgram.*;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rs.garvilio.kdp.lpa.epia.model.SupportedLocale;
import rs.garvilio.kdp.lpa.epia.util.UTF8Control;

/**
 * The tray menu and the preferences window of the running program (needs a tray host: trayer).
 * Runs last: its final test exits the program.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayTest {

	static PopupMenu menu;
	/** The menu is built at start, in the language of that start. */
	static ResourceBundle labels;

	@BeforeAll
	static void start() throws Exception {
		boot();
		labels = GlobalRBundle.getBundle();
		// Polls until exactly one tray icon exists, then keeps its menu for all the tests.
		menu = waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 1 ? SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu() : null);
	}

	/**
	 * Matches top-level labels and, for a submenu, only its first item; any other label ends in
	 * AssertionError.
	 */
	static MenuItem item(String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem next = menu.getItem(i);
			if (next.getLabel().equals(label)) {
				return next;
			}
			if (next instanceof Menu && ((Menu) next).getItemCount() > 0 && ((Menu) next).getItem(0).getLabel().equals(label)) {
				return ((Menu) next).getItem(0);
			}
		}
		throw new AssertionError("No menu item " + label);
	}

	static void choose(String label) {
		MenuItem chosen = item(label);
		// Only the first action listener is called, on the AWT event thread through invokeLater,
		// so the test thread goes on at once, whatever the action opens.
		EventQueue.invokeLater(() -> chosen.getActionListeners()[0].actionPerformed(new ActionEvent(chosen, ActionEvent.ACTION_PERFORMED, label)));
	}

	/**
	 * The header is read before the dialog is confirmed, so each call also closes the dialog it
	 * reads.
	 */
	static String dialogHeader() throws Exception {
		DialogPane pane = (DialogPane) node(".dialog-pane");
		String header = fx(pane::getHeaderText);
		confirm(".dialog-pane");
		return header;
	}

	static Properties savedSettings() {
		Properties saved = new Properties();
		// Rereads the file on each call; an IOException becomes unchecked, which waitFor treats as
		// not there yet and retries.
		try (var reader = Files.newBufferedReader(new File(APP_HOME, "configuration.properties").toPath())) {
			saved.load(reader);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return saved;
	}

	@Test
	@Order(1)
	void menuShowsItsItemsInTheConfiguredLanguage() {
		for (String key : new String[] { "systray.manual.label", "systray.browsertest.label", "systray.version.label", "systray.settings.label", "systray.exit.label" }) {
			boolean found = false;
			for (int i = 0; i < menu.getItemCount(); i++) {
				// Every top-level item is checked, so a label found anywhere at that level counts.
				found |= menu.getItem(i).getLabel().equals(bundle(key));
			}
			assertTrue(found, key);
		}
	}

	@Test
	@Order(2)
	void versionAndBrowserTestShowTheirWindows() throws Exception {
		choose(labels.getString("systray.version.label"));
		assertTrue(dialogHeader().startsWith(bundle("systray.version.label") + ": "));
		// Chosen by a fixed label, which item finds either as a top-level label or as the first
		// item of a submenu.
		choose("Google Chrome");
		assertTrue(dialogHeader().endsWith("Chrome"));
	}

	@Test
	@Order(3)
	void settingsAreSavedReadBackAtTheNextStartAndShownByTheNextWizard() throws Exception {
		choose(labels.getString("systray.settings.label"));
		type("#proxyServer", "proxy.test");
		// A non-numeric port must be refused: the field turns red and proxy.host in the file stays
		// empty.
		type("#proxyPort", "port");
		click("#ok");
		awaitTrue(() -> lookup("#proxyPort").getStyle().contains("red"));
		assertEquals("", savedSettings().getProperty("proxy.host"));

		@SuppressWarnings("unchecked")
		ChoiceBox<SupportedLocale> language = (ChoiceBox<SupportedLocale>) node("#languageChoiceBox");
		fx(() -> {
			language.getSelectionModel().select(SupportedLocale.ENGLISH);
			return null;
		});
		type("#proxyPort", "3128");
		click("#ok");
		// Saving is awaited by polling the file for the new port before the other keys are read.
		waitFor(() -> "3128".equals(savedSettings().getProperty("proxy.port")) ? true : null);
		Properties saved = savedSettings();
		assertEquals("ENGLISH", saved.getProperty("language"));
		assertEquals("proxy.test", saved.getProperty("proxy.host"));
		assertEquals("false", saved.getProperty("debug"));
		assertEquals(Integer.valueOf(3128), GlobalConfig.getInstance().getProxyPort());

		// A wizard opened over the API after saving must already carry the English title, read
		// with UTF8Control from the i18n/lang bundle; cancelling and confirming makes the pending
		// answer report canceled.
		var answer = post("/simpleSign", "{\"data\":\"AA==\"}");
		String english = ResourceBundle.getBundle("i18n/lang", Locale.ENGLISH, new UTF8Control()).getString("wizard.general.title");
		javafx.scene.Node title = node("#titleLabel");
		assertEquals(english, fx(() -> ((Stage) title.getScene().getWindow()).getTitle()));
		click("#cancelButton");
		confirm(".dialog-pane");
		assertTrue(new String(answer.get().body()).contains("canceled"));

		// A second start with the same home must show the startup exception dialog. xdotool waits
		// up to 60 seconds for a window with that title, and run throws on any non-zero exit, a
		// timeout included. The finally block destroys the second process either way.
		Process second = startAgain();
		try {
			run("timeout", "60", "xdotool", "search", "--sync", "--name", bundle("exception.startup.dialog.title"));
		} finally {
			second.destroy();
		}
	}

	@Test
	@Order(4)
	void resetFillsTheDefaultsAndCancelSavesNothing() throws Exception {
		choose(labels.getString("systray.settings.label"));
		click("#reset");
		// Reset must empty the proxy server field and set the language back to SERBIAN_LATIN.
		awaitTrue(() -> ((javafx.scene.control.TextField) lookup("#proxyServer")).getText().isEmpty());
		@SuppressWarnings("unchecked")
		ChoiceBox<SupportedLocale> language = (ChoiceBox<SupportedLocale>) node("#languageChoiceBox");
		assertEquals(SupportedLocale.SERBIAN_LATIN, fx(() -> language.getValue()));
		// Cancel closes the window without writing: the file still holds proxy.test from the
		// previous test.
		click("#cancel");
		awaitTrue(() -> !language.getScene().getWindow().isShowing());
		assertEquals("proxy.test", savedSettings().getProperty("proxy.host"));
	}

	@Test
	@Order(5)
	void exitRemovesTheIconAndStopsTheServer() throws Exception {
		choose(labels.getString("systray.exit.label"));
		waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 0 ? true : null);
		// get wraps a refused connection in IllegalStateException, so the poll ends once the API
		// no longer answers.
		waitFor(() -> {
			try {
				get(API + "/status");
				return null;
			} catch (IllegalStateException e) {
				return true;
			}
		});
		assertFalse(SystemTray.getSystemTray().getTrayIcons().length > 0);
	}
}
