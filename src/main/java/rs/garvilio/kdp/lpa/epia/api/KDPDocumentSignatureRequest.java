package rs.garvilio.kdp.lpa.epia.api;

/**
 * Request model for fast document signing. Includes information about the 
 * origin and destination of document that is to be signed, as well as 
 * signature parameters.
 */
public class KDPDocumentSignatureRequest {

	/**
	 * The origin and destination constants share values: "remote" and "local" each appear in both
	 * sets. Read a value only against the set that matches its field.
	 */
	public static final String FILE_ORIGIN_IN_REQUEST = "request"; // as byte array
	public static final String FILE_ORIGIN_REMOTE_FILE= "remote"; // via HTTP
	public static final String FILE_ORIGIN_LOCAL_FILE = "local"; // locally stored file
	
	public static final String RESULT_IN_RESPONSE = "response"; // as byte array
	public static final String RESULT_IN_ENCODED_RESPONSE = "encodedResponse"; // as encoded content
	/**
	 * Same string as FILE_ORIGIN_REMOTE_FILE, so documentDestination and documentOrigin cannot be
	 * told apart by value alone.
	 */
	public static final String RESULT_UPLOAD_FILE = "remote"; // via HTTP
	public static final String RESULT_AS_LOCAL_FILE = "local"; // locally stored file
	
	private String documentOrigin; 		// from where to fetch document - one of FILE_ORIGIN_* constants
	private String documentOriginURL; 	// location of the document to fetch
	private String documentName; 		// fetched document name
	private byte[] documentData; 		// fetched document data when in request
	private String documentDestination; // where to put the result - one of RESULT_* constants
	private String documentDestinationURL; // remote target url or local save location
	/**
	 * The Boolean flags below are wrappers and stay null until set. toString treats null the same
	 * as false.
	 */
	private Boolean attachResponse; 	// include signed document in response
	private Boolean encodedResponse;	// return the signed document as encoded content
	private String errorRedirectURL; 	// redirect to this url when signing finishes with error
	private Boolean automatic; 			// perform automatic signing
	
	private KDPSignatureParameters signatureParameters;

	public String getDocumentOrigin() {
		return documentOrigin;
	}

	public void setDocumentOrigin(String documentOrigin) {
		this.documentOrigin = documentOrigin;
	}

	public String getDocumentOriginURL() {
		return documentOriginURL;
	}

	public void setDocumentOriginURL(String documentOriginURL) {
		this.documentOriginURL = documentOriginURL;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public byte[] getDocumentData() {
		return documentData;
	}

	public void setDocumentData(byte[] documentData) {
		this.documentData = documentData;
	}

	public String getDocumentDestination() {
		return documentDestination;
	}

	public void setDocumentDestination(String documentDestination) {
		this.documentDestination = documentDestination;
	}

	public String getDocumentDestinationURL() {
		return documentDestinationURL;
	}

	public void setDocumentDestinationURL(String documentDestinationURL) {
		this.documentDestinationURL = documentDestinationURL;
	}

	public KDPSignatureParameters getSignatureParameters() {
		return signatureParameters;
	}

	public void setSignatureParameters(KDPSignatureParameters signatureParameters) {
		this.signatureParameters = signatureParameters;
	}

	public Boolean getAttachResponse() {
		return attachResponse;
	}

	public void setAttachResponse(Boolean attachResponse) {
		this.attachResponse = attachResponse;
	}

	public Boolean getEncodedResponse() {
		return encodedResponse;
	}

	public void setEncodedResponse(Boolean encodedResponse) {
		this.encodedResponse = encodedResponse;
	}

	public String getErrorRedirectURL() {
		return errorRedirectURL;
	}

	public void setErrorRedirectURL(String errorRedirectURL) {
		this.errorRedirectURL = errorRedirectURL;
	}
	
	public Boolean getAutomatic() {
		return automatic;
	}

	public void setAutomatic(Boolean automatic) {
		this.automatic = automatic;
	}
	
	@Override
	public String toString() {
		// Multi-line summary. The document bytes are reported only by their length, never by their
		// content.
		StringBuilder sb = new StringBuilder("\n--- Signature Request ---\n");
		sb.append("\tOrigin: \t\t[").append(documentOrigin);
		sb.append("]\n\tOrigin URL: \t\t[").append(documentOriginURL);
		sb.append("]\n\tName: \t\t\t").append(documentName);
		if (documentData != null) {
			sb.append("\n\tData: \n\t\t\t\t\t[").append(documentData.length).append("] bytes");
		} else {
			sb.append("\n\tData: \t\t\t[~no data~]");
		}
		sb.append("\n\tDestination: \t\t[").append(documentDestination).append("]");
		// A null flag counts as not encoded, so the line is written only for an explicit true.
		if (encodedResponse != null && encodedResponse) {
			sb.append("\n\t Return encoded content.");
		}
		sb.append("\n\tDestination URL: \t[").append(documentDestinationURL);
		sb.append("]\n\tErr Redirect URL: \t[").append(errorRedirectURL).append(']');
		sb.append("\n\tAutomatic: \t[").append((automatic != null && automatic) ? "TRUE]" : "FALSE]");
		// The nested parameters print through their own toString, which starts with a newline of
		// its own.
		if (signatureParameters != null) {
			sb.append("\n").append(signatureParameters.toString());
		} else {
			sb.append("\n\tSignature Parameters: \t[~empty~]");
		}
		sb.append("\n------------------------");
		return sb.toString();
	}
}
