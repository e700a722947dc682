/*
 * JavaFX application that shows a startup error dialog built from its unnamed command-line
 * parameters. The last parameter selects localized text when it equals "localized", and the one
 * before it is the message appended to the dialog content. Otherwise fixed Serbian texts are used.
 */
package rs.garvilio.kdp.lpa.epia;

import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ErrorMessageApplication extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        String message = "unknown";
        boolean doLocalize;
        Parameters parms = super.getParameters();
        // Needs at least two unnamed parameters; with fewer, get() throws
        // IndexOutOfBoundsException before any dialog is built.
        doLocalize = parms.getUnnamed().get(parms.getUnnamed().size()-1).equals("localized");
        message = parms.getUnnamed().get(parms.getUnnamed().size()-2);

        Alert messageDialog = new Alert(Alert.AlertType.ERROR);

        if (doLocalize) {
            // Localized texts come from the bundle held by GlobalRBundle, so that bundle must be
            // set before this runs with "localized".
            messageDialog.setTitle(GlobalRBundle.getBundle().getString("exception.startup.dialog.title"));
            messageDialog.setHeaderText(GlobalRBundle.getBundle().getString("exception.startup.dialog.heading"));
            messageDialog.setContentText(GlobalRBundle.getBundle().getString("exception.startup.dialog.content") + message);
        }
        else {
            messageDialog.setTitle("e P I A");
            messageDialog.setHeaderText("Neuspešan start aplikacije.");
            messageDialog.setContentText("Kritična greška prilikom podizanja: " + message);
        }
        ((Stage) messageDialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
        messageDialog.show();
    }
}
