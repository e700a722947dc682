/*
 * Stand-in for DSS 4.7's RemoteDocumentSignatureServiceImpl (module dss-remote-services), which no
 * registry serves. It converts the remote document and parameters and hands on to the XAdES or
 * PAdES service, chosen by the form of the requested signature level.
 */
package eu.europa.esig.dss.signature;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.RemoteCertificate;
import eu.europa.esig.dss.RemoteDocument;
import eu.europa.esig.dss.RemoteSignatureParameters;
import eu.europa.esig.dss.SignatureForm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class RemoteDocumentSignatureServiceImpl implements RemoteDocumentSignatureService<RemoteDocument, RemoteSignatureParameters> {

	private static final long serialVersionUID = 1L;

	private XAdESService xadesService;
	private PAdESService padesService;

	public void setXadesService(XAdESService xadesService) {
		this.xadesService = xadesService;
	}

	public void setPadesService(PAdESService padesService) {
		this.padesService = padesService;
	}

	@Override
	public ToBeSigned getDataToSign(RemoteDocument remoteDocument, RemoteSignatureParameters remoteParameters) throws DSSException {
		AbstractSignatureParameters parameters = toParameters(remoteParameters);
		return ((DocumentSignatureService) serviceFor(remoteParameters)).getDataToSign(toDocument(remoteDocument), parameters);
	}

	@Override
	public DSSDocument signDocument(RemoteDocument remoteDocument, RemoteSignatureParameters remoteParameters, SignatureValue signatureValue) throws DSSException {
		AbstractSignatureParameters parameters = toParameters(remoteParameters);
		return ((DocumentSignatureService) serviceFor(remoteParameters)).signDocument(toDocument(remoteDocument), parameters, signatureValue);
	}

	@Override
	public DSSDocument extendDocument(RemoteDocument remoteDocument, RemoteSignatureParameters remoteParameters) throws DSSException {
		return ((DocumentSignatureService) serviceFor(remoteParameters)).extendDocument(toDocument(remoteDocument), toParameters(remoteParameters));
	}

	// Only the XAdES and PAdES forms are dispatched here, and any other form, CAdES included, ends
	// in a DSSException, whereas the DSS class also holds a CAdES service and routes CAdES
	// signatures to it.
	private DocumentSignatureService<?> serviceFor(RemoteSignatureParameters remoteParameters) {
		SignatureForm form = remoteParameters.getSignatureLevel().getSignatureForm();
		if (form == SignatureForm.XAdES) {
			return xadesService;
		} else if (form == SignatureForm.PAdES) {
			return padesService;
		}
		throw new DSSException("Unsupported signature form: " + form);
	}

	private DSSDocument toDocument(RemoteDocument remoteDocument) {
		return new InMemoryDocument(remoteDocument.getBytes(), remoteDocument.getName(), remoteDocument.getMimeType());
	}

	// Every form other than PAdES gets XAdES parameters, unlike the DSS class, which builds CAdES
	// parameters for CAdES levels; so a CAdES request is still converted here before serviceFor
	// throws.
	private AbstractSignatureParameters toParameters(RemoteSignatureParameters remoteParameters) {
		AbstractSignatureParameters parameters = remoteParameters.getSignatureLevel().getSignatureForm() == SignatureForm.PAdES
				? new PAdESSignatureParameters() : new XAdESSignatureParameters();
		parameters.setSignatureLevel(remoteParameters.getSignatureLevel());
		parameters.setSignaturePackaging(remoteParameters.getSignaturePackaging());
		parameters.setDigestAlgorithm(remoteParameters.getDigestAlgorithm());
		parameters.setEncryptionAlgorithm(remoteParameters.getEncryptionAlgorithm());
		parameters.setBLevelParams(remoteParameters.getBLevelParams());
		parameters.setSignWithExpiredCertificate(remoteParameters.isSignWithExpiredCertificate());
		if (remoteParameters.getSigningCertificate() != null) {
			parameters.setSigningCertificate(toToken(remoteParameters.getSigningCertificate()));
		}
		if (remoteParameters.getCertificateChain() != null) {
			for (RemoteCertificate nextCertificate : remoteParameters.getCertificateChain()) {
				parameters.getCertificateChain().add(toToken(nextCertificate));
			}
		}
		return parameters;
	}

	private CertificateToken toToken(RemoteCertificate remoteCertificate) {
		return DSSUtils.loadCertificate(remoteCertificate.getEncodedCertificate());
	}
}
