/*
 * Holds the outcome of an outgoing REST call as plain fields, filled through setters and read back
 * through getters, so it can be written out as JSON inside KDPAuthenticateResponse.
 */
package rs.garvilio.kdp.lpa.epia.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reply of a REST call made by the program: status, content type, body and headers.
 */
public class RestOperationResponse {

	/**
	 * Zero until setResponseCode is called.
	 */
	private int responseCode;
	private String responseStatusReason;
	private String responseContentType;
	private String responseBody;
	/**
	 * A LinkedHashMap keeps headers in the order they were added; getResponseHeaders hands out
	 * this same map, not a copy.
	 */
	private Map<String, String> responseHeaders = new LinkedHashMap<>();

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseStatusReason() {
		return responseStatusReason;
	}

	public void setResponseStatusReason(String responseStatusReason) {
		this.responseStatusReason = responseStatusReason;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * A name added twice keeps only its last value, in the position of its first addition.
	 */
	public void addResponseHeader(String name, String value) {
		responseHeaders.put(name, value);
	}
}
