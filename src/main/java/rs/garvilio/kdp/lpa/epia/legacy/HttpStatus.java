/*
 * Maps the few response outcomes used here to their numeric HTTP status codes.
 */
package rs.garvilio.kdp.lpa.epia.legacy;

public enum HttpStatus {

	OK(200), ERROR(500), REDIRECT(302), 
	BAD_REQUEST(400);

	private int httpCode;
	
	private HttpStatus(int httpCode) {
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}
	
}
