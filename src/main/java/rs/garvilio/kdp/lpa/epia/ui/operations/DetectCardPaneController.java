/*
 * Controller for the card detection pane. It localises the message and the retry button, keeps the
 * status, message and retry controls hidden until showRetryGui is called, and switches the status
 * label between normal and warning styling.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;

public class DetectCardPaneController implements Initializable {

	@FXML Label statusLabel;
	@FXML Label messageLabel;
	@FXML Button retryButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		messageLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.header"));
		retryButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.alert.tryagain"));
		clearRetryGui();
	}

	public void clearRetryGui() {
		statusLabel.setVisible(false);
		messageLabel.setVisible(false);
		retryButton.setVisible(false);
	}

	public void showRetryGui() {
		statusLabel.setVisible(true);
		messageLabel.setVisible(true);
		retryButton.setVisible(true);
	}

	public void setStatusText(String status) {
		// Dropping the warning class returns the label to normal styling; removing an absent class
		// changes nothing.
		statusLabel.getStyleClass().remove("status-warning");
		statusLabel.setText(status);
	}

	public void setWarningStatus(String status) {
		// Checked first so that repeated warnings do not add the style class more than once.
		if (!statusLabel.getStyleClass().contains("status-warning")) {
			statusLabel.getStyleClass().add("status-warning");
		}
		statusLabel.setText(status);
	}

	public Button getRetryButton() {
		return retryButton;
	}
}
