package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.x509.CertificateToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature of data sent by a page, with the signing certificate and its chain. Written as JSON:
 * the signature value and certificates in Base64.
 */
public class KDPSignatureResponse {

	private String signatureAlgorithm;
	private byte[] signatureValue;
	private byte[] certificate;
	private List<byte[]> certificateChain = new ArrayList<>();

	public KDPSignatureResponse(SignatureValue value, CertificateToken certificate, CertificateToken[] certificateChain) {
		this.signatureAlgorithm = value.getAlgorithm().name();
		this.signatureValue = value.getValue();
		this.certificate = certificate.getEncoded();
		if (certificateChain != null) {
			for (CertificateToken nextToken : certificateChain) {
				this.certificateChain.add(nextToken.getEncoded());
			}
		}
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public List<byte[]> getCertificateChain() {
		return certificateChain;
	}
}
