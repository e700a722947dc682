/*
 * Exercises POST /sign through the wizard for each document origin and destination. Sources are
 * the request, a remote URL and a local file; targets are the response, an encoded response, a
 * remote upload and a local save. Each test posts, drives the wizard with TestProgram helpers,
 * then checks the answer and the signed output. Error paths cover a wrong PIN, a revoked
 * certificate, a missing remote document with and without an error redirect, and a certificate
 * viewer that can't open. Native GTK file dialogs are answered by typing with xdotool under Xvfb.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.kdp.lpa.epia.TestProgram.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * POST /sign through the wizard: card detection, token type preselected by ATR, PIN, certificate
 * choice, signing, and the document's destination.
 */
class SignDocumentApiTest {

	/**
	 * Small document whose item text assertSignedXml looks for after signing.
	 */
	static final String XML = "<doc><item>Zahtev</item></doc>";
	static final ObjectMapper JSON = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		boot();
	}

	/**
	 * Builds a request for an enveloped XAdES baseline B signature of XML. extra is inserted after
	 * the destination and must begin with a comma; every caller here passes an empty string.
	 */
	static String request(String origin, String destination, String extra) {
		return "{\"documentOrigin\":\"" + origin + "\",\"documentName\":\"doc.xml\",\"documentData\":\""
				+ Base64.getEncoder().encodeToString(XML.getBytes(StandardCharsets.UTF_8)) + "\",\"documentDestination\":\"" + destination + "\""
				+ extra + ",\"signatureParameters\":{\"signatureFormat\":\"XAdES\",\"level\":\"XAdES_BASELINE_B\",\"packaging\":\"ENVELOPED\"}}";
	}

	/**
	 * The signer's certificate as Base64 DER, the form in which the XAdES signature embeds it.
	 */
	static String userCertificate() throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(PKI, "user.der").toPath()));
	}

	static void assertSignedXml(String signed) throws Exception {
		// Passing signed as the message prints the whole document when the check fails.
		assertTrue(signed.contains("<item>Zahtev</item>") && signed.contains("SignatureValue") && signed.contains(userCertificate()), signed);
	}

	@Test
	void xmlSignedIntoTheResponse() throws Exception {
		var answer = post("/sign", request("request", "response", ""));
		chooseTokenAndCertificate();
		HttpResponse<byte[]> response = answer.get();
		assertEquals(200, response.statusCode());
		// The response destination returns the document with its MIME type, so Content-Type names
		// XML.
		assertTrue(response.headers().firstValue("Content-Type").get().contains("xml"));
		assertSignedXml(new String(response.body(), StandardCharsets.UTF_8));
	}

	@Test
	void pdfSignedWithPadesIntoAnEncodedResponse() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		var answer = post("/sign", "{\"documentOrigin\":\"request\",\"documentName\":\"doc.pdf\",\"documentData\":\""
				+ Base64.getEncoder().encodeToString(pdf.toByteArray()) + "\",\"documentDestination\":\"encodedResponse\","
				+ "\"signatureParameters\":{\"level\":\"PAdES_BASELINE_B\",\"packaging\":\"ENVELOPED\",\"digestAlgo\":\"SHA256\"}}");
		chooseTokenAndCertificate();
		HttpResponse<byte[]> response = answer.get();
		assertEquals(200, response.statusCode());
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched for its text
		// markers.
		String signed = new String(Base64.getDecoder().decode(response.body()), StandardCharsets.ISO_8859_1);
		// /ByteRange and the CAdES detached subfilter show that a PAdES signature was embedded.
		assertTrue(signed.startsWith("%PDF") && signed.contains("/ByteRange") && signed.contains("ETSI.CAdES.detached"));
	}

	@Test
	void remoteDocumentDownloadedSignedAndUploaded() throws Exception {
		// The portal serves the file under PKI/docs, so the document is written there before the
		// request.
		Files.writeString(new File(PKI, "docs/doc.xml").toPath(), XML);
		var answer = post("/sign", "{\"documentOrigin\":\"remote\",\"documentOriginURL\":\"" + PORTAL + "/docs/doc.xml\","
				+ "\"documentDestination\":\"remote\",\"documentDestinationURL\":\"" + PORTAL + "/upload/signed.xml\",\"attachResponse\":true,"
				+ "\"signatureParameters\":{\"level\":\"XAdES_BASELINE_B\",\"packaging\":\"ENVELOPED\"}}");
		chooseTokenAndCertificate();
		JsonNode done = JSON.readTree(answer.get().body());
		// The portal's upload reply is relayed under uploadResponse, and with attachResponse the
		// signed bytes come back in document, equal to what was uploaded.
		assertEquals(200, done.at("/uploadResponse/responseCode").asInt());
		assertTrue(done.at("/uploadResponse/responseBody").asText().contains("\"stored\":\"signed.xml\""));
		String stored = get(PORTAL + "/upload/signed.xml").body();
		assertSignedXml(stored);
		assertEquals(stored, new String(done.get("document").binaryValue(), StandardCharsets.UTF_8));
	}

	@Test
	void windowStaysLiveWhileTheDocumentIsDownloadedAndUploaded() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// One socket serves both the download and the upload, in that order.
			String url = "http://127.0.0.1:" + server.getLocalPort();
			var answer = post("/sign", "{\"documentOrigin\":\"remote\",\"documentOriginURL\":\"" + url + "/doc.xml\",\"documentDestination\":\"remote\","
					+ "\"documentDestinationURL\":\"" + url + "/signed.xml\",\"signatureParameters\":{\"level\":\"XAdES_BASELINE_B\",\"packaging\":\"ENVELOPED\"}}");
			// the download form takes the place of the hidden select form
			answerOnceChecked(server, () -> bundle("wizard.operation.getfile.status.downloading").equals(((Labeled) lookup("#statusLabel")).getText())
					&& !lookup("#statusLabel").getScene().lookup("#fileSelectBox").isManaged(), "text/xml", XML);
			// The wizard is driven through signing between the two socket answers; the upload
			// comes only after signing.
			chooseTokenAndCertificate();
			answerOnceChecked(server, () -> bundle("wizard.operation.savefile.status.uploading").equals(((Labeled) lookup("#statusLabel")).getText()),
					"application/json", "{\"stored\":true}");
			assertEquals("{\"stored\":true}", JSON.readTree(answer.get().body()).at("/uploadResponse/responseBody").asText());
		}
	}

	@Test
	void localFileChosenSignedAndSaved() throws Exception {
		File source = new File(ENV, "local.xml");
		File target = new File(ENV, "local-signed.xml");
		Files.writeString(source.toPath(), XML);
		// Deleted so the final read sees only what this run saved.
		target.delete();
		var answer = post("/sign", request("local", "local", ""));
		// The browse dialog picks the source, Continue moves on, and after signing the save dialog
		// takes the target.
		click("#fileBrowseButton");
		answerFileDialog(bundle("wizard.operation.getfile.browse.title"), source);
		click("#continueButton");
		chooseTokenAndCertificate();
		answerFileDialog(bundle("wizard.operation.savefile.savedialog.title"), target);
		click("#continueButton");
		assertEquals("local", JSON.readTree(answer.get().body()).get("destination").asText());
		assertSignedXml(Files.readString(target.toPath()));
	}

	/** Types a path into the native (GTK) file dialog of that title; Xvfb has no window manager. */
	static void answerFileDialog(String title, File file) throws Exception {
		// Waits up to 60 seconds for a visible window with that title and focuses it; the pause
		// gives the dialog time before keys are sent.
		run("timeout", "60", "xdotool", "search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync");
		Thread.sleep(700);
		// Ctrl+L opens the GTK location field and Ctrl+A selects any text there, so the typed path
		// replaces it.
		run("xdotool", "key", "ctrl+l", "ctrl+a", "type", "--delay", "20", file.getPath());
		// Return only while the dialog still shows, else it would reach the wizard's focused button
		for (int i = 0; i < 5 && new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", title, "windowfocus", "--sync", "key", "Return")
				.start().waitFor() == 0; i++) {
			// Up to five Return presses, 1.5 seconds apart. Each is sent only while a visible
			// window of that title is found; once it is gone, xdotool exits non-zero and the loop
			// ends.
			Thread.sleep(1500);
		}
	}

	/** Under Xvfb no desktop opens the certificate: the item's error window shows, and the program goes on. */
	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void certificateDetailsButtonLeavesTheProgramAnswering() throws Exception {
		var answer = post("/sign", request("request", "response", ""));
		click("#loadCertificatesButton");
		enterPin("1234");
		selectCertificate(true);
		click("#detailsButton");
		// Opening the certificate fails under Xvfb, so the error dialog shows this header.
		assertEquals("Greska kod prikaza sadrzaja sertifikata.", fx(((DialogPane) node(".dialog-pane"))::getHeaderText));
		confirm(".dialog-pane");
		// The status route still answers while the wizard waits, showing that the failed viewer
		// left the server running.
		assertEquals(200, get(API + "/status").statusCode());
		click("#continueButton");
		assertSignedXml(new String(answer.get().body(), StandardCharsets.UTF_8));
	}

	@Test
	void wrongPinShowsThePinErrorAndBackLetsTheUserTryAgain() throws Exception {
		var answer = post("/sign", request("request", "response", ""));
		click("#loadCertificatesButton");
		// 0000 is refused: the status label shows the bundle's PIN error, and Back returns to try
		// again.
		enterPin("0000");
		awaitTrue(() -> ((Labeled) lookup("#statusLabel")).getText().contains(bundle("exception.keyload.pinerror")));
		click("#backButton");
		chooseTokenAndCertificate();
		assertSignedXml(new String(answer.get().body(), StandardCharsets.UTF_8));
	}

	@Test
	void revokedCertificateIsInvalidAndClosingTheWizardCancels() throws Exception {
		var answer = post("/sign", request("request", "response", ""));
		click("#loadCertificatesButton");
		enterPin("1234");
		// The revoked certificate's validation result is the bundle's revoked text.
		assertEquals(bundle("certificate.validation.result.revoked"), selectCertificate(false).getInvalidResult());
		Thread.sleep(500);
		// After a short pause, Continue stays disabled for the invalid certificate.
		assertTrue(disabled("#continueButton"));
		click("#cancelButton");
		confirm(".dialog-pane");
		HttpResponse<byte[]> response = answer.get();
		assertEquals(200, response.statusCode());
		// Closing the wizard answers 200 with canceled true, not an error.
		assertEquals(true, JSON.readTree(response.body()).get("canceled").asBoolean());
	}

	@Test
	void downloadErrorAnswersItsCodeOrRedirects() throws Exception {
		// The JSON is left open so the two requests can each append their own ending.
		String missing = "{\"documentOrigin\":\"remote\",\"documentOriginURL\":\"" + PORTAL + "/docs/missing.xml\",\"documentDestination\":\"response\"";
		HttpResponse<byte[]> error = post("/sign", missing + "}").get();
		// Without a redirect URL the download failure answers 500 with a code under
		// document.download.
		assertEquals(500, error.statusCode());
		assertTrue(JSON.readTree(error.body()).get("code").asText().startsWith("document.download"));
		HttpResponse<byte[]> redirect = post("/sign", missing + ",\"errorRedirectURL\":\"https://portal.test/error\"}").get();
		// With errorRedirectURL the same failure becomes a 302 to that address.
		assertEquals(302, redirect.statusCode());
		assertEquals("https://portal.test/error", redirect.headers().firstValue("Location").get());
	}
}
