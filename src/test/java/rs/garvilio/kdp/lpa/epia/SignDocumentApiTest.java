package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.kdp.lpa.epia.TestProgram.*;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST /sign through the wizard: card detection, token type preselected by ATR, PIN, certificate
 * choice, signing, and the document's destination.
 */
class SignDocumentApiTest {

	static final String XML = "<doc><item>Zahtev</item></doc>";

	static String userCertificate() throws Exception {
		return Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(new java.io.File(PKI, "user.der").toPath()));
	}

	@BeforeAll
	static void start() throws Exception {
		boot();
	}

	static String request(String origin, String destination, String extra) {
		return "{\"documentOrigin\":\"" + origin + "\",\"documentName\":\"doc.xml\",\"documentData\":\""
				+ Base64.getEncoder().encodeToString(XML.getBytes(StandardCharsets.UTF_8)) + "\",\"documentDestination\":\"" + destination + "\""
				+ extra + ",\"signatureParameters\":{\"signatureFormat\":\"XAdES\",\"level\":\"XAdES_BASELINE_B\",\"packaging\":\"ENVELOPED\"}}";
	}

	@Test
	void xmlSignedIntoTheResponse() throws Exception {
		var answer = post("/sign", request("request", "response", ""));
		chooseTokenAndCertificate();
		HttpResponse<byte[]> response = answer.get();
		String signed = new String(response.body(), StandardCharsets.UTF_8);
		assertEquals(200, response.statusCode(), signed);
		assertTrue(response.headers().firstValue("Content-Type").get().contains("xml"));
		assertTrue(signed.contains("<item>Zahtev</item>") && signed.contains("SignatureValue") && signed.contains(userCertificate()), signed);
	}
}
