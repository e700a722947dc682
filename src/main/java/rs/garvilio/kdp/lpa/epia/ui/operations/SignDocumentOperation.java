/*
 * Runs one signing pass in three phases: an FX-thread update marking the step busy, the signing
 * itself on the calling thread, and an FX-thread update showing the result. Inputs come from the
 * shared wizzardSettings map under "signatureRequest", "dssDocument", "signatureToken" and
 * "selectedKey"; the signed document goes back under "signedDocument". The DSS service first gives
 * the bytes to sign, the token signs them, and the service then builds the signed document from
 * the same parameters. getGuiPane must run before RunOperation, because only it sets
 * guiController.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.RemoteCertificate;
import eu.europa.esig.dss.RemoteDocument;
import eu.europa.esig.dss.RemoteSignatureParameters;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.signature.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.KDPSignatureParameters;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

/**
 * Wizard step that signs "dssDocument" with the token and key chosen before, by the request's
 * signature parameters, and puts the result under "signedDocument".
 */
public class SignDocumentOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(SignDocumentOperation.class);

	/**
	 * Used twice per run: once for the bytes to sign and once for the final signed document.
	 */
	private final RemoteDocumentSignatureServiceImpl signingService;
	/**
	 * True when the document is not a local file.
	 */
	private final boolean remoteDocument;
	private AutoSignPaneController guiController;

	public SignDocumentOperation(RemoteDocumentSignatureServiceImpl signingService, boolean remoteDocument) {
		this.signingService = signingService;
		this.remoteDocument = remoteDocument;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.signdocument.title"));
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		// The busy flag and status text are set on the FX thread before signing starts.
		runFXandWait(() -> {
			getWorkingProperty().setValue(true);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.signdocument.status.signing"));
			signalEnd(null);
		});
		try {
			// A wrong stored type fails the cast, and a missing entry fails with a
			// NullPointerException on first use; both end in the catch below.
			KDPDocumentSignatureRequest signatureRequest = (KDPDocumentSignatureRequest) wizzardSettings.get("signatureRequest");
			DSSDocument document = (DSSDocument) wizzardSettings.get("dssDocument");
			SignatureTokenConnection token = (SignatureTokenConnection) wizzardSettings.get("signatureToken");
			DSSPrivateKeyEntry key = (DSSPrivateKeyEntry) wizzardSettings.get("selectedKey");
			logger.debug("Signing document [{}], not a local file: {}", document.getName(), remoteDocument);

			RemoteSignatureParameters parameters = toRemoteParameters(signatureRequest.getSignatureParameters(), key);
			RemoteDocument toSign = new RemoteDocument(document);
			ToBeSigned dataToSign = signingService.getDataToSign(toSign, parameters);
			// One parameters object goes to getDataToSign, to the token and to signDocument, so
			// all three use the same digest algorithm.
			SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), key);
			wizzardSettings.put("signedDocument", signingService.signDocument(toSign, parameters, signatureValue));
		} catch (Exception e) {
			logger.error("Error while signing document.", e);
			// Every failure, including a bad enum name from the request, becomes a KDPException
			// with status DOCUMENT_SIGN_EXCEPTION. Its text is the bundle message followed by the
			// cause's message.
			throw new KDPException(KDPOperationStatus.DOCUMENT_SIGN_EXCEPTION,
					GlobalRBundle.getBundle().getString("wizard.operation.signdocument.error") + e.getMessage(), e);
		}
		// Reached only after signing has succeeded.
		runFXandWait(() -> {
			getWorkingProperty().setValue(false);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.signdocument.status.signed"));
			signalEnd(null);
		});
		return OperationOutcome.NEXT;
	}

	/**
	 * Level, packaging and digest are DSS enum names; no digest means the configured default.
	 */
	private RemoteSignatureParameters toRemoteParameters(KDPSignatureParameters requestParameters, DSSPrivateKeyEntry key) {
		RemoteSignatureParameters parameters = new RemoteSignatureParameters();
		// valueOf needs the exact enum name, such as "XAdES_BASELINE_B" or "ENVELOPED". Any other
		// text throws IllegalArgumentException, and null throws NullPointerException.
		parameters.setSignatureLevel(SignatureLevel.valueOf(requestParameters.getLevel()));
		parameters.setSignaturePackaging(SignaturePackaging.valueOf(requestParameters.getPackaging()));
		// Example: a request digest "SHA256" is used as is. A request without a digest falls back
		// to the configured name, which must also be a DigestAlgorithm constant.
		String digest = requestParameters.getDigestAlgo() != null ? requestParameters.getDigestAlgo() : GlobalConfig.getInstance().getDefaultDigestAlgo();
		parameters.setDigestAlgorithm(DigestAlgorithm.valueOf(digest));
		// The encryption algorithm and the certificates come from the chosen key, not from the
		// request.
		parameters.setEncryptionAlgorithm(key.getEncryptionAlgorithm());
		parameters.setSigningCertificate(new RemoteCertificate(key.getCertificate().getEncoded()));
		List<RemoteCertificate> chain = new ArrayList<>();
		// A key without a chain gives an empty list rather than null.
		if (key.getCertificateChain() != null) {
			for (CertificateToken nextToken : key.getCertificateChain()) {
				chain.add(new RemoteCertificate(nextToken.getEncoded()));
			}
		}
		parameters.setCertificateChain(chain);
		return parameters;
	}

	@Override
	public Pane getGuiPane() {
		// The pane is loaded once and reused, and guiController is taken from the same loader
		// after the load.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/autoSignPane.fxml")));
				guiController = loader.getController();
			} catch (IOException e) {
				// The IOException is wrapped unchecked, since the method declares no checked
				// exception.
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}
}
