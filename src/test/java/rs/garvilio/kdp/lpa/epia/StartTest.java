/*
 * Checks the first start of the program with a fresh user home, and a second start while the first
 * still runs. The first test compares the copied configuration with the bundled one and checks the
 * log and the status answer. It then trusts the generated PKCS12 store to reach the HTTPS
 * connector and checks the CORS preflight. The second test waits for the startup error window and
 * reads the second process's log.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.kdp.lpa.epia.TestProgram.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import rs.garvilio.kdp.lpa.epia.util.KeystoreInitializationUtil;

/**
 * The start through KDPMain and KDPApplication with a fresh user.home: the app home, the log, the
 * HTTPS key store and both connectors; then a second start while the first runs.
 */
@Order(1)
class StartTest {

	@BeforeAll
	static void start() throws Exception {
		boot();
	}

	@Test
	void firstStartMakesTheAppHomeAndAnswersOnBothPorts() throws Exception {
		// The app home's configuration must match the bundled resource exactly as text.
		assertEquals(new String(getClass().getResourceAsStream("/configuration.properties").readAllBytes()),
				Files.readString(new File(APP_HOME, "configuration.properties").toPath()));
		// A non-empty log shows that logging writes into the app home.
		assertTrue(new File(APP_HOME, "epia.log").length() > 0);
		// the app home's token and trust files replace the bundled ones
		assertEquals("{\"caDatabaseVersion\":2.0,\"trustStoreVersion\":3.0}", get(API + "/status").body());

		// Trusting the app home's own key store lets the client accept the server's certificate,
		// so a completed handshake shows the TLS connector serves that store.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(APP_HOME, KeystoreInitializationUtil.KEYSTORE_FILE_NAME))) {
			store.load(in, KeystoreInitializationUtil.KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpResponse<String> test = HttpClient.newBuilder().sslContext(tls).build()
				.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:7122/test")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, test.statusCode());
		assertTrue(test.body().contains("answers"));

		// The preflight gets the wildcard allow-origin header without reaching any wizard.
		HttpResponse<String> preflight = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(API + "/sign"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "https://portal.test").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
	}

	@Test
	void secondStartShowsAlreadyRunningAndStartsNoServer() throws Exception {
		Process second = startAgain();
		try {
			// Waits up to 60 seconds for a window titled with the bundle's startup error title.
			run("timeout", "60", "xdotool", "search", "--sync", "--name", bundle("exception.startup.dialog.title"));
			// The second process must still be alive, showing its dialog rather than exiting.
			assertTrue(second.isAlive());
			assertTrue(Files.readString(new File(ENV, "second-start.log").toPath()).contains("Apl je vec pokrenuta"));
		} finally {
			// Destroyed in finally so the second process doesn't outlive the test.
			second.destroy();
		}
	}
}
