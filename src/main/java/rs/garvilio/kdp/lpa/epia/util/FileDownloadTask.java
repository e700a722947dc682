/*
 * Downloads a document over HTTP as a JavaFX background task and returns it as an in-memory DSS
 * document typed XML or PDF from the response Content-Type. The constructor checks the URL, and
 * call() builds a client from the global configuration and sends a GET to the host, port and
 * scheme taken from that URL. Any status other than 200 becomes a KDPRestOperationException
 * carrying the status, content type, body and headers. The finally block releases the request and
 * closes the response on success and on every throw.
 */
package rs.garvilio.kdp.lpa.epia.util;

import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;

import javafx.concurrent.Task;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.api.KDPRestOperationException;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;

public class FileDownloadTask extends Task<InMemoryDocument>  {
	private String downloadURL;
	
	public FileDownloadTask(String documentURL) {
		// A null or empty URL is rejected at construction, so call() always has a request target.
		if (documentURL == null || documentURL.isEmpty()) throw new IllegalArgumentException("Download task must have download URL");
		this.downloadURL = documentURL;
	}

	@Override
	protected InMemoryDocument call() throws Exception {
		HttpGet httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        
		try {
			httpRequest = new HttpGet(downloadURL);
			
			CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(GlobalConfig.getInstance());
						
			String host  = httpRequest.getURI().getHost();
			// getPort() gives -1 when the URL names no port; HttpHost takes -1 as "use the scheme
			// default", e.g. 443 for https.
			int port     = httpRequest.getURI().getPort();
			String scheme= httpRequest.getURI().getScheme();
			HttpHost targetHost = new HttpHost(host, port, scheme);

			HttpClientContext localContext = HttpClientContext.create();
			
			httpResponse = httpClient.execute(targetHost, httpRequest, localContext);
			
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
 				RestOperationResponse errorResponse = new RestOperationResponse();
 				errorResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
 				HttpEntity  responseEntity= httpResponse.getEntity(); 
         	
 				Header contentType = responseEntity != null ? responseEntity.getContentType() : null;
            
 				errorResponse.setResponseContentType(contentType!=null? contentType.getValue() : null);
 				// The error body and headers are read before throwing so the caller sees what the
 				// server returned; an answer with no body has none.
 				errorResponse.setResponseBody(responseEntity != null ? EntityUtils.toString(responseEntity, "UTF-8") : null);
 				Header[] headers = httpResponse.getAllHeaders();
 				for (Header header : headers) {
 					errorResponse.addResponseHeader(header.getName(), header.getValue());
 				}
            	
 	            throw new KDPRestOperationException(KDPOperationStatus.DOCUMENT_DOWNLOAD_FAIL, "Document download failed: code ["+httpResponse.getStatusLine().getStatusCode()+"] "+httpResponse.getStatusLine().getReasonPhrase(), errorResponse);
			}
          
			HttpEntity  responseEntity= httpResponse.getEntity(); 
          
            // On a 200 answer an entity is taken as present, and without a Content-Type the
            // download stops, because that header alone picks the MIME type.
            Header contentType = responseEntity.getContentType();
            if (contentType == null) throw new RuntimeException("Error download response doeasnt contain Conten-Type");
            
            MimeType mime;
            
            // Matching is by prefix so parameters pass through, e.g. "application/xml;
            // charset=UTF-8" gives XML; any other type is refused.
            if (contentType.getValue().startsWith("text/xml") || contentType.getValue().startsWith("application/xml")) {
            	mime = MimeType.XML; 
            }else if (contentType.getValue().startsWith("application/pdf")) {
            	mime = MimeType.PDF;
            }else throw new RuntimeException("Error unsupported download content type: " + contentType.getValue());
            
            // The whole body is read into memory, and the document gets a null name.
            return new InMemoryDocument(EntityUtils.toByteArray(responseEntity), null, mime);
        
         } finally {
        	 if (httpRequest != null) httpRequest.releaseConnection();
             if (httpResponse!= null) {
            	 // consumeQuietly drains any unread body before close, so the connection can be
            	 // reused even when an exception left the entity unread.
            	 EntityUtils.consumeQuietly(httpResponse.getEntity());
            	 httpResponse.close();
             }
         }
	}

}
