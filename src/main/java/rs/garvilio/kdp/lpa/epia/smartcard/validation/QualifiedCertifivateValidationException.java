/*
 * Unchecked exception carrying three strings (a verdict, the failed check and a reason), each kept
 * for callers and joined into the message.
 */
package rs.garvilio.kdp.lpa.epia.smartcard.validation;

/**
 * A failed qualified-certificate check: the verdict, the check that failed and why.
 */
public class QualifiedCertifivateValidationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String result;
	private final String operation;
	private final String reason;

	public QualifiedCertifivateValidationException(String result, String operation, String reason) {
		// Example: "FAILED", "QC check", "no statement" give the message "FAILED: QC check - no
		// statement".
		super(result + ": " + operation + " - " + reason);
		this.result = result;
		this.operation = operation;
		this.reason = reason;
	}

	public String getResult() {
		return result;
	}

	public String getOperation() {
		return operation;
	}

	public String getReason() {
		return reason;
	}
}
