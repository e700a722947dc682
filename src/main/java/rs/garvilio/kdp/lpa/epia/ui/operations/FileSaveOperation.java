/*
 * Wizard step that delivers the signed document from the shared wizard settings, according to the
 * request's document destination. For "local" it shows a save dialog on the FX thread, asks the
 * user to confirm a cancel, copies the document stream into the chosen file and updates the
 * status. For "remote" it starts a FileUploadTask on a new thread and gets its outcome back
 * through signalEnd and operationResult. Failures reach the caller as KDPException, and any other
 * destination value simply advances.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPDocumentSignatureRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;
import rs.garvilio.kdp.lpa.epia.util.FileUploadTask;

/**
 * Operacija vrsi snimanje potpisanog dokumenta u izabrani fajl
 * ili upload potpisanog dokumenta na zadatu adresu.
 */
public class FileSaveOperation extends WizardOperation<Void> {

	private final static Logger logger = LoggerFactory.getLogger(FileSaveOperation.class);

	FileSavePaneController guiController;

	public FileSaveOperation() {
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.title"));
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {

		// Both entries must already be in the settings, placed there by earlier steps.
		KDPDocumentSignatureRequest signatureRequest = (KDPDocumentSignatureRequest) wizzardSettings.get("signatureRequest");
		DSSDocument signedDocument = (DSSDocument) wizzardSettings.get("signedDocument");

		if (signatureRequest.getDocumentDestination().equals("local")) {
			runFXandWait(() -> {

				guiController.showSaveFileBox();
				guiController.getContinueButton().setVisible(true);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.title"));

				// snimanje u fajl
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.savedialog.title"));

				fileChooser.setInitialFileName(signedDocument.getName());
				fileChooser.getExtensionFilters().add(new ExtensionFilter("PDF File", "*.pdf"));
				fileChooser.getExtensionFilters().add(new ExtensionFilter("XML File", "*.xml"));
				fileChooser.getExtensionFilters().add(new ExtensionFilter("All Files", "*"));

				// Example: "contract.PDF" gives "pdf" and preselects the PDF filter, "data.txt"
				// matches no filter and leaves the default, and a name without an extension
				// selects All Files.
				String origExtension = getExtension(signedDocument.getName());
				if (origExtension != null) {
					fileChooser.getExtensionFilters().stream().filter(filter -> filter.getExtensions().contains("*." + origExtension))
							.findFirst().ifPresent(fileChooser::setSelectedExtensionFilter);
				} else {
					fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(2));
				}

				File destinationFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());


				// A null result means the dialog was cancelled; OK in the confirmation accepts the
				// cancel, and any other answer reopens the dialog.
				while(destinationFile == null){

					Alert alert = new Alert(AlertType.CONFIRMATION);
					alert.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.title"));
					alert.setHeaderText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.header"));
					alert.setContentText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.content"));

					Optional<ButtonType> result = alert.showAndWait();

					if (result.get() == ButtonType.OK){
						break;

					} else {
						destinationFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());
					}

				}


				if (destinationFile != null) {
					guiController.enableOpenInBrowser(true);
					guiController.getSavedToPathLabel().setText(destinationFile.getAbsolutePath());
				} else {
					guiController.enableOpenInBrowser(false);
					// The path label also feeds the open-folder button, which is disabled here.
					guiController.getSavedToPathLabel().setText("canceled");

				}

				// The chosen file, or null when the cancel was confirmed, becomes operationResult
				// for the code after runFXandWait.
				signalEnd(destinationFile);
			});

			File destinationFile = (File) operationResult;

			if (destinationFile == null){
				runFXandWait(() -> guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.canceledsave")));
			} else {
				// try-with-resources closes both streams; any failure is wrapped as
				// DOCUMENT_SAVE_EXCEPTION, with the localized message followed by the cause's
				// message.
				try (FileOutputStream fos = new FileOutputStream(destinationFile); InputStream documentStream = signedDocument.openStream()) {
					IOUtils.copy(documentStream, fos);
				} catch (Exception e) {
					throw new KDPException(KDPOperationStatus.DOCUMENT_SAVE_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.filesave") + e.getMessage(), e);
				}

				runFXandWait(() -> guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.saved")));
			}

			// Both the saved and the cancelled case advance; only a write failure throws.
			return OperationOutcome.NEXT;

		} else if (signatureRequest.getDocumentDestination().equals("remote")) {
			runFXandWait(() -> {


				// Continue is hidden because the upload handler, not the user, ends this step.
				guiController.getUploadProgressBar().setVisible(true);
				guiController.getContinueButton().setVisible(false);

				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.uploading"));


				FileUploadTask uploadTask = new FileUploadTask(signatureRequest.getDocumentDestinationURL(), signedDocument);
				// The upload runs on its own thread. Its result is read on the FX thread once it has
				// succeeded or failed, so the window stays live during the upload.
				new Thread(uploadTask).start();

				// Shared by success and failure, and every path calls signalEnd exactly once so
				// that operationResult is set. A failed task makes get throw, which sends control
				// to the catch block.
				EventHandler<WorkerStateEvent> uploadEnded = event -> {
					try {
						RestOperationResponse uploadResponse = uploadTask.get();
						if (uploadTask.getException() != null) {
							if (uploadTask.getException() instanceof KDPException) {
								signalEnd(uploadTask.getException());
								return;
							} else {
								throw uploadTask.getException();
							}
						}

						signalEnd(uploadResponse);

					} catch (Throwable e) {
						logger.error("Error while uploading signed document.", e);
						Throwable toThrow = e;
						// get() wraps task failures in ExecutionException; its cause is the actual
						// error, and a KDPException is passed on unchanged.
						if (e instanceof ExecutionException) {
							toThrow = e.getCause();
							if (toThrow instanceof KDPException) {
								signalEnd(toThrow);
								return;
							}
						}

						// Any other error is wrapped as DOCUMENT_UPLOAD_EXCEPTION, with its
						// message built from the root cause.
						Exception ex = new KDPException(KDPOperationStatus.DOCUMENT_UPLOAD_EXCEPTION,
								GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.upload") + ExceptionUtils.getRootCauseMessage(toThrow),
								toThrow);
						signalEnd(ex);
					} finally {
						// Fills the bar whatever the outcome.
						guiController.getUploadProgressBar().setProgress(1.0);
					}
				};
				uploadTask.setOnSucceeded(uploadEnded);
				uploadTask.setOnFailed(uploadEnded);
			});

			// Rethrows the KDPException handed over by the handler; a response is stored as
			// "uploadResponse" for later steps.
			if (operationResult instanceof Exception) {
				throw (Exception) operationResult;
			} else if (operationResult instanceof RestOperationResponse) {
				wizzardSettings.put("uploadResponse", operationResult);
				return OperationOutcome.NEXT;
			}
			return OperationOutcome.NEXT;

		} else {
			return OperationOutcome.NEXT;
		}
	}

	@Override
	public Pane getGuiPane() {
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/FileSavePane.fxml")));
				guiController = loader.getController();
				guiController.getContinueButton().setOnAction(action -> signalEnd(OperationOutcome.NEXT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}


	/**
	 * Returns the lower-cased text after the last dot, or null for a null or empty name, a name
	 * without a dot, or a trailing dot; for example "a.b.XML" gives "xml" and "report." gives
	 * null.
	 */
	private String getExtension(String filename) {
		if (StringUtils.isNotEmpty(filename)) {
			int index = filename.lastIndexOf('.');
			if (index == -1) {
				return null;
			}

			if (filename.length() == index + 1) {
				return null;
			}

			return filename.substring(index + 1).toLowerCase();
		}

		return null;
	}
}
