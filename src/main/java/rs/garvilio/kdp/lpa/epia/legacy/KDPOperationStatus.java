/*
 * Catalogue of failure statuses for download, upload, signing, saving and request parsing, each
 * pairing a dotted code with an English label; KDPException takes one, so a caller gets both
 * through OperationStatus.
 */
package rs.garvilio.kdp.lpa.epia.legacy;

public enum KDPOperationStatus implements OperationStatus {
	DOCUMENT_DOWNLOAD_FAIL("document.download.failed", "Unable to download document."),
	DOCUMENT_DOWNLOAD_EXCEPTION("document.download.exception", "Exception while downloading document."),
	
	DOCUMENT_UPLOAD_FAIL("document.upload.failed", "Unable to upload signed document."),
	DOCUMENT_UPLOAD_EXCEPTION("document.upload.exception", "Exception while uploading signed document."),

	SIGNATURE_WIZARD_EXCEPTION("signature.wizard.exception", "Exception during signature wizard execution."),
	DOCUMENT_SIGN_EXCEPTION("document.sign.exception", "Exception while signing document."),
	DATA_SIGN_EXCEPTION("data.sign.exception", "Exceptions while signing data."),
	
	DOCUMENT_SAVE_EXCEPTION("document.save.exception", "Exception while saving signed document to disk."),
	
	REQUEST_PARSE_EXCEPTION("request.parse.exception", "Exception while parsing http request."),
	REQUEST_JSON_PARSE_EXCEPTION("request.json.parse.exception", "Exception while parsing json request.");
	
	private final String code;
	private final String label;
	
	/**
	 * Codes follow a dotted area.action.outcome pattern such as document.upload.exception, while
	 * labels are the readable text; both are fixed at construction and never change.
	 */
	KDPOperationStatus(String code, String label) {
		this.code = code;
		this.label = label;
	}
	
	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getLabel() {
		return label;
	}
	
}
