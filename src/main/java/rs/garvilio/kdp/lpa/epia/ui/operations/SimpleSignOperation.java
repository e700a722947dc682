/*
 * Signs raw bytes from a SimpleSignaruteRequest with the key picked by earlier wizard steps. It
 * reads "signatureRequest", "signatureToken" and "selectedKey" from wizzardSettings and stores a
 * KDPSignatureResponse holding the value, the certificate and the chain. The busy flag is set on
 * the FX thread before signing and cleared afterwards on every path. guiController exists only
 * after getGuiPane has run.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.KDPSignatureResponse;
import rs.garvilio.kdp.lpa.epia.api.SimpleSignaruteRequest;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

/**
 * Wizard step that signs the request's data with the token and key chosen before, and puts a
 * KDPSignatureResponse under "signatureResponse".
 */
public class SimpleSignOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(SimpleSignOperation.class);

	private AutoSignPaneController guiController;

	public SimpleSignOperation() {
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.simplesign.title"));
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		runFXandWait(() -> {
			getWorkingProperty().setValue(true);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.signing"));
			signalEnd(null);
		});
		try {
			SimpleSignaruteRequest signatureRequest = (SimpleSignaruteRequest) wizzardSettings.get("signatureRequest");
			SignatureTokenConnection token = (SignatureTokenConnection) wizzardSettings.get("signatureToken");
			DSSPrivateKeyEntry key = (DSSPrivateKeyEntry) wizzardSettings.get("selectedKey");
			CertificateToken certificate = key.getCertificate();
			// The digest is the one the key's certificate reports for itself, not one taken from
			// the request.
			SignatureValue value = token.sign(signatureRequest.getToBeSigned(), certificate.getDigestAlgorithm(), key);
			wizzardSettings.put("signatureResponse", new KDPSignatureResponse(value, certificate, key.getCertificateChain()));
		} catch (Exception e) {
			logger.error("Error while signing data.", e);
			// Any failure becomes a KDPException with DATA_SIGN_EXCEPTION, and the finally block
			// still runs before it propagates.
			throw new KDPException(KDPOperationStatus.DATA_SIGN_EXCEPTION,
					GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.error.sign") + e.getMessage(), e);
		} finally {
			// Clears the busy flag after success and after failure alike.
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				signalEnd(null);
			});
		}
		return OperationOutcome.NEXT;
	}

	@Override
	public Pane getGuiPane() {
		// Loads the pane lazily from the same FXML as SignDocumentOperation, and takes the
		// controller only after the load.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/autoSignPane.fxml")));
				guiController = loader.getController();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}
}
