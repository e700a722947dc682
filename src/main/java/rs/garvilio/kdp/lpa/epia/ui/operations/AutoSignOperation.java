/*
 * Wizard step that signs the request's data without user interaction. It reads "signatureRequest"
 * from the shared wizzardSettings and lists and validates the keys of an
 * MSCAPISignatureTokenTempFix token the same way key selection does. It signs the to-be-signed
 * data with the first valid key and stores a KDPSignatureResponse under "signatureResponse". The
 * token is opened and closed inside RunOperation on every path that returns normally. Status text
 * goes to the auto-sign pane controller, which getGuiPane must have created before RunOperation
 * runs.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPSignatureResponse;
import rs.garvilio.kdp.lpa.epia.api.SimpleSignaruteRequest;
import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.LPACertificateValidator;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.QualifiedCertificateValidator;
import rs.garvilio.kdp.lpa.epia.token.MSCAPISignatureTokenTempFix;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

public class AutoSignOperation extends WizardOperation<Void> {
	private static final Logger logger = LoggerFactory.getLogger(AutoSignOperation.class);
	/**
	 * Set only by getGuiPane(); RunOperation needs it to be non-null.
	 */
	private AutoSignPaneController guiController;
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;
	private OCSPSource ocspSource;
	private CRLSource crlSource;

	public AutoSignOperation(Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap, OCSPSource ocspSource, CRLSource crlSource) {
		super();
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
		this.validationContextMap = validationContextMap;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.autosign.title"));
	}

	@Override
	public void initialOperation() {
		// Not needed.

	}

	/**
	 * NEXT is returned only after a signature has been produced and stored. CANCEL is returned
	 * when no key validates or when signing throws.
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception {
		// An earlier step must have put a SimpleSignaruteRequest under "signatureRequest". A value
		// of another type fails this cast with ClassCastException. A missing value gives null,
		// which fails only later at getToBeSigned inside the signing try and ends in CANCEL.
		SimpleSignaruteRequest signatureRequest = (SimpleSignaruteRequest)wizzardSettings.get("signatureRequest");
		runFXandWait(() -> {
			getWorkingProperty().setValue(true);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.loading"));
			signalEnd(null);
		});
		// Return DSSEntry from MSCAPI
		MSCAPISignatureTokenTempFix mscAPI = new MSCAPISignatureTokenTempFix();
		List<String> keyAliasList = mscAPI.getKeyAliasList();
		logger.debug("KEYS:\n\t" + keyAliasList.toString());
		if (keyAliasList.isEmpty()) {
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.error.nokeys"));
			});
		}
		runFXandWait(() -> {
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.validating"));
			signalEnd(null);
		});
		List<ValidatedKeyEntry> validatedKeyList = new ArrayList<>();
		QualifiedCertificateValidator validator = new LPACertificateValidator(validationContextMap.values(), ocspSource, crlSource);
		try {
			// Same per-alias handling as key selection: a key that cannot be read or fails
			// validation is logged and skipped, and the next alias is checked.
			for (String nextAlias : keyAliasList) {
				logger.debug("Validating key: " + nextAlias);
				try {
					ValidatedKeyEntry validatedKey = null;
					try {
						validatedKey = new ValidatedKeyEntry(mscAPI.getDSSKey(nextAlias));
					} catch (DSSException dex) {
						logger.error("Greska kod dohvatanja privatnog kljuca i sertifikata.", dex);
					}
					if (validatedKey != null) {
						validator.validateKey(validatedKey);
						if (validatedKey.isValid()) {
							logger.debug("Key is valid.");
							validatedKeyList.add(validatedKey);
						} else {
							logger.debug("Key is not valid. Reason: " + validatedKey.getInvalidReason());
						}
					}
				} catch (Exception ex) {
					logger.error("Greska kod validacije kljuca.", ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Greska kod pred validacije sertifikata: " + ex.getMessage(), ex);
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setStatusText("Greska kod pred validacije sertifikata: " + ex.getMessage());
			});
		}
		// The token is closed before returning CANCEL because it is not stored anywhere for later
		// steps.
		if (validatedKeyList.isEmpty()) {
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.error.novalid"));
			});
			mscAPI.close();
			return OperationOutcome.CANCEL;
		}
		// The first valid key in alias-list order is used.
		if (validatedKeyList.size() > 1) {
			logger.warn("Multiple valid certificates found. Using first one.");
		}
		DSSPrivateKeyEntry keyToSign = validatedKeyList.get(0).getPrivateKey();
		runFXandWait(() -> {
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.signing"));
			signalEnd(null);
		});
		try {
			CertificateToken certificate = keyToSign.getCertificate();
			logger.debug("Za potpisivanje je odabran sertifikat: " + certificate.getSubjectShortName());
			// The digest algorithm is taken from the chosen certificate, not from the request.
			DigestAlgorithm digestAlgorithm = certificate.getDigestAlgorithm();
			// Sign data
			SignatureValue value = mscAPI.sign(signatureRequest.getToBeSigned(), digestAlgorithm, keyToSign);
			// The response bundles the signature value with the signing certificate and its chain.
			KDPSignatureResponse signatureResponse = new KDPSignatureResponse(value, certificate, keyToSign.getCertificateChain());
			wizzardSettings.put("signatureResponse", signatureResponse);
			// On success the token is closed and the local references are dropped before returning
			// NEXT. System.gc() only requests a collection, and the JVM may ignore it.
			mscAPI.close();
			keyToSign = null;
			mscAPI = null;
			System.gc();
			return OperationOutcome.NEXT;
		} catch (Exception e) {
			// The error text is appended to the localized prefix. The code then falls through to
			// the shared CANCEL path below.
			logger.error("Greska prilikom potpisivanja podataka.", e);
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.error.sign") + e.getMessage());
			});
		}
		// Reached only after a signing exception; clears the working flag and closes the token
		// before returning CANCEL.
		runFXandWait(() -> getWorkingProperty().setValue(false));
		mscAPI.close();
		return OperationOutcome.CANCEL;
	}

	@Override
	public Pane getGuiPane() {
		// Loads the FXML lazily once and keeps its controller, rethrowing an IOException
		// unchecked.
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
