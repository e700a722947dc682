/*
 * Controller for the save pane. It localises its labels, starts with the progress bar, saved-file
 * box and continue button hidden, and exposes controls that FileSaveOperation shows or fills as
 * the save or upload goes on. The open button reads the path back from the saved-to label and
 * opens that file's parent folder in the system file browser on a separate thread. Where Desktop
 * is unsupported, the button is hidden.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;

/**
 * controller for save file pane
 */
public class FileSavePaneController implements Initializable {

	private final static Logger logger = LoggerFactory.getLogger(FileSavePaneController.class);

	@FXML Label statusLabel;

	@FXML Button continueButton;
	@FXML ProgressBar uploadProgressBar;

	@FXML Pane savedFileBox;
	@FXML Label savedToLabel;
	@FXML Label savedToPathLabel;
	@FXML Button openInBrowserButton;


	@Override
	public void initialize(URL location, ResourceBundle resources) {

		savedToLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.label.savedto"));
		continueButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.button.continue"));
		openInBrowserButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.button.open"));

		uploadProgressBar.setVisible(false);
		savedFileBox.setVisible(false);
		continueButton.setVisible(false);

		if (Desktop.isDesktopSupported()) {
			// Stays disabled until enableOpenInBrowser(true) is called after a file is chosen.
			openInBrowserButton.setDisable(true);

			openInBrowserButton.setOnAction(action -> {
				// The path comes from the label text, so the exists check makes a click do nothing
				// unless the label names an existing file, as after a cancel.
				File savedFile = new File(savedToPathLabel.getText());
				if (savedFile != null && savedFile.exists()) {
					// Off the JavaFX thread: there Desktop.open never returns on Linux.
					new Thread(() -> {
						try {
							Desktop desktop = Desktop.getDesktop();
							// Opens the folder that holds the document, not the document itself.
							desktop.open(savedFile.getParentFile());
						} catch (Exception ex) {
							logger.error("Error while trying to open file location in default file browser: " + ex.getMessage(), ex);
						}
					}).start();
				}
			});

		} else {
			// izuzetak, ne podrzava desktop opcije
			// nece moci da prikaze folder u kom je odgovor snimljen
			openInBrowserButton.setVisible(false);
		}

	}



	public void setStatusText(String status) {
		// Removing the error class restores normal styling; if the class is absent, nothing
		// changes.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		// Checked first so that repeated errors add the style class only once.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

	public Button getContinueButton() {
		return continueButton;
	}

	public ProgressBar getUploadProgressBar() {
		return uploadProgressBar;
	}

	public void showSaveFileBox() {
		savedFileBox.setVisible(true);
		continueButton.setVisible(true);
	}

	public Label getSavedToPathLabel() {
		return savedToPathLabel;
	}


	/**
	 * The flag is inverted for setDisable, so true makes the button usable.
	 */
	public void enableOpenInBrowser(boolean enable) {
		openInBrowserButton.setDisable(!enable);
	}

}
