package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.x509.CertificateToken;

/**
 * Result of authentication: the signed challenge, the certificate that signed it, and the reply of
 * the authentication server. Written as JSON with binary values in Base64.
 */
public class KDPAuthenticateResponse extends KDPSignatureResponse {

	private byte[] challenge;
	private RestOperationResponse authServerResponse;

	public KDPAuthenticateResponse(ToBeSigned challenge, CertificateToken certificate, CertificateToken[] certificateChain, SignatureValue signatureValue) {
		super(signatureValue, certificate, certificateChain);
		this.challenge = challenge != null ? challenge.getBytes() : null;
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public RestOperationResponse getAuthServerResponse() {
		return authServerResponse;
	}

	public void setAuthServerResponse(RestOperationResponse authServerResponse) {
		this.authServerResponse = authServerResponse;
	}
}
