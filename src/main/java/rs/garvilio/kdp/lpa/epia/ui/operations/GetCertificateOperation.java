/*
 * Loads the private keys from the signature token kept in the wizard settings, lists them,
 * validates each one and stores the key the user picks. RunOperation runs off the FX thread and
 * does all GUI work through runFXandWait. Blocks ending in signalEnd(null) hand control straight
 * back. Blocks without it leave the worker waiting until the Back or Continue handler from
 * getGuiPane reports an outcome through signalEnd, which RunOperation then reads from
 * operationResult. Because guiController is set only in getGuiPane, that method must have run
 * before RunOperation. Keys are listed unvalidated first, then validated one by one, so the list
 * appears at once and each row updates as its check ends.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.LPACertificateValidator;
import rs.garvilio.kdp.lpa.epia.smartcard.validation.QualifiedCertificateValidator;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class GetCertificateOperation extends WizardOperation<Void> {

    private static final Logger logger = LoggerFactory.getLogger(GetCertificateOperation.class); 

    private GetCertificatePaneController guiController;

    /**
     * Only the values are used: all of them are handed to the certificate validator as the
     * contexts to check keys against.
     */
    private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;
    private OCSPSource ocspSource;
    private CRLSource crlSource;

    public GetCertificateOperation(Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap, OCSPSource ocspSource, CRLSource crlSource) {
        this.ocspSource = ocspSource;
        this.crlSource = crlSource;
        this.validationContextMap = validationContextMap;
        this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.title"));
    }

    @Override
    public OperationOutcome RunOperation() throws Exception {

        // Resets the pane for a fresh load: hides and clears the certificate list and disables
        // both buttons, so nothing can be chosen while the token is read.
        runFXandWait(() -> {
            this.getWorkingProperty().setValue(true);
            this.guiController.setCertificatePaneVisible(false);
            this.guiController.setBackEnabled(false);
            this.guiController.setContinueEnabled(false);
            this.guiController.resetCertificateList();
            this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.loadingcertificates"));
            this.signalEnd(null);
        });

        // An earlier step is expected to have put the token connection into the wizard settings
        // under "signatureToken"; without it there is nothing to load from.
        SignatureTokenConnection tokenConnection = (SignatureTokenConnection) this.wizzardSettings.get("signatureToken");
        if (tokenConnection == null) {
            throw new RuntimeException("Error, token connection NULL");
        }

        List<DSSPrivateKeyEntry> keys = null;
        logger.debug("Loading certificates...");
        try {
            // Reading keys from the token can fail for PIN, slot or library reasons; any exception
            // is turned into a readable message by assessErrorCause below.
            keys = tokenConnection.getKeys();
            
        } catch (Exception e) {
            logger.error("Error loading certificates.", e);
            String errorMsg = assessErrorCause(e); 

            // Only Back is enabled and this block does not call signalEnd, so the worker stays
            // blocked until the user presses Back, which sets operationResult to PREVOUS.
            runFXandWait(() -> {
                this.getWorkingProperty().setValue(false);
                this.guiController.setBackEnabled(true);
                this.guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.erroloading") + errorMsg);
            });

            if (this.operationResult == OperationOutcome.PREVOUS) {
                return OperationOutcome.PREVOUS;
            } else {
                assert false : "From loading error you can only go backwards, unexpected outcome: " + operationResult;
            }
        }

        // Start validation of keys
        if (keys != null && !keys.isEmpty()) {
            
            runFXandWait(() -> {
                this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.validating"));
                this.guiController.setCertificatePaneVisible(true);
                this.signalEnd(null);
            });

            final List<ValidatedKeyEntry> preValidatedList = new ArrayList<>();

            // One validator is shared by all keys, built over every validation context plus the
            // OCSP and CRL sources given to the constructor.
            final QualifiedCertificateValidator validator = new LPACertificateValidator(validationContextMap.values(), ocspSource, crlSource);
           
            // First load keys into GUI for immediate feedback
            if (keys != null) {
                for (DSSPrivateKeyEntry nextKey : keys) {
    
                    // Each entry starts with no validation result (isValid is null), which keeps
                    // Continue disabled if the user selects it early.
                    final ValidatedKeyEntry toValidate = new ValidatedKeyEntry(nextKey);
                    preValidatedList.add(toValidate);

                    runFXandWait(() -> {
                        this.guiController.addCertificate(toValidate);
                        this.signalEnd(null);
                    });
                }
    
                //  Second - validation, it may take a while
                for (ValidatedKeyEntry nextKey : preValidatedList) {
    
                    // Validation uses the OCSP and CRL sources and so runs on this worker thread.
                    // The entry is updated in place, and the very same object is already in the
                    // GUI list, which is how refreshItem finds it by equality and redraws it.
                    validator.validateKey(nextKey); // DO NOT RUN ON GUI THREAD
    
                    runFXandWait(() -> {
                        boolean found;
                        try {
                            // A false result means no list item wraps this entry; it is only
                            // logged, and a failing refresh is caught, so the remaining keys still
                            // get validated.
                            found = this.guiController.refreshItem(nextKey);
                            if (!found) {
                                logger.error("Greska, prilikom osvezavanja nije pronadjen kljuc: " + nextKey);
                            }
                        } catch (Exception ee) {
                            logger.error("Greska kod ozvezavanja validiranog kljuca: " + nextKey.toString(), ee);
                        }
                        this.signalEnd(null);
                    }); 
                }
            }

            // All keys are ready, test if we can continue
            runFXandWait(() -> {
                // No signalEnd in this block, so after Back and the list are enabled the worker
                // waits for the user; Continue stays disabled until the pane's selection listener
                // sees a valid key.
                this.getWorkingProperty().setValue(true);
                this.guiController.setBackEnabled(true);
                this.guiController.setContinueEnabled(false);
                if (this.guiController.hasValidInList()) { // there is at least one valid key
                    this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.selectcert"));
                } else {
                    this.guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.novalid"));
                }
                this.guiController.disableCertificateList(false);
                this.getWorkingProperty().setValue(false);
            });

        } else { // keys are NULL or empty
            // Covers both a null and an empty key list; only Back is offered, and the wait ends
            // when it is pressed.
            runFXandWait(() -> {
                this.getWorkingProperty().setValue(false);
                this.guiController.setBackEnabled(true);
                this.guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.nokeys"));
            });
        }

        // when everything is validated check operation outcome
        if (this.operationResult == OperationOutcome.PREVOUS) {
            return OperationOutcome.PREVOUS;
        } else if (this.operationResult == OperationOutcome.NEXT) {

            // Continue is enabled only while a key validated as valid is selected, so a selection
            // is expected here; only the private key entry, not its wrapper, is passed on under
            // "selectedKey".
            ValidatedKeyEntry selectedKey = this.guiController.getSelectedKey();
            if (selectedKey == null) {
                throw new RuntimeException("Error, selected key null");
            }
            this.wizzardSettings.put("selectedKey", selectedKey.getPrivateKey());
            return OperationOutcome.NEXT;
        } else {
            assert false : "Unexpected get cert operation outcome: " + operationResult;
        }

        return null;
    }

    @Override
    public Pane getGuiPane() {
        // The FXML is loaded once and cached in guiPane; the controller from the same load is kept
        // so RunOperation can drive it.
        if (this.guiPane == null) {
            FXMLLoader loader = new FXMLLoader();
            try {
                this.setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/GetCertificatePane.fxml")));
                // Both button handlers only call signalEnd with an outcome, which sets
                // operationResult and releases the worker waiting in RunOperation.
                this.guiController = loader.getController();

                // Register button handlers
                // when button BACK is clicked
                this.guiController.getBackButton().setOnAction((event) -> this.signalEnd(OperationOutcome.PREVOUS));

                // when button CONTINUE is clicked
                this.guiController.getContinueButton().setOnAction((event) -> this.signalEnd(OperationOutcome.NEXT));

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return this.guiPane;
    }

    /**
     * Reduces the exception to its deepest cause and maps known cases to localized text. For
     * example, a PKCS11Exception whose message contains CKR_PIN gives the PIN error text followed
     * by the raw message in parentheses.
     */
    private String assessErrorCause(Throwable exception) {
        Throwable rootExc = ExceptionUtils.getRootCause(exception);
        if (rootExc == null) { // if rootCause is NULL consider that cause is itself
            rootExc = exception;
        }
 
            // Messages are matched by substring, so a PKCS11Exception or ProviderException whose
            // message matches neither pattern falls through to the generic text at the end.
            if (rootExc instanceof PKCS11Exception) {
                if (rootExc.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
                    return GlobalRBundle.getBundle().getString("exception.keyload.tokennotrecognized");
                } else if (rootExc.getMessage().contains("CKR_PIN")) {
                    return GlobalRBundle.getBundle().getString("exception.keyload.pinerror") + " (" + rootExc.getMessage() + ")";
                }
            } else if (rootExc instanceof NoSuchAlgorithmException) {
                return GlobalRBundle.getBundle().getString("exception.keyload.notapkcs11");
            } else if (rootExc instanceof IOException) {
                return GlobalRBundle.getBundle().getString("exception.keyload.invalidlib");
            } else if (rootExc instanceof ProviderException) {
                if (rootExc.getMessage().contains("slotListIndex")) {
                    return GlobalRBundle.getBundle().getString("exception.keyload.badslot") + " (" + rootExc.getMessage() + ")";
                }
            }

        // Fallback: the cause's class name and message in parentheses, which the caller appends
        // after the loading-error prefix.
        return "(" + rootExc.toString() + ")";
    }
}
