/*
 * Holds the result of a signing run: the signed DSS document and the response of an upload
 * operation, both null until their setters are called.
 */
package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.DSSDocument;

public class KDPDocumentSignatureResponse {

	private DSSDocument signedDocument;
	private RestOperationResponse uploadResponse;
	
	public DSSDocument getSignedDocument() {
		return signedDocument;
	}
	
	public void setSignedDocument(DSSDocument signedDocument) {
		this.signedDocument = signedDocument;
	}

	public RestOperationResponse getUploadResponse() {
		return uploadResponse;
	}

	public void setUploadResponse(RestOperationResponse uploadResponse) {
		this.uploadResponse = uploadResponse;
	}
	
}
