/*
 * Runs a list of wizard operations inside a single window and reports whether the wizard
 * succeeded, was cancelled or failed. runWizard runs on a worker thread: it builds the window on
 * the FX thread, then for each step inserts the operation's pane and calls RunOperation, which
 * blocks until the user acts. Each step's outcome moves the iterator forward or back, or ends the
 * wizard. Every operation added through addOperation shares the single settings map, which is how
 * steps pass cards, tokens and errors to one another and to the caller.
 */
package rs.garvilio.kdp.lpa.epia.ui.wizard;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.operations.UserCancelException;
import rs.garvilio.kdp.lpa.epia.util.WizardIterator;

public class WizardOperationFlow<R> extends GuiOperation {
	private static final Logger logger = LoggerFactory.getLogger(WizardOperationFlow.class);
	private String title = "WizardFlow";
	private WizardContainterController wizardGuiController;
	private List<WizardOperation<?>> operationList;
	private WizardOperation<?> currentOperation;
	/**
	 * The same map is handed to every operation and returned by getSettings, so the caller can
	 * read "exception" after an EXCEPTION outcome.
	 */
	private Map<String, Object> settings = new HashMap<String, Object>();
	private Stage stage;

	public WizardOperationFlow() {
		operationList = new ArrayList<WizardOperation<?>>();
	}

	/**
	 * Runs the added operations in order and reports how the wizard ended.
	 * Errors are stored in settings under "exception".
	 */
	public WizardOutcome runWizard() {
		// The outer try turns every failure into an outcome instead of a throw, and its finally
		// closes the window on each path.
		try {
			loadAndShowGUI();

			WizardIterator<WizardOperation<?>> iterator = new WizardIterator<>(operationList.listIterator());
			currentOperation = iterator.next();
			try {
				while (true) {
					logger.debug("Executing operation \"{}\"", currentOperation.getTitle());
					insertOperatonPane();
					WizardOperation.OperationOutcome result = currentOperation.RunOperation();
					logger.debug("Operation result is: " + result);
					if (result == WizardOperation.OperationOutcome.NEXT) {
						if (iterator.hasNext())
							currentOperation = iterator.next();
						else
							break; // operationFlow finished successfully
					} else if (result == WizardOperation.OperationOutcome.PREVOUS) {
						currentOperation = iterator.previous();
					} else if (result == WizardOperation.OperationOutcome.CANCEL) {
						logger.debug("User canceled wizard.");
						return WizardOutcome.CANCEL;// User canceled operation
					} else {
						assert false;
					}
				}
			} catch (Exception ex) {
				// KDPException and UserCancelException pass through unchanged; any other exception
				// is wrapped with the failing operation's title in brackets.
				if (ex instanceof KDPException || ex instanceof UserCancelException) {
					throw ex;
				}
				throw new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION,
						GlobalRBundle.getBundle().getString("wizard.exception.message") + "[" + currentOperation.getTitle() + "]", ex);
			}
		} catch (UserCancelException uc) {
			logger.debug("User forced wizard cancel.");
			return WizardOutcome.CANCEL;//forced user cancel
		} catch (KDPException kdpe) {
			logger.error("KDP error fired during wizard execution.");
			settings.put("exception", kdpe);
			return WizardOutcome.EXCEPTION;
		} catch (Exception e) {
			logger.error("Error during wizard execution.", e);
			settings.put("exception", new KDPException(KDPOperationStatus.SIGNATURE_WIZARD_EXCEPTION, GlobalRBundle.getBundle()
					.getString("wizard.exception.message"), e));
			return WizardOutcome.EXCEPTION;
		} finally {
			try {
				// A failure while closing is only logged, so it cannot replace the outcome already
				// chosen.
				closeGUI();
			} catch (Exception e) {
				logger.error("Error while closing wizard gui.", e);
			}
		}
		return WizardOutcome.SUCCESS;
	}

	private void loadAndShowGUI() throws Exception {
		logger.debug("Creating wizard stage");
		runFXandWait(() -> {
			try {
				stage = new Stage();
				stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
				stage.setAlwaysOnTop(true);
				stage.setTitle(getTitle());
				stage.initStyle(StageStyle.TRANSPARENT);

				// Consuming the event keeps the window open unless the user confirms.
				stage.setOnCloseRequest((windowEvent) -> {
					windowEvent.consume();
					Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.initModality(Modality.WINDOW_MODAL);
					alert.initOwner(stage);
					alert.setTitle(GlobalRBundle.getBundle().getString("alert.confirmation.title"));
					alert.setHeaderText(GlobalRBundle.getBundle().getString("wizard.signature.close.confirmation.header"));

					ButtonType buttonTypeOk = new ButtonType(GlobalRBundle.getBundle().getString("button.yes.label"), ButtonBar.ButtonData.OK_DONE);
					ButtonType buttonTypeCancel = new ButtonType(GlobalRBundle.getBundle().getString("button.no.label"),
							ButtonBar.ButtonData.CANCEL_CLOSE);

					alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);

					Optional<ButtonType> result = alert.showAndWait();
					if (result.get() == buttonTypeOk) {
						// Signals the current operation rather than the flow, since the worker
						// thread is blocked on that operation's lock; its waitEnd then throws the
						// exception up to runWizard.
						currentOperation.signalEnd(new UserCancelException("User Cancel"));
					}
				});

				URL location = getClass().getResource("/fxml/wizard/WizardContainer.fxml");
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(location);
				BorderPane wizardGuiContainer = loader.load();
				wizardGuiController = loader.getController();
				// The cancel button goes through the same confirmation by firing a close request
				// at the stage.
				wizardGuiController.getCancelButton().setOnAction((e) -> {
					stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
				});
				Scene scene = new Scene(wizardGuiContainer);

				stage.setScene(scene);
				
				// Removing the class before adding it leaves exactly one copy of it.
				wizardGuiContainer.getStyleClass().remove("wizard-container");
				wizardGuiContainer.getStyleClass().add("wizard-container");
				
				// A transparent stage style and scene fill let the drop shadow show around the
				// undecorated window.
				stage.getScene().setFill(Color.TRANSPARENT);
				stage.getScene().getRoot().setEffect(new DropShadow());
				stage.show();
				
				stage.toFront();
				stage.requestFocus();
				// Always-on-top is used only to bring the new window to the front, then turned off
				// so it does not cover other windows.
				stage.setAlwaysOnTop(false);
			} catch (Exception e) {
				logger.error("Error during wizard window creation.", e);
			} finally {
				// Signalling in finally releases the worker even when window creation fails.
				signalEnd(null);
			}
		});
	}

	private void closeGUI() throws InterruptedException {
		logger.debug("Closing wizard stage.");
		runFXandWait(() -> {
			try {
				if (stage != null) {
					stage.hide();
					// Clearing the field makes a later close call do nothing.
					stage = null;
				}
			} catch (Exception e) {
				logger.error("Error during wizard destruction.", e);
			} finally {
				signalEnd(null);
			}
		});
	}

	private void insertOperatonPane() throws InterruptedException {
		runFXandWait(() -> {
			try {
				// getGuiPane may build the pane on its first call, so the pane is created here on
				// the FX thread.
				wizardGuiController.setOperationPane(currentOperation.getGuiPane());
				wizardGuiController.setTitleText(currentOperation.getTitle());
				wizardGuiController.rebindOperationWorking(currentOperation.getWorkingProperty());
			} catch (Exception e) {
				logger.error("Error while setting operation gui.", e);
				// The rethrow stays on the FX thread; the finally still signals, so runWizard
				// moves on to RunOperation.
				throw e;
			} finally {
				signalEnd(null);
			}

		});
	}

	public void addOperation(WizardOperation<?> operation) {
		operation.setWizzardSettings(settings);
		operationList.add(operation);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public enum WizardOutcome {
		SUCCESS, EXCEPTION, CANCEL
	};

}
