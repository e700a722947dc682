/*
 * Lets the user pick a token type and a signing API in a wizard step, then stores the matching
 * signature token connection in the shared wizard settings under "signatureToken", with the chosen
 * type under "selectedTokenType". On the first run the worker thread compares the ATRs of the
 * cards listed under "detectedCards" with each token type's known ATRs to preselect a type; later
 * runs keep the earlier choice. It then blocks until the pane's load-certificates button signals.
 * For MSCAPI it keeps or creates an MSCAPISignatureTokenTempFix; for PKCS#11 it checks the library
 * file and slot, closes any earlier token and opens a new Pkcs11SignatureToken.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.UserSettings;
import rs.garvilio.kdp.lpa.epia.smartcard.DetectedCard;
import rs.garvilio.kdp.lpa.epia.smartcard.TokenTypeDescriptor;
import rs.garvilio.kdp.lpa.epia.token.MSCAPISignatureTokenTempFix;
import rs.garvilio.kdp.lpa.epia.ui.UIPasswordCallback;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

public class TokenTypeSelectOperation extends WizardOperation<Void> {
	private static final Logger logger = LoggerFactory.getLogger(TokenTypeSelectOperation.class);
	private List<TokenTypeDescriptor> tokenTypes;
	private TokenTypeDescriptor selectedTokenType = null;
	private TokenTypePaneController guiController;
	private boolean mscapiPlatformSupported;
	private UserSettings userSettingsDB;

	public TokenTypeSelectOperation(List<TokenTypeDescriptor> tokenTypes, UserSettings userSettings, boolean mscapiSupported) {
		// An empty list is accepted, but a null list is rejected here so that the ATR lookup and
		// the combo box never see null.
		if (tokenTypes == null)
			throw new IllegalArgumentException("Token type list can not be NULL");
		this.tokenTypes = tokenTypes;
		this.userSettingsDB = userSettings;
		this.mscapiPlatformSupported = mscapiSupported;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.title"));
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		// Use card detection if no selection made in previous run
		if (selectedTokenType == null) {
			// The pane is disabled and the working indicator shown while the card lookup runs on
			// this worker thread; signalEnd releases the wait.
			runFXandWait(() -> {
				getGuiPane().setDisable(true);
				getWorkingProperty().setValue(true);
				signalEnd(null);
			});
			// Returns null when nothing matches, which falls through to the first entry of the
			// combo box below.
			selectedTokenType = findTokenForDetectedCard();
			runFXandWait(() -> {
				guiController.setComboBoxItems(tokenTypes);
				if (selectedTokenType != null) {
					guiController.selectTokenType(selectedTokenType);
				} else {
					guiController.getTokenTypeCombo().getSelectionModel().selectFirst();
					selectedTokenType = guiController.getTokenTypeCombo().getSelectionModel().getSelectedItem();
				}
				guiController.selectApi(false);
				getGuiPane().setDisable(false);
				getWorkingProperty().setValue(false);
				signalEnd(null);
			});
		}

		// Wait for user to choose api and for pkcs11
		// load certificate if needed
		runFXandWait(() -> {
			getGuiPane().setDisable(false);
			getWorkingProperty().setValue(false);
			signalEnd(null);
		});

		while (true) {
			// The empty runnable never signals, so this wait ends only when the load-certificates
			// handler calls signalEnd, or when the wizard's close confirmation passes a
			// UserCancelException to signalEnd, which is then thrown here.
			runFXandWait(() -> {});
			selectedTokenType = guiController.getSelectedToken();
			if (!guiController.isPkcsSelected()) {
				// MSCAPI selected
				if (!wizzardSettings.containsKey("signatureToken")) {
					wizzardSettings.put("signatureToken", new MSCAPISignatureTokenTempFix());
				} else {
					SignatureTokenConnection tokenC = (SignatureTokenConnection) wizzardSettings.get("signatureToken");
					// An existing MSCAPI token is reused as is; any other token type is closed
					// before the MSCAPI one replaces it.
					if (tokenC == null || !(tokenC instanceof MSCAPISignatureTokenTempFix)) {
						if (tokenC != null)
							tokenC.close();
						wizzardSettings.put("signatureToken", new MSCAPISignatureTokenTempFix());
					}
					// if token connection is MSCAPI token already in wizzard settings do nothing
				}
				wizzardSettings.put("selectedTokenType", selectedTokenType);
				break;
			}

			// Pkcs#11 selected
			String selectedPkcsLibPath = guiController.getPkcsLibPath();
			String selectedPkcsSlotText = guiController.getPkcsSlot();
			File libraryFile = new File(selectedPkcsLibPath);
			if ((libraryFile == null || !libraryFile.exists())) {
				// The load button disabled the pane, so it is enabled again and an error is shown
				// before looping back to wait for another attempt.
				runFXandWait(() -> {
					getGuiPane().setDisable(false);
					getWorkingProperty().setValue(false);
					guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.badFile"));
					signalEnd(null);
				});
				continue;
			} else if (StringUtils.isBlank(selectedPkcsSlotText) || !StringUtils.isNumeric(selectedPkcsSlotText)
					|| NumberUtils.toInt(selectedPkcsSlotText, -1) < 0) {
				runFXandWait(() -> {
					getGuiPane().setDisable(false);
					getWorkingProperty().setValue(false);
					guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.badSlot"));
					signalEnd(null);
				});
				continue;
			}

			int selectedPkcsSlot = Integer.parseInt(selectedPkcsSlotText);
			// promeniti token
			SignatureTokenConnection tokenC = (SignatureTokenConnection) wizzardSettings.get("signatureToken");
			if (tokenC != null) {
				tokenC.close();
				wizzardSettings.remove("signatureToken");
			}
			// The password callback is owned by the pane's window, so any PIN prompt appears over
			// the wizard.
			Pkcs11SignatureToken newToken = new Pkcs11SignatureToken(selectedPkcsLibPath, new UIPasswordCallback(guiPane.getScene().getWindow()),
					selectedPkcsSlot);
			wizzardSettings.put("selectedTokenType", selectedTokenType);
			wizzardSettings.put("signatureToken", newToken);

			break;
		}
		logger.debug("Saving user settings.");
		// Persists the UserSettings object that the pane controller was also given in getGuiPane.
		userSettingsDB.save();
		return OperationOutcome.NEXT;
	}

	/**
	 * Checks cards in list order, then token types in list order, and returns the first hit: if a
	 * card's ATR is known to both the second and the fourth type, the second is returned.
	 */
	private TokenTypeDescriptor findTokenForDetectedCard() {
		@SuppressWarnings("unchecked")
		List<DetectedCard> detectedCards = (List<DetectedCard>) wizzardSettings.get("detectedCards");
		if (detectedCards == null)
			return null;

		for (DetectedCard nextCard : detectedCards) {
			String nextATR = nextCard.getAtr();
			for (TokenTypeDescriptor nextTokenType : tokenTypes) {
				List<String> knownATRList = nextTokenType.getKnownATRs();
				for (String knownATR : knownATRList) {
					if (nextATR.equals(knownATR))
						return nextTokenType;
				}
			}
		}
		return null;
	}

	@Override
	public Pane getGuiPane() {
		// The FXML pane, its controller and the button handler are created once, on the first
		// call; later calls return the same pane.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/TokenTypeSelectionPane.fxml")));
				guiController = loader.getController();
				guiController.setUserSettingsDB(userSettingsDB);
				guiController.setMscapiVisible(mscapiPlatformSupported);
				// This handler is what releases the wait in RunOperation, after disabling the pane
				// so the user cannot change input while the token is processed.
				guiController.getLoadCertificatesButton().setOnAction((event) -> {
					getGuiPane().setDisable(true);
					getWorkingProperty().setValue(true);
					signalEnd(null);
				});

			} catch (IOException e) {
				// An FXML load failure is wrapped unchecked because getGuiPane cannot throw
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}

}
