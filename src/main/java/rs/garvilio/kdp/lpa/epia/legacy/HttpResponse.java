package rs.garvilio.kdp.lpa.epia.legacy;

/**
 * An answer of the local web server: its content, content type and status.
 */
public class HttpResponse {

	private String content;
	private String contentType;
	private HttpStatus status;

	public HttpResponse(String content, String contentType, HttpStatus status) {
		this.content = content;
		this.contentType = contentType;
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public HttpStatus getStatus() {
		return status;
	}
}
