package rs.garvilio.kdp.lpa.epia.ui.wizard;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;

/**
 * Base class for all wizard operations that should be launched in worker
 * thread(not in FX(GUI) thread). Extends GuiOperation
 * Class that extend this abstract class should override all abstract methods and provide title for operation
 * (used in wizard flow gui)
 * To interact with the wizard flow OperationOutcome enum can be used as return value of overridden RunOperation() method
 *
 * @param <R> Return value; 
 */
public abstract class WizardOperation<R> extends GuiOperation {
	/**
	 * Created lazily by subclasses in getGuiPane, and shown by the flow on the FX thread each time
	 * the step becomes current.
	 */
	protected Pane guiPane = null;
	private String title;
	/**
	 * The flow's single map, shared by all steps and set by addOperation. Steps pass results to
	 * later steps through it.
	 */
	protected Map<String, Object> wizzardSettings;
	/**
	 * Bound to the wizard's progress indicator while this step is shown; true means work is in
	 * progress.
	 */
	private BooleanProperty workingProperty;

	public WizardOperation() {
		workingProperty = new SimpleBooleanProperty();
	}

	/**
	 * Initialize operation before its gui is inserted into wizard.
	 */
	public void initialOperation() {
	}

	/**
	 * Implementation of the operation code. In could be used to do some work
	 * synchronously and or to do some work asynchronously and wait for the
	 * result.
	 * 
	 * Values of the filed 'operationResult' of superclass are provided by
	 * signalEnd(..) method called by FX (GUI) thread and
	 * UserCancelException will be thrown if user press cancel button.
	 * 
	 * To interact with the wizard flow OperationOutcome enum should be used as
	 * return value.
	 *
	 * @return - 'OperationOutcome' value
	 * @throws Exception -
	 *             any exception other than UserCancelException and KDPException
	 *             will be wrapped in KDPException and rethrown. UserCancelException
	 *             will be caught by wizard flow class
	 */
	public abstract OperationOutcome RunOperation() throws Exception;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Pane getGuiPane() {
		return guiPane;
	}

	public void setGuiPane(Pane guiPane) {
		this.guiPane = guiPane;
	}

	public void setWizzardSettings(Map<String, Object> wizzardSettings) {
		this.wizzardSettings = wizzardSettings;

	}

	public static enum OperationOutcome {
		/**
		 * NEXT moves on, or ends the wizard after the last step. PREVOUS goes back one step.
		 * CANCEL ends the wizard with outcome CANCEL.
		 */
		NEXT, PREVOUS, CANCEL
	};

	public BooleanProperty getWorkingProperty() {
		return workingProperty;
	}

}
