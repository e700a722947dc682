package rs.garvilio.kdp.lpa.epia.ui.operations;

/**
 * This exception is fired by UI layer when user press Cancel or X button to close wizard window. It is caught by WizardOperationFlow class.
 */
public class UserCancelException extends RuntimeException {
	/**
	 * Passed as operationResult through signalEnd, then rethrown by waitEnd in the worker thread.
	 */
	private static final long serialVersionUID = 1L;
	
	public UserCancelException(String msg) {
		super(msg);
	}
}
