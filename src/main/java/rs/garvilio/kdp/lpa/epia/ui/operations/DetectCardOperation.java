/*
 * Wizard step that polls the smart card detector until it finds at least one card or the user
 * stops retrying. Each pass marks the step as working, runs detectCards on the calling thread, and
 * on success stores the list under "detectedCards" in the shared wizard settings for later steps.
 * When the list is empty, it shows the retry controls and reads the value passed to signalEnd,
 * which the retry button sets to "retry".
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.smartcard.DetectedCard;
import rs.garvilio.kdp.lpa.epia.smartcard.SmartcardDetector;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;

/**
 * Operacija koja detektuje smart kartice u citacu.
 */
public class DetectCardOperation extends WizardOperation<Void> {


	DetectCardPaneController guiController;
	private SmartcardDetector detector = new SmartcardDetector();

	public DetectCardOperation(boolean allowContinue) {
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.carddetect.title"));
	}

	@Override
	public void initialOperation() {
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		String strResult;
		do {
			// This block calls signalEnd(null) itself because it needs no user input; it only
			// switches the working indicator on before detection.
			runFXandWait(() -> {
				getWorkingProperty().setValue(true);
				signalEnd(null);
			});

			List<DetectedCard> detectedList = detector.detectCards();

			if (!detectedList.isEmpty()) {
				wizzardSettings.put("detectedCards", detectedList);
				return OperationOutcome.NEXT;
			}

			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setWarningStatus(GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.title"));
				guiController.showRetryGui();
			});
			// Holds the value a button passed to signalEnd: "retry" repeats detection, "continue"
			// advances without cards, and anything else cancels.
			strResult = (String) operationResult;
		} while (strResult.equals("retry"));

		if (strResult.equals("continue")) {
			return OperationOutcome.NEXT;
		}

		return OperationOutcome.CANCEL;
	}

	@Override
	public Pane getGuiPane() {
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/cardDetectPane.fxml")));
				guiController = loader.getController();
				// Wired only once, when the pane is first built, so it is not attached again on
				// later calls.
				guiController.getRetryButton().setOnAction(event -> signalEnd("retry"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}


		return guiPane;
	}
}
