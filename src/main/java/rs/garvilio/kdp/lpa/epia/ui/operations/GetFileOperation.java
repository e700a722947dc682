/*
 * Obtains the document to be signed, based on the origin named in the signature request kept in
 * the wizard settings, and stores it there as "dssDocument". A "local" origin lets the user pick a
 * file. A "remote" origin downloads from the request's URL on a background thread. A "request"
 * origin wraps bytes carried in the request itself. RunOperation runs off the FX thread and does
 * GUI work through runFXandWait; blocks without signalEnd leave it waiting until a button handler
 * or the download handler passes a result through signalEnd, read back from operationResult. A
 * document already in the settings, as when the user comes back to this step, is reused rather
 * than fetched again.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.InMemoryDocument;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;
import rs.garvilio.kdp.lpa.epia.util.FileDownloadTask;

public class GetFileOperation extends WizardOperation<Void> {

    private static final Logger logger = LoggerFactory.getLogger(GetFileOperation.class); 

    private GetFilePaneController guiController;

    public GetFileOperation() {
        this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.title"));
    }


    @Override
    public OperationOutcome RunOperation() throws Exception {
        
        // The request must already be in the wizard settings; its origin string selects one of the
        // three branches below.
        KDPDocumentSignatureRequest signatureRequest = (KDPDocumentSignatureRequest) this.wizzardSettings.get("signatureRequest");

        String originType = signatureRequest.getDocumentOrigin();

        if (originType.equals("local")) {

            // Set proper form for file select options
            runFXandWait(() -> {
                // No signalEnd in this block, so the worker waits until Back or Continue reports
                // an outcome.
                guiController.showFileSelectForm();
                guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.browse"));
            });

            // check operation outcome
            if (this.operationResult == OperationOutcome.PREVOUS) {
                return OperationOutcome.PREVOUS;

            } else if (this.operationResult == OperationOutcome.NEXT) {
                // The path is read back from the label text on the pane, so whatever the selection
                // form wrote there becomes the FileDocument path.
                String filePath = guiController.getSelectedFileLabel().getText();
                final FileDocument dssDocument = new FileDocument(filePath);
                this.wizzardSettings.put("dssDocument", dssDocument);
                return OperationOutcome.NEXT;

            } else {
                assert false : "Unexpected get cert operation outcome: " + operationResult;
            }

        } else if (originType.equals("remote")) {

            // Set proper form for file download (something will happen immediately, so should be done on GUI thread)
            runFXandWait(() -> {
                // signalEnd(null) releases the worker at once, so the download below can start
                // without waiting for the user.
                guiController.showFileDownloadForm();
                this.signalEnd(null);
            });
            
            // document is not already downloaded
            Object oldDocument = this.wizzardSettings.get("dssDocument");
             // A document from an earlier visit is kept, so going back and forward again does not
             // download it twice.
             if (oldDocument == null) {

                runFXandWait(() -> {
                    this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloading"));
                    this.guiController.getBackButton().setDisable(true);

                    FileDownloadTask downloadTask = new FileDownloadTask(signatureRequest.getDocumentOriginURL());
                    // The result is read on the FX thread once the download has succeeded or
                    // failed, so the window stays live and shows its status meanwhile.
                    new Thread(downloadTask).start();

                    // Shared by success and failure. On failure get() throws ExecutionException,
                    // which the catch unwraps: a KDPException cause is passed on unchanged.
                    // Anything else is wrapped in a KDPException with DOCUMENT_DOWNLOAD_EXCEPTION,
                    // carrying the localized download-error text followed by the root cause
                    // message. Whatever goes to signalEnd becomes operationResult for the checks
                    // after the wait.
                    EventHandler<WorkerStateEvent> downloadEnded = event -> {
                        try {
                            DSSDocument document = downloadTask.get(); // the download has finished

                            if (downloadTask.getException() != null) {
                                if (downloadTask.getException() instanceof KDPException) {
                                    this.signalEnd(downloadTask.getException());
                                    return;
                                } else { // any other normal exception - add nicer text
                                    throw downloadTask.getException();
                                }
                            }
                            this.signalEnd(document);

                        } catch (Throwable e) {
                            logger.error("Error while downloading document for signature.", e);

                            Throwable toThrow = e;
                            if (e instanceof ExecutionException) {
                                toThrow = e.getCause();
                                if (toThrow instanceof KDPException) { // already a KDPException
                                    this.signalEnd(toThrow);
                                    return;
                                }
                            }
                            Exception newE = new KDPException(KDPOperationStatus.DOCUMENT_DOWNLOAD_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.getfile.error.download") + ExceptionUtils.getRootCauseMessage(toThrow), toThrow);
                            this.signalEnd(newE);

                        } finally {
                            // Runs on every outcome, so Back is re-enabled and the bar shows
                            // complete even after an error.
                            this.guiController.getBackButton().setDisable(false);
                            this.guiController.getFileDownloadProgressbar().setProgress(1);
                            // TODO: if cancel download - cancel task
                        }
                    };
                    downloadTask.setOnSucceeded(downloadEnded);
                    downloadTask.setOnFailed(downloadEnded);
                });

                // download finished, check the result
                if (operationResult instanceof Exception) {
                    throw (Exception) operationResult;
                } 
                else if (operationResult instanceof DSSDocument) {
                    this.wizzardSettings.put("dssDocument", operationResult);
                    return OperationOutcome.NEXT;
                } else {
                    throw new RuntimeException("Error executing document download, unknown operation result: " + operationResult);
                }
            } else { // if already has dssDocument - probably was back
                // Shows the finished state and enables Continue; with no signalEnd the worker
                // waits for a button, and that outcome is returned at the end of the method.
                runFXandWait(() -> {
                    this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloaded"));
                    this.guiController.getFileDownloadProgressbar().setProgress(1.0);
                    this.guiController.getContinueButton().setVisible(true);
                    this.guiController.getContinueButton().setDisable(false);
                });
            }

        } else if (originType.equals("request")) {

            Object oldDocument = this.wizzardSettings.get("dssDocument");
            if (oldDocument == null) {

                // Both data and name are required to wrap the bytes in an in-memory document; this
                // branch shows no pane and goes straight to NEXT.
                if (signatureRequest.getDocumentData() == null) {
                    throw new RuntimeException("Document data missing from request");
                }
                if (signatureRequest.getDocumentName() == null) {
                    throw new RuntimeException("Document name missing from request");
                }

                final DSSDocument dssDocument = new InMemoryDocument(signatureRequest.getDocumentData(), signatureRequest.getDocumentName());

                this.wizzardSettings.put("dssDocument", dssDocument);
                return OperationOutcome.NEXT;

            } else { // document already filled
                // Only the status text changes; with no signalEnd the worker waits for Back or
                // Continue, whose outcome is returned at the end.
                runFXandWait(() -> {
                    this.guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.dataready"));
                });
            }

        } else {
            assert false : "Unrecognized type of document origin: " + originType;
        }

        // Reached by the paths that waited for a button; any result other than an outcome gives
        // null.
        if (this.operationResult instanceof OperationOutcome) {
            return (OperationOutcome) operationResult;
        } else {
            return null;
        }

    }

    @Override
    public Pane getGuiPane() {
        // Loaded once; both forms start hidden and the status starts empty until RunOperation
        // shows the form matching the origin.
        if (this.guiPane == null) {
            FXMLLoader loader = new FXMLLoader();
            try {
                this.setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/GetFilePane.fxml")));
                this.guiController = loader.getController();

                this.guiController.getFileDownloadBox().setVisible(false);
                this.guiController.getFileSelectBox().setVisible(false);
                this.guiController.setStatusText(""); // set default to empty

                // Register button handlers
                this.guiController.getBackButton().setOnAction((event) -> {
                    this.signalEnd(OperationOutcome.PREVOUS);
                });

                // Both buttons end the wait with an outcome; in the local branch, NEXT makes
                // RunOperation read the selected path.
                this.guiController.getContinueButton().setOnAction((event) -> this.signalEnd(OperationOutcome.NEXT));

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return this.guiPane;
    }
}
