package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *         Kontroler za AutoSignPane. Drzi statusnu labelu kojom se korisniku
 *         daje povratna informacija tokom automatskog potpisivanja; ovde ne
 *         postoji nikakav aktivni element.
 *
 */
public class AutoSignPaneController implements Initializable {
	private static final Logger logger = LoggerFactory.getLogger(AutoSignPaneController.class);
	@FXML
	Label statusLabel;

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// do nothing
	}

	public void setStatusText(String status) {
		// This removes the error style so that a normal message after an error is not shown in
		// error style. Removing an absent class does nothing.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}
	
	public void setErrorStatus(String status) {
		// The check keeps the class from being added twice. remove() in setStatusText takes out
		// only one occurrence, so a duplicate would keep the error style.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

}
