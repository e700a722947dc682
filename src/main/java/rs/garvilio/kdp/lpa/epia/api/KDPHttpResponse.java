/*
 * Extends the legacy HttpResponse to carry a signed DSS document and extra response headers
 * instead of string content; headers are kept in a HashMap, so adding the same name twice keeps
 * only the last value.
 */
package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.DSSDocument;

import java.util.HashMap;
import java.util.Map;

import rs.garvilio.kdp.lpa.epia.legacy.HttpResponse;
import rs.garvilio.kdp.lpa.epia.legacy.HttpStatus;

public class KDPHttpResponse extends HttpResponse {

	DSSDocument signedDocument;
	Map<String, String> customHeaders;
	
	public KDPHttpResponse(DSSDocument signedDocument, String contentType, HttpStatus status) {
		super(null, contentType, status);
		this.signedDocument = signedDocument;
		this.customHeaders = new HashMap<>();
	}
	
	public void addCustomHeader(String headerName, String headerValue) {
		this.customHeaders.put(headerName, headerValue);
	}
	
	/**
	 * @return the signedDocument
	 */
	public DSSDocument getSignedDocument() {
		return signedDocument;
	}

	/**
	 * @return the customHeaders
	 */
	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}
	
	/**
	 * The constructor passes null content to the parent, so this override keeps getContent from
	 * returning null.
	 */
	@Override
	public String getContent() {
		// placeholder content; the signed document is carried separately
		return "not null";
	}
}
