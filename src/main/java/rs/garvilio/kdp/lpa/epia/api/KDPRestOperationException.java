/*
 * A KDPException that also keeps the RestOperationResponse of the failed REST call, so a handler
 * can inspect what the remote side returned.
 */
package rs.garvilio.kdp.lpa.epia.api;

import rs.garvilio.kdp.lpa.epia.legacy.OperationStatus;

public class KDPRestOperationException extends KDPException {

	private static final long serialVersionUID = -3822190720460872360L;
	
	private RestOperationResponse restResponse;
	
	public KDPRestOperationException(OperationStatus operation, String message, RestOperationResponse restResponse) {
		super(operation, message);
		this.restResponse = restResponse;
	}
	
	public RestOperationResponse getRestResponse() {
		return restResponse;
	}
}
