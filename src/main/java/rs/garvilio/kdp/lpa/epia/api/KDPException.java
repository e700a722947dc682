/*
 * Checked exception that carries an OperationStatus with its message, so a handler can read the
 * failed step's code and label through getOperation; the cause is optional.
 */
package rs.garvilio.kdp.lpa.epia.api;

import rs.garvilio.kdp.lpa.epia.legacy.OperationStatus;

public class KDPException extends Exception {

	private static final long serialVersionUID = 4953799124999120377L;

	OperationStatus operation;
	
	public KDPException(OperationStatus operation, String message) {
		super(message);
		this.operation = operation;
	}
	
	public KDPException(OperationStatus operation, String message, Throwable cause) {
		super(message, cause);
		this.operation = operation;
	}
	
	public OperationStatus getOperation() {
		return operation;
	}
}
