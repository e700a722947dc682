/*
 * Wizard step that picks a signing key automatically. It lists the key aliases of an
 * MSCAPISignatureTokenTempFix token and validates each key against the supplied validation
 * contexts and OCSP/CRL sources. It then stores the first valid key and the token itself in the
 * shared wizzardSettings for later steps. Progress and errors are written to the auto-sign pane's
 * status label, with every update wrapped in runFXandWait. getGuiPane must have been called before
 * RunOperation, because that is where guiController is set.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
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
import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.LPACertificateValidator;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.QualifiedCertificateValidator;
import rs.garvilio.kdp.lpa.epia.token.MSCAPISignatureTokenTempFix;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

public class AutoKeySelectMSCAPIOperation extends WizardOperation<Void> {
	private static final Logger logger = LoggerFactory.getLogger(AutoKeySelectMSCAPIOperation.class);
	/**
	 * Set only by getGuiPane(). RunOperation dereferences it, so the pane must be requested first.
	 */
	private AutoSignPaneController guiController;
	/**
	 * Only the map's values are used, as the collection of contexts handed to the validator.
	 */
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;
	private OCSPSource ocspSource;
	private CRLSource crlSource;
	
	public AutoKeySelectMSCAPIOperation(Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap, OCSPSource ocspSource, CRLSource crlSource) {
		super();
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
		this.validationContextMap = validationContextMap;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.automscapi.title"));
	}

	/* (non-Javadoc)
	 * @see rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation#initialOperation()
	 */
	@Override
	public void initialOperation() {
		// Not needed.

	}

	/* (non-Javadoc)
	 * @see rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation#RunOperation()
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception {
		// Ends in CANCEL when no key validates. Otherwise it ends in NEXT with "selectedKey" and
		// "signatureToken" in wizzardSettings. The token is stored unclosed for later steps to
		// use.
		logger.info("Starting automatic key selection by MSCAPI token connection.");
		
		runFXandWait(() -> {
			getWorkingProperty().setValue(true);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.loading"));
			signalEnd(null);
		});
		
		// Return DSSEntry from MSCAPI
		MSCAPISignatureTokenTempFix mscAPI = new MSCAPISignatureTokenTempFix();
		List<String> keyAliasList = mscAPI.getKeyAliasList();
		logger.debug("KEYS:\n\t" + keyAliasList.toString());
		// With no aliases, the loop below does nothing, the result list stays empty and the method
		// ends in CANCEL.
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
			// Each alias is handled on its own. A DSSException while reading the key skips only
			// that alias, and any other failure during validation is logged before the loop moves
			// on. One bad key therefore does not stop the others from being checked.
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
						// The verdict is read back from the entry through isValid and
						// getInvalidReason after validateKey, not from a return value.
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
		if (validatedKeyList.isEmpty()) {
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.autosign.status.error.novalid"));
			});
			return OperationOutcome.CANCEL;
		}
		// With several valid keys, the first in alias-list order wins: aliases [a, b, c] with b
		// and c valid select b.
		if (validatedKeyList.size() > 1) {
			logger.warn("Multiple valid certificates found. Using first one.");
		}
		DSSPrivateKeyEntry keyToSign = validatedKeyList.get(0).getPrivateKey();
		wizzardSettings.put("selectedKey", keyToSign);
		wizzardSettings.put("signatureToken", mscAPI);
		return OperationOutcome.NEXT;
	}

	/**
	 * Vraca AutoSignPane na kome se prikazuje tekstualna poruka o radnji
	 * koja se trenutno odvija.
	 */
	@Override
	public Pane getGuiPane() {
		// Loads the FXML lazily on the first call and keeps its controller. An IOException is
		// rethrown unchecked because this signature cannot declare it.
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
