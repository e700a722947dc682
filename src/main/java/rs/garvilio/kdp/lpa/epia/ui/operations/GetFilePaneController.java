/*
 * Backs a JavaFX pane with two modes: choosing a local file, or showing download progress.
 * initialize fills the button texts from GlobalRBundle and wires Browse so that a chosen file's
 * absolute path goes into selectedFileLabel and enables Continue. showFileSelectForm and
 * showFileDownloadForm switch which box is visible. The status setters add or remove the
 * status-error style class. Other code reaches the injected nodes through the getters.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;

public class GetFilePaneController implements Initializable {
    /**
     * Injected by FXMLLoader from the matching fx:id values, so they are null until loading has
     * finished and initialize runs.
     */
    @FXML Label statusLabel;
    @FXML Label selectedFileLabel;
    @FXML Button continueButton;
    @FXML Button backButton;
    @FXML Button fileBrowseButton;
    @FXML ProgressBar fileDownloadProgressbar;
    @FXML VBox fileSelectBox;
    @FXML VBox fileDownloadBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Labels come from GlobalRBundle, not from the resources argument passed in by the loader.
        fileBrowseButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.button.browse"));
        continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
        backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));

        fileBrowseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.browse.title"));
                // If the label already holds a path that still exists, the chooser opens in that
                // file's folder, so a second Browse starts where the last one ended.
                if (selectedFileLabel.getText() != null) {
                    File preselected = new File(selectedFileLabel.getText());
                    if (preselected!= null && preselected.exists()) {
                        fileChooser.setInitialDirectory(preselected.getParentFile());
                    }
                }
                // Blocks until the dialog closes and returns null on cancel.
                File documentFile = fileChooser.showOpenDialog(fileSelectBox.getScene().getWindow());
                if (documentFile != null) {
                    selectedFileLabel.setText(documentFile.getAbsolutePath());
                    continueButton.setDisable(false);
                } else {
                    // Cancelling disables Continue even after an earlier pick, although the label
                    // keeps showing the old path.
                    continueButton.setDisable(true);
                }
            }
        });
    }

    public Label getStatusLabel() {
        return statusLabel;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getFileBrowseButton() {
        return fileBrowseButton;
    }

    public Label getSelectedFileLabel() {
        return selectedFileLabel;
    }

    public ProgressBar getFileDownloadProgressbar() {
        return fileDownloadProgressbar;
    }

    public VBox getFileSelectBox() {
        return fileSelectBox;
    }

    public VBox getFileDownloadBox() {
        return fileDownloadBox;
    }

    public void showFileSelectForm() {
        fileSelectBox.setVisible(true);
        fileDownloadBox.setVisible(false);
        fileDownloadBox.setManaged(false);
        continueButton.setVisible(true);
        // Continue stays disabled until Browse returns a file.
        continueButton.setDisable(true);
    }

    /**
     * The download form has no Continue step, so the button is hidden rather than disabled. The
     * hidden select box is unmanaged, so the download box gets its layout space.
     */
    public void showFileDownloadForm() {
        fileSelectBox.setVisible(false);
        fileSelectBox.setManaged(false);
        fileDownloadBox.setVisible(true);
        fileDownloadBox.setManaged(true);
        continueButton.setVisible(false);
    }
    
    public void setStatusText(String status){
        // Dropping the error class lets a normal message after an error render in the normal
        // style.
        statusLabel.getStyleClass().remove("status-error");
        statusLabel.setText(status);
    }
    
    public void setErrorStatus(String status){
        // The check keeps the class from being added twice to the style class list.
        if(!statusLabel.getStyleClass().contains("status-error"))
            statusLabel.getStyleClass().add("status-error");
        statusLabel.setText(status);
    }
}
