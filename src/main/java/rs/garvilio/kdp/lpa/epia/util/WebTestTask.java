/*
 * Runs a single GET against a test URL as a JavaFX background task, using a client that
 * WebClientUtil builds from the given config. It reports the status code, reason phrase, content
 * type, a body for small responses, and all headers in a RestOperationResponse. Unlike the
 * authentication task, it treats no status as a failure. Only exceptions from building or
 * executing the request reach the caller.
 */
package rs.garvilio.kdp.lpa.epia.util;

import javafx.concurrent.Task;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;

public class WebTestTask extends Task<RestOperationResponse> {
    
    // ===========================================================
    // Private members
    // ===========================================================

    // URL
    private String testURL;

    // Globalni podaci
    private GlobalConfig localInstance;
    
    // ===========================================================
    // Public constructors and methods
    // ===========================================================
    
    public WebTestTask(String testURL, GlobalConfig configInstance) {
        // The config is not checked here. A null config only fails at call time, when
        // WebClientUtil reads its SSL mode.
        if (testURL == null || testURL.isEmpty()) {
            throw new IllegalArgumentException("HTTP test task must have test URL");
        }
        this.testURL = testURL;
        this.localInstance = configInstance;
    }
    
    @Override
    protected RestOperationResponse call() throws Exception {
        HttpGet httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        
        try {
            // Kreiraj novi HTTP GET request preko Apache klijenta
            httpRequest = new HttpGet(testURL);

            CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(localInstance);
            
            // Uzmi polazne host, port i protokol za test request
            String host = httpRequest.getURI().getHost();
            int port = httpRequest.getURI().getPort();
            String scheme = httpRequest.getURI().getScheme();
            HttpHost targetHost = new HttpHost(host, port, scheme);
            
            // Definisi da ce se koristiti i kontekst
            HttpClientContext localContext = HttpClientContext.create();
            
            // Pokreni request
            httpResponse = httpClient.execute(targetHost, httpRequest, localContext);
            
            // Postavi set za vracanje rezultata
            RestOperationResponse testResponse = new RestOperationResponse();
            
            // Dohvati tip sadrzaja i status
            testResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
            testResponse.setResponseStatusReason(httpResponse.getStatusLine().getReasonPhrase());

            HttpEntity responseEntity = httpResponse.getEntity();

            // Odredi tip sadrzaja
            Header contentType = responseEntity != null ? responseEntity.getContentType() : null;
            testResponse.setResponseContentType(contentType != null ? contentType.getValue() : null);
            
            // Postavi body u json objekat (procitaj do 1kb podatka), ako ga odgovor ima
            if (responseEntity == null) {
                testResponse.setResponseBody(null);
            } else if (responseEntity.getContentLength() < 1024) {
                // UTF-8 is used only when the entity does not declare its own charset.
                testResponse.setResponseBody(EntityUtils.toString(responseEntity, "UTF-8"));
            } else {
                // For example, a declared length of 5000 yields the body text "Response too large
                // [5000]".
                testResponse.setResponseBody("Response too large [" + responseEntity.getContentLength() + "]");
            }
            
            // Postavi sve headere u json objekat
            Header[] headers = httpResponse.getAllHeaders();
            for (Header header : headers) {
                testResponse.addResponseHeader(header.getName(), header.getValue());
            }

            return testResponse;
        } finally {
            if (httpRequest != null) {
                // As in the authentication task, cleanup runs on both success and failure. The
                // request's connection is released, the response is drained quietly, and then it
                // is closed.
                httpRequest.releaseConnection();
            }
            
            if (httpResponse != null) {
                // Potrosi ceo http stream
                EntityUtils.consumeQuietly(httpResponse.getEntity());

                // zatvori http stream
                httpResponse.close();
            }
        }
    }
}
