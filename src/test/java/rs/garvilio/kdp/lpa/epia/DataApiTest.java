/*
 * Drives the data-signing and authentication routes end to end against the program started by
 * TestProgram.boot, pressing wizard controls while the HTTP call is pending. Each test posts
 * first, then steps through the wizard, and only then reads the answer from the returned future,
 * since the response arrives only after the wizard ends. Two tests use a plain ServerSocket on a
 * free loopback port as the remote server, to observe the window while a network call is
 * outstanding.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.kdp.lpa.epia.TestProgram.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;

/**
 * POST /simpleSign, /authenticate and /autoSign through the wizard, and the answers to requests
 * the program refuses.
 */
class DataApiTest {

	static final ObjectMapper JSON = new ObjectMapper();
	static final byte[] DATA = "Podaci za potpis".getBytes(StandardCharsets.UTF_8);
	/**
	 * The data travels Base64-encoded in the data field of the JSON body.
	 */
	static final String SIGN_DATA = "{\"data\":\"" + Base64.getEncoder().encodeToString(DATA) + "\"}";

	@BeforeAll
	static void start() throws Exception {
		boot();
	}

	@Test
	void simpleSignatureVerifiesWithTheReturnedCertificate() throws Exception {
		// post returns a future; the wizard has to be driven to its end before get() can complete.
		var answer = post("/simpleSign", SIGN_DATA);
		chooseTokenAndCertificate();
		JsonNode response = JSON.readTree(answer.get().body());
		// certificate and signatureValue arrive Base64-encoded, and binaryValue decodes them.
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(response.get("certificate").binaryValue()));
		assertEquals("RSA_SHA256", response.get("signatureAlgorithm").asText());
		// Verifying against the returned certificate's key over the original bytes proves the
		// signature covers exactly DATA with SHA-256 and RSA.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate);
		verifier.update(DATA);
		assertTrue(verifier.verify(response.get("signatureValue").binaryValue()));
	}

	@Test
	void authenticationSignsThePortalChallengeAndCarriesItsToken() throws Exception {
		// A fresh challenge from the test portal is signed, and the portal's reply comes back
		// inside authServerResponse.
		String challenge = get(PORTAL + "/challenge").body().trim();
		var answer = post("/authenticate", "{\"authURL\":\"" + PORTAL + "/token?username=petar\",\"challenge\":\"" + challenge + "\"}");
		chooseTokenAndCertificate();
		JsonNode server = JSON.readTree(answer.get().body()).get("authServerResponse");
		assertEquals(200, server.get("responseCode").asInt());
		// The reply body arrives as a JSON string holding JSON text, so it is parsed a second
		// time.
		assertTrue(JSON.readTree(server.get("responseBody").asText()).get("access_token").asText().length() > 10);
	}

	@Test
	void windowStaysLiveWhileTheTokenIsRequested() throws Exception {
		// Port 0 picks a free port; nothing answers the token request until the test does so
		// through this socket.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			var answer = post("/authenticate", "{\"authURL\":\"http://127.0.0.1:" + server.getLocalPort() + "/token?username=petar\",\"challenge\":\""
					+ Base64.getEncoder().encodeToString(DATA) + "\"}");
			chooseTokenAndCertificate();
			// The status-label condition is checked while the token request is still held open on
			// the socket.
			answerOnceChecked(server, () -> "Potpisujem autentifikacione podatke...".equals(((Labeled) lookup("#statusLabel")).getText()),
					"application/json", "{\"access_token\":\"held\"}");
			assertEquals("{\"access_token\":\"held\"}", JSON.readTree(answer.get().body()).at("/authServerResponse/responseBody").asText());
		}
	}

	@Test
	void withoutACardTheRetryScreenShowsUntilOneIsInserted() throws Exception {
		// With the card stopped, the wizard shows the retry screen; the card is started before
		// Retry, so the next detection finds it.
		stopCard();
		var answer = post("/simpleSign", SIGN_DATA);
		node("#retryButton");
		startCard();
		click("#retryButton");
		chooseTokenAndCertificate();
		assertEquals(200, answer.get().statusCode());
	}

	@Test
	void ownLibraryIsRememberedAndOfferedAgainAfterTheNextStart() throws Exception {
		// A symbolic link under ENV gives the real PKCS#11 library a second path, so the saved
		// custom connection can be told apart from the preselected one.
		File ownLibrary = new File(ENV, "own/libtoken.so");
		ownLibrary.getParentFile().mkdirs();
		ownLibrary.delete();
		String library = Files.readString(new File(PKI, "pkcs11-lib.txt").toPath()).trim();
		Files.createSymbolicLink(ownLibrary.toPath(), new File(library).toPath());
		var answer = post("/simpleSign", SIGN_DATA);
		// typed once the step has preselected the token type's own connection
		awaitTrue(() -> library.equals(((javafx.scene.control.TextInputControl) lookup("#libPathField")).getText()));
		type("#libPathField", ownLibrary.getPath());
		chooseTokenAndCertificate();
		assertEquals(200, answer.get().statusCode());
		// The typed path must have been saved into user_settings.xml in the app home.
		assertTrue(Files.readString(new File(APP_HOME, "user_settings.xml").toPath()).contains(ownLibrary.getPath()));

		// loadUserSettings is private, so reflection calls it on a new KDPApplication to reread
		// the saved settings as a restart would.
		var method = KDPApplication.class.getDeclaredMethod("loadUserSettings");
		method.setAccessible(true);
		method.invoke(new KDPApplication());
		// The own library must come back as the first custom connection for POSTA.
		assertEquals(ownLibrary.getPath(), KDPApplication.getUserSettings().getCustomConnectionList(SerbianCertificationAuthority.POSTA).get(0).getLibPath());

		answer = post("/simpleSign", SIGN_DATA);
		@SuppressWarnings("unchecked")
		ComboBox<Pkcs11ConnectionInfo> connections = (ComboBox<Pkcs11ConnectionInfo>) node("#connectionCombo");
		// listed once the step has filled the list
		awaitTrue(() -> connections.getItems().stream().anyMatch(info -> info.getLibPath().equals(ownLibrary.getPath())));
		chooseTokenAndCertificate();
		assertEquals(200, answer.get().statusCode());
	}

	@Test
	void refusedRequestsAnswerTheirErrorCodes() throws Exception {
		// A body that isn't JSON fails in parsing before any wizard runs: 400 with
		// request.json.parse.exception.
		HttpResponse<byte[]> notJson = post("/sign", "not json").get();
		assertEquals(400, notJson.statusCode());
		assertEquals("request.json.parse.exception", JSON.readTree(notJson.body()).get("code").asText());
		// Automatic signing, by route or by the automatic flag, answers 500 with
		// signature.wizard.exception in this environment.
		for (HttpResponse<byte[]> windowsOnly : new HttpResponse[] { post("/autoSign", SIGN_DATA).get(),
				post("/sign", "{\"documentOrigin\":\"request\",\"automatic\":true}").get() }) {
			assertEquals(500, windowsOnly.statusCode());
			assertEquals("signature.wizard.exception", JSON.readTree(windowsOnly.body()).get("code").asText());
		}
	}
}
