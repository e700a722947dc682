/*
 * Sends an authentication request to a given endpoint as a JavaFX background task. The request
 * carries basic-auth credentials, a signature value and its algorithm as headers, and the signing
 * certificate in PEM form as a multipart text part. The constructor checks the inputs and puts the
 * certificate into PEM form. call() gets a client built from the global config by WebClientUtil,
 * posts the request, and copies the status, content type, body and all headers into a
 * RestOperationResponse. Any status other than 200 is logged and thrown as a
 * KDPRestOperationException that carries that same response object.
 */
package rs.garvilio.kdp.lpa.epia.util;

import eu.europa.esig.dss.SignatureValue;

import java.io.StringWriter;
import java.net.URI;
import java.util.Base64;

import javafx.concurrent.Task;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.api.KDPRestOperationException;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;

public class TokenRequestTask extends Task<RestOperationResponse> {
    
    private static final Logger logger = LoggerFactory.getLogger(TokenRequestTask.class);
    
    // ===========================================================
    // Private members
    // ===========================================================
    
    // URI of the authentication endpoint
    private URI authURI;
    
    // The signature we need to use to authenticate
    private SignatureValue signature;
    
    // Signing certificate in PEM format (must be encapsulated using: "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----"
    private String certificate;
    
    // Username for basic authentication
    private String username;
    
    // Password for basic authentication
    private String password;
    
    // ===========================================================
    // Public constructors and methods
    // ===========================================================
    
    public TokenRequestTask(SignatureValue signature, String certificate, URI authURI, String username, String password) {
        // The certificate must be non-null and non-empty, but the other arguments are only checked
        // for null, so an empty username or password is accepted.
        if (signature == null || certificate == null || certificate.isEmpty() || authURI == null || username == null || password == null) {
            throw new IllegalArgumentException("Greska kod poziva servisa za autentifikaciju, nesto fali...");
        }
        
        this.signature = signature;
        
        this.authURI = authURI;
        this.username = username;
        this.password = password;
        
        // Certificate may already be in PEM format; otherwise wrap the Base64 body in PEM headers
        if (certificate.startsWith("-----BEGIN CERTIFICATE-----")) {
            this.certificate = certificate;
        } else {
            StringWriter sw = new StringWriter();
            sw.write("-----BEGIN CERTIFICATE-----\n");
            // Inserts a newline after every full run of 64 characters. For example, a
            // 150-character body becomes lines of 64, 64 and 22 characters. Because "." does not
            // match a newline, any line breaks already in the input restart the count.
            sw.write(certificate.replaceAll("(.{64})", "$1\n"));
            sw.write("\n-----END CERTIFICATE-----\n");
            this.certificate = sw.toString();
        }
    }
    
    @Override
    protected RestOperationResponse call() throws Exception {
        CloseableHttpClient httpClient = WebClientUtil.getCustomSettingsClient(GlobalConfig.getInstance());
        
        CloseableHttpResponse httpResponse = null;
        
        HttpPost httpPost = new HttpPost(authURI);

        // Add basic authentication headers
        String auth = username + ":" + password;
        // The bytes come from the platform default charset. For example, "user:pass" encodes to
        // "dXNlcjpwYXNz", giving the header "Basic dXNlcjpwYXNz".
        byte[] encodedBytes = Base64.getEncoder().encode(auth.getBytes());
        String authHeader = "Basic " + new String(encodedBytes);
        httpPost.addHeader("Authorization", authHeader);
        
        // Add signature headers
        httpPost.addHeader("signedUsername", DatatypeConverter.printBase64Binary(signature.getValue()));
        // Sends the algorithm's enum constant name, not a display string.
        httpPost.addHeader("challengeAlgo", signature.getAlgorithm().name());
        
        // Add the certificate part
        HttpEntity entity = MultipartEntityBuilder.create().addTextBody("cert", certificate).build();
        httpPost.setEntity(entity);

        try {
            httpResponse = httpClient.execute(httpPost);
            
            // The body is read before the status check, so a failure response still carries its
            // text. Reading consumes the entity stream; the later getEntity() call is used only
            // for the content type.
            String respBody = EntityUtils.toString(httpResponse.getEntity());
            
            RestOperationResponse authResponse = new RestOperationResponse();

            authResponse.setResponseCode(httpResponse.getStatusLine().getStatusCode());
            
            HttpEntity responseEntity = httpResponse.getEntity();
            
            // Odredi tip sadrzaja
            Header contentType = responseEntity.getContentType();
            // If the response has no Content-Type header, the content type is set to null.
            authResponse.setResponseContentType(contentType != null ? contentType.getValue() : null);
            
            // Postavi body i sve headere u objekat odgovora
            authResponse.setResponseBody(respBody);
            Header[] headers = httpResponse.getAllHeaders();
            for (Header header : headers) {
                authResponse.addResponseHeader(header.getName(), header.getValue());
            }
            
            // Vidi da li je uploud uspesan status 200
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                logger.error("Error uploading: status [" + httpResponse.getStatusLine().getStatusCode() + "] " + httpResponse.getStatusLine().getReasonPhrase() + " \n" + respBody);
                throw new KDPRestOperationException(KDPOperationStatus.DOCUMENT_UPLOAD_FAIL, "Document upload failed: code [" + httpResponse.getStatusLine().getStatusCode() + "] " + httpResponse.getStatusLine().getReasonPhrase(), authResponse);
            }
            
            return authResponse;
        } finally {
            if (httpPost != null) {
                // This block runs on both return and throw. It releases the request's connection,
                // drains whatever is left of the response stream without raising I/O errors, and
                // closes the response.
                httpPost.releaseConnection();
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
