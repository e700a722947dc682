package rs.garvilio.kdp.lpa.epia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.ui.operations.CertificateTableItem;

/**
 * Test helper: the stand-ins of stubs/ (test PKI and SoftHSM2 token, portal server, virtual card)
 * and the program itself, booted once per test JVM through KDPMain with a fresh user.home, then
 * driven over its HTTP API and through the nodes of its windows.
 */
public final class TestProgram {

	public static final int PORTAL_PORT = 18081;
	public static final String PORTAL = "http://127.0.0.1:" + PORTAL_PORT;
	public static final String API = "http://127.0.0.1:7121";
	public static final File ENV = new File("target/test-env").getAbsoluteFile();
	public static final File PKI = new File(ENV, "pki");
	public static final File HOME = new File(ENV, "home");
	public static final File APP_HOME = new File(HOME, ".ePIA");
	public static final String ATR = "3B8F8001804F0CA0000003060300030000000068";

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Process card;
	private static boolean booted;

	private TestProgram() {
	}

	/** Starts the stand-ins and the program, once. */
	public static synchronized void boot() throws Exception {
		if (booted) {
			return;
		}
		org.apache.commons.io.FileUtils.deleteDirectory(HOME);
		run("bash", "stubs/make-test-pki.sh", PKI.getPath(), Integer.toString(PORTAL_PORT));
		new File(PKI, "docs").mkdirs();
		start("java", "stubs/PortalStandIn.java", Integer.toString(PORTAL_PORT), PKI.getPath());
		startCard();
		waitFor(() -> get(PORTAL + "/crl/ca.crl").statusCode() == 200 ? true : null);

		APP_HOME.mkdirs();
		String lib = Files.readString(new File(PKI, "pkcs11-lib.txt").toPath()).trim();
		Files.writeString(new File(APP_HOME, "ca-token-database.xml").toPath(), "<CADatabase><version>2.0</version><certificate-authorities>"
				+ "<certificate-authority><CA_ID>POSTA</CA_ID><alias>Test CA</alias><known-atrs><atr>" + ATR + "</atr></known-atrs>"
				+ "<platforms><platform family=\"LINUX\"><pkcs11><alias>SoftHSM</alias><lib>" + lib + "</lib><slot>0</slot></pkcs11></platform></platforms>"
				+ "</certificate-authority><certificate-authority><CA_ID>MUP</CA_ID><alias>Other</alias><known-atrs/><platforms/></certificate-authority>"
				+ "</certificate-authorities></CADatabase>");
		Files.writeString(new File(APP_HOME, "validation-datastore.xml").toPath(), "<validation-data><version>3.0</version><trusted-entities>"
				+ "<trusted-entity><entity-id>POSTA</entity-id><trust-chain><X509Certificate>"
				+ Files.readString(new File(PKI, "ca.b64").toPath()).trim() + "</X509Certificate></trust-chain></trusted-entity>"
				+ "</trusted-entities></validation-data>");

		System.setProperty("user.home", HOME.getPath());
		Thread main = new Thread(() -> {
			try {
				KDPMain.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "program");
		main.setDaemon(true);
		main.start();
		waitFor(() -> get(API + "/status").statusCode() == 200 ? true : null);
		booted = true;
	}

	public static void startCard() throws Exception {
		card = start("java", "stubs/VirtualCard.java", ATR);
		Thread.sleep(4000);
	}

	public static void stopCard() throws Exception {
		card.destroy();
		card.waitFor();
		Thread.sleep(1000);
	}

	public static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("Failed: " + String.join(" ", command));
		}
	}

	private static Process start(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(ENV, new File(command[1]).getName() + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	public static HttpResponse<String> get(String url) {
		try {
			return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts to the program's API; the answer comes when the wizard ends. */
	public static CompletableFuture<HttpResponse<byte[]>> post(String path, String json) {
		return HTTP.sendAsync(HttpRequest.newBuilder(URI.create(API + path)).POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Answers the one request the program sends to the server socket with 200 and the body, once
	 * the check, run on the FX thread while the program waits for that answer, has held: its
	 * window stays live meanwhile.
	 */
	public static void answerOnceChecked(ServerSocket server, Callable<Boolean> check, String contentType, String body) throws Exception {
		try (Socket exchange = server.accept()) {
			InputStream in = exchange.getInputStream();
			String head = "";
			for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0;) {
				head += (char) c;
			}
			Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
			in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
			if (!CompletableFuture.supplyAsync(() -> {
				try {
					return fx(check);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).get(4, TimeUnit.SECONDS)) {
				throw new AssertionError("The window does not show what it should while the program waits for " + head.lines().findFirst().get());
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = exchange.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
		}
	}

	/** Starts the program once more, as a second start by the user, with the same user.home. */
	public static Process startAgain() throws Exception {
		return new ProcessBuilder("java", "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED", "-Duser.home=" + HOME,
				"-cp", System.getProperty("java.class.path"), KDPMain.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File(ENV, "second-start.log")).start();
	}

	public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			try {
				T value = condition.get();
				if (value != null) {
					return value;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting");
	}

	/** Waits until the check, run on the FX thread, holds. */
	public static void awaitTrue(Callable<Boolean> check) throws InterruptedException {
		waitFor(() -> {
			try {
				return fx(check) ? true : null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public static <T> T fx(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		return task.get();
	}

	/** A showing, enabled node of the program's windows, by CSS selector (fx:id as #id). */
	public static Node node(String selector) throws Exception {
		return waitFor(() -> find(selector, true));
	}

	public static boolean disabled(String selector) throws Exception {
		return waitFor(() -> find(selector, false)).isDisabled();
	}

	private static Node find(String selector, boolean enabled) {
		try {
			return fx(() -> {
				Node found = lookup(selector);
				return found != null && !(enabled && found.isDisabled()) ? found : null;
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** On the FX thread: a visible node of the showing windows, the newest window first. */
	public static Node lookup(String selector) {
		List<Window> windows = new ArrayList<>(Window.getWindows());
		Collections.reverse(windows);
		for (Window window : windows) {
			Node found = window.isShowing() && window.getScene() != null ? window.getScene().getRoot().lookup(selector) : null;
			if (found != null && found.isVisible()) {
				return found;
			}
		}
		return null;
	}

	/** Fires a button, once it shows enabled and its step waits for it; a dialog it opens may block the FX thread. */
	public static void click(String selector) throws Exception {
		Node button = node(selector);
		Thread.sleep(700);
		Platform.runLater(((javafx.scene.control.ButtonBase) button)::fire);
	}

	/** Types the PIN into the PIN dialog and confirms it. */
	public static void enterPin(String pin) throws Exception {
		PasswordField field = (PasswordField) node(".password-field");
		fx(() -> {
			field.setText(pin);
			return null;
		});
		confirm(".password-field");
	}

	/** Presses the OK/Yes button of the dialog that shows the given node. */
	public static void confirm(String selector) throws Exception {
		DialogPane pane = (DialogPane) node(selector).getScene().getRoot();
		Thread.sleep(700);
		fx(() -> {
			for (ButtonType type : pane.getButtonTypes()) {
				if (type.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
					((javafx.scene.control.Button) pane.lookupButton(type)).fire();
				}
			}
			return null;
		});
	}

	public static void type(String selector, String text) throws Exception {
		javafx.scene.control.TextInputControl field = (javafx.scene.control.TextInputControl) node(selector);
		fx(() -> {
			field.setText(text);
			return null;
		});
	}

	public static String bundle(String key) {
		return GlobalRBundle.getBundle().getString(key);
	}

	/** Selects, once the certificates are validated and listed, the first one whose validity is as given. */
	@SuppressWarnings("unchecked")
	public static ValidatedKeyEntry selectCertificate(boolean valid) throws Exception {
		ListView<CertificateTableItem> list = (ListView<CertificateTableItem>) node("#certificateListView");
		awaitTrue(() -> bundle("wizard.operation.keyload.status.selectcert").equals(((Labeled) lookup("#statusLabel")).getText()));
		return waitFor(() -> {
			try {
				return fx(() -> {
					for (CertificateTableItem item : list.getItems()) {
						if (item.getCertificateKey().isValid() == valid) {
							list.getSelectionModel().select(item);
							return item.getCertificateKey();
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The usual way through the wizard after the document step: token, PIN, the valid certificate. */
	public static void chooseTokenAndCertificate() throws Exception {
		click("#loadCertificatesButton");
		enterPin("1234");
		selectCertificate(true);
		click("#continueButton");
	}
}
