/*
 * Controls the wizard window's outer frame: it lets the user drag the undecorated window by its
 * title area, swaps each operation's pane into the centre, and shows the title and a progress
 * indicator tied to the current operation's working flag.
 */
package rs.garvilio.kdp.lpa.epia.ui.wizard;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;

public class WizardContainterController implements Initializable {
	@FXML
	BorderPane wizardGuiContainer;
	@FXML
	Label titleLabel;
	@FXML
	ProgressIndicator progresIndicator;
	@FXML
	Button cancelButton;
	/**
	 * Offset of the mouse press within the scene; a press at (40, 10) followed by a drag to screen
	 * point (500, 300) puts the window at (460, 290).
	 */
	private double dX, dY;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		cancelButton.setTooltip(new Tooltip(GlobalRBundle.getBundle().getString("wizard.operation.alert.quit")));
		
		titleLabel.getParent().setOnMousePressed((event) -> {
			dX = event.getSceneX();
			dY = event.getSceneY();
		});
		titleLabel.getParent().setOnMouseDragged((event) -> {
			final Window prozor = wizardGuiContainer.getScene().getWindow(); // Stage

			prozor.setX(event.getScreenX() - dX);
			prozor.setY(event.getScreenY() - dY);
		});
	}

	public void setOperationPane(Pane newPane) {
		// The cast assumes that only panes are placed in the centre, and that holds for every pane
		// set through this method.
		Pane oldPane = (Pane) wizardGuiContainer.getCenter();
		if (oldPane != null) {
			// keep size of old pane for resizing new pane
			newPane.setPrefSize(oldPane.getWidth(), oldPane.getHeight());
			wizardGuiContainer.setCenter(null);
			oldPane = null;
		}
		wizardGuiContainer.setCenter(newPane);
		wizardGuiContainer.requestLayout();
		newPane.requestLayout();
	}
	
	public void rebindOperationWorking(BooleanProperty workingProp) {
		// The indicator follows only the flag of the most recently inserted operation.
		progresIndicator.visibleProperty().unbind();
		progresIndicator.visibleProperty().bind(workingProp);
	}

	public void setTitleText(String newTitle) {
		titleLabel.setText(newTitle);
	}

	public ProgressIndicator getProgresIndicator() {
		return progresIndicator;
	}

	public Button getCancelButton() {
		return cancelButton;
	}
	
	
}
