/*
 * Checked exception carrying a message and, optionally, an underlying cause, with no behavior
 * beyond Exception's constructors.
 */
package rs.garvilio.kdp.lpa.epia;

public class KDPException extends Exception {

	private static final long serialVersionUID = 4953799124999120377L;

	public KDPException(String message) {
		super(message);
	}
	
	public KDPException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
