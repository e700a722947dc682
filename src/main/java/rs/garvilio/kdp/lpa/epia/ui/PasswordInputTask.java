/*
 * Builds a modal PIN dialog with a password field and continue and cancel buttons, all labelled
 * from the resource bundle. It shows the dialog, blocks until it closes and returns the typed
 * text.
 */
package rs.garvilio.kdp.lpa.epia.ui;

import java.util.concurrent.Callable;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;

/**
 * Asks for the token PIN in a modal dialog owned by the given window. Runs on the FX thread and
 * gives the PIN, or null when the dialog is cancelled.
 */
public class PasswordInputTask implements Callable<String> {

	private final Window owner;

	public PasswordInputTask(Window owner) {
		this.owner = owner;
	}

	@Override
	public String call() {
		Dialog<String> dialog = new Dialog<>();
		dialog.initOwner(owner);
		// WINDOW_MODAL blocks input only to the owner window and its ancestors, not to other
		// windows.
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(GlobalRBundle.getBundle().getString("password.dialog.title"));
		dialog.setHeaderText(GlobalRBundle.getBundle().getString("password.dialog.header"));

		PasswordField pinField = new PasswordField();
		HBox content = new HBox(10, new Label(GlobalRBundle.getBundle().getString("password.dialog.prompt")), pinField);
		dialog.getDialogPane().setContent(content);

		ButtonType okType = new ButtonType(GlobalRBundle.getBundle().getString("button.label.continue"), ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelType = new ButtonType(GlobalRBundle.getBundle().getString("button.cancel.label"), ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().setAll(okType, cancelType);
		// Only the continue button yields the field's text; an empty field then gives "" rather
		// than null.
		dialog.setResultConverter(button -> button == okType ? pinField.getText() : null);
		// Focus is requested once the dialog is on screen, so the user can type at once.
		dialog.setOnShown(event -> pinField.requestFocus());

		// Closing the dialog any way other than continue leaves the Optional empty, which gives
		// null.
		return dialog.showAndWait().orElse(null);
	}
}
