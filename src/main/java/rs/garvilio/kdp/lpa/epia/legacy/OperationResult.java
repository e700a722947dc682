package rs.garvilio.kdp.lpa.epia.legacy;

/**
 * The result of an Operation: its status and value.
 */
public class OperationResult<R> {

	private OperationStatus status;
	private R result;

	public OperationResult(OperationStatus status, R result) {
		this.status = status;
		this.result = result;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public R getResult() {
		return result;
	}
}
