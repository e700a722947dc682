/*
 * Uploads a DSS document to a URL by HTTP POST as a JavaFX background task and returns the
 * server's status, content type, body and headers. The request body is labelled text/xml when the
 * document's MIME type is XML and application/pdf otherwise, with the bytes taken through a
 * RemoteDocument. The response is fully collected before the status is checked, so a non-200
 * answer is logged and thrown as a KDPRestOperationException holding the same response object a
 * success would return. The finally block drains and closes the response and releases the
 * connection.
 */
package rs.garvilio.kdp.lpa.epia.util;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.RemoteDocument;

import javafx.concurrent.Task;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.api.KDPRestOperationException;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;

public class FileUploadTask extends Task<RestOperationResponse> {
	private static final Logger logger = LoggerFactory.getLogger(FileUploadTask.class);
	
	private String uploadURL;
	/**
	 * Set once by the constructor and never null afterwards; its MIME type decides the request
	 * Content-Type.
	 */
	DSSDocument  dssDocument;
	
	public FileUploadTask(String uploadURL, DSSDocument dssDocument) {
		
		if (uploadURL == null || uploadURL.isEmpty()) throw new IllegalArgumentException("Upload task must be supplied with URL to upload to");
		// Both the target URL and the document are required; either missing fails before any task
		// runs.
		if (dssDocument == null) throw new IllegalArgumentException("Upload task must be supplied with file to upload");
		
		this.uploadURL = uploadURL;
		this.dssDocument = dssDocument;	
	}

	@Override
	protected RestOperationResponse call() throws Exception {
		HttpEntity entity;
				
		CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(GlobalConfig.getInstance());
		
		CloseableHttpResponse httpResponse = null;
		HttpPost httpPost = new HttpPost(uploadURL);
		
		// Only XML is tested, so every other MIME type, a null one included, takes the PDF branch.
		if (dssDocument.getMimeType() == MimeType.XML) {
			// The charset becomes a parameter of the header, e.g. "text/xml; charset=UTF-8"; the
			// bytes themselves are sent unchanged.
			ContentType reqContentType = ContentType.create("text/xml", Consts.UTF_8);
		
			RemoteDocument doc = new RemoteDocument(this.dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}else {
			ContentType reqContentType = ContentType.create("application/pdf", Consts.UTF_8);
		
			RemoteDocument doc = new RemoteDocument(this.dssDocument);
			entity = new ByteArrayEntity(doc.getBytes(), reqContentType);
		}
         
        httpPost.setEntity(entity);
        
        try {
        	
            httpResponse = httpClient.execute(httpPost);
            // The body is read once as a string here; the entity is fetched again below only for
            // its Content-Type header.
            String respBody = EntityUtils.toString(httpResponse.getEntity());
            
            RestOperationResponse uploadResponse = new RestOperationResponse();
            uploadResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
            

            HttpEntity  responseEntity= httpResponse.getEntity(); 
            
            // A response entity is assumed present, while an absent Content-Type header is stored
            // as null.
            Header contentType = responseEntity.getContentType();
            				 
            uploadResponse.setResponseContentType(contentType!=null? contentType.getValue() : null);
            uploadResponse.setResponseBody(respBody);
            Header[] headers = httpResponse.getAllHeaders();
            for (Header header : headers) {
            	uploadResponse.addResponseHeader(header.getName(), header.getValue());
            }
            
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
            	logger.error("Error uploading: status ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase()+" \n"+respBody );
            	// The exception carries uploadResponse, so callers still see the server's body and
            	// headers after a failure.
            	throw new KDPRestOperationException(KDPOperationStatus.DOCUMENT_UPLOAD_FAIL, "Document upload failed: code ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase(), uploadResponse);
            	
            }
        
            return uploadResponse;
        } finally {
        	if (httpPost != null) httpPost.releaseConnection();
            if (httpResponse!= null) {
            	// Draining after toString has read the body does no harm; close then frees the
            	// response on every path.
            	EntityUtils.consumeQuietly(httpResponse.getEntity());
            	httpResponse.close();
            }
        }
        
    
	}
}
