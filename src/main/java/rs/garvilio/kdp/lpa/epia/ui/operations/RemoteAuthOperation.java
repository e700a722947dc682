/*
 * Signs authentication data with the key the user chose and asks an authentication server for a
 * token. RunOperation reads authenticationRequest, selectedKey and signatureToken from
 * wizzardSettings. Inside runFXandWait it builds the server URI, filling in missing username,
 * password and grant_type query values. It then signs either the request's challenge or the
 * username bytes and starts a TokenRequestTask on its own thread. When the task ends, the handler
 * passes a KDPAuthenticateResponse or a KDPException to signalEnd. After that, RunOperation
 * rethrows the exception or stores the response under authResponse. getGuiPane must run first,
 * because it is what sets guiController.
 */
package rs.garvilio.kdp.lpa.epia.ui.operations;

import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;
import rs.garvilio.kdp.lpa.epia.api.KDPAuthenticateRequest;
import rs.garvilio.kdp.lpa.epia.api.KDPAuthenticateResponse;
import rs.garvilio.kdp.lpa.epia.api.KDPException;
import rs.garvilio.kdp.lpa.epia.api.RestOperationResponse;
import rs.garvilio.kdp.lpa.epia.legacy.KDPOperationStatus;
import rs.garvilio.kdp.lpa.epia.ui.wizard.WizardOperation;
import rs.garvilio.kdp.lpa.epia.util.TokenRequestTask;

public class RemoteAuthOperation extends WizardOperation<Void> {
    private static final Logger logger = LoggerFactory.getLogger(RemoteAuthOperation.class);
 
    /**
     * Set only in getGuiPane; null until the pane has been loaded.
     */
    FileSavePaneController guiController;
    
    public RemoteAuthOperation() {
        setTitle("Remote Authentication Request" +" x");
    }

    /**
     * Signs the authentication data with the selected key and requests a token
     * from the authentication server.
     *
     * @return Operation outcome
     */
    @Override
    public OperationOutcome RunOperation() throws Exception {

        
        // May be null. The target URL and the signed payload then fall back to the global auth
        // server URL and the username.
        KDPAuthenticateRequest authReq=(KDPAuthenticateRequest)wizzardSettings.get("authenticationRequest");
        runFXandWait(() -> {
                //Pozivamo Server
                guiController.getUploadProgressBar().setVisible(true);
                guiController.getContinueButton().setVisible(false);
                guiController.setStatusText("Potpisujem autentifikacione podatke...");
                CertificateToken certificate=null;
                String username=null;
                String password=null;
                URI newUri=null;
                SignatureValue signedUsername=null;
                try {
                    /*****Pripremam parametre zahteva za server, jos ne salje se zahtev*****/
                    String target;
                    
                    if(authReq==null)
                        target=GlobalConfig.getInstance().getAuthServerURL();
                    else
                        target=authReq.getAuthURL();
                    
                    Map<String, String> query_pairs;
                    URL authURL;
                    /*PROVERAVA USERNAME, PASSWORD I GRANT TYPE*/
                    try {
                        // Query pairs go into a LinkedHashMap so the rebuilt query keeps their
                        // original order. Defaults that have to be added go at the end.
                        authURL = new URL(target);
                        query_pairs = new LinkedHashMap<String, String>();
                        String query = authURL.getQuery();
                        String[] pairs = query.split("&");
                        for (String pair : pairs) {
                                int idx = pair.indexOf("=");
                                // Each pair is split at its first '=' and both sides are
                                // URL-decoded. A repeated key keeps only its last value.
                                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                        }
                        
                    }catch(Exception ex){
                        // Any failure here is rethrown and then caught by the outer handler below,
                        // including a URL with no query.
                        throw new RuntimeException("Greska kod parsiranja URLa servera za autentifikaciju",ex);
                    }

                    username=query_pairs.get("username");
                    password=query_pairs.get("password");
                    String grantType=query_pairs.get("grant_type");
                    if (username==null||username.isEmpty()){
                        username="user";
                        query_pairs.put("username", username);
                    }
                    if (password==null||password.isEmpty()){
                        password="password";
                        query_pairs.put("password", password);
                    }
                    if (grantType==null||grantType.isEmpty()){
                        grantType="password";
                        query_pairs.put("grant_type", grantType);
                    }
                    
                    // Example: a query of username=a&x=1 becomes
                    // username=a&x=1&password=...&grant_type=password. The map always holds at
                    // least the three keys filled in above, so removing the trailing '&' never
                    // works on an empty string.
                    String parameters="";
                    for (Map.Entry<String, String> entry : query_pairs.entrySet()) {
                       parameters+=entry.getKey()+"="+entry.getValue()+"&";
                    }
                    parameters=parameters.substring(0, parameters.length()-1);
                    URI oldUri = new URI(target);
                    // Only the query is replaced; scheme, authority, path and fragment come from
                    // the original target.
                    newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(),parameters, oldUri.getFragment());
                }catch(Throwable th){
                    // Any failure while preparing the request ends the operation with a
                    // KDPException, and signing is never attempted.
                    logger.error("Error while uploading signed document.",th);

                    Exception newE=new KDPException(KDPOperationStatus.DOCUMENT_UPLOAD_EXCEPTION,
                                                "Greska kod poziva autentifikacioniog servisa: "+ExceptionUtils.getRootCauseMessage(th),th);
                    signalEnd(newE);
                    return;
                }
                
                /* ****Potpisivanje naloga ****/
                try{
                    // The key and token are placed in the settings by earlier wizard steps. Each
                    // one missing raises an exception, which the catch below turns into a
                    // KDPException.
                    DSSPrivateKeyEntry selectedPrivateKey=(DSSPrivateKeyEntry)wizzardSettings.get("selectedKey");//Dobavlja sertifikat za potpisivanje od korisnika
                    if(selectedPrivateKey==null)
                        throw new RuntimeException("Odabrani sertifikat je prazan.");

                    certificate=selectedPrivateKey.getCertificate();
                    logger.debug("Za autentifikaciju je odabran sertifikat: "+certificate.getSubjectShortName());

                    SignatureTokenConnection token=(SignatureTokenConnection)wizzardSettings.get("signatureToken");
                    if (token==null)
                           throw  new RuntimeException("Greska, token ne postoji...");
                    
                    //Potpisujemo 
                    ToBeSigned toSign;
                    if(authReq==null)
                        toSign=new ToBeSigned(username.getBytes());    
                    else
                        toSign=authReq.getChallenge();
                    
                    // The digest algorithm comes from the signing certificate.
                    signedUsername= token.sign(toSign, certificate.getDigestAlgorithm(),selectedPrivateKey);

                }catch(Exception ex){
                    logger.error("Greska kod potpisivanja autentifikacionih podataka.", ex);

                    Exception newE=new KDPException(KDPOperationStatus.DOCUMENT_UPLOAD_EXCEPTION,
                                                "Greska kod potpisivanja autentifikacionih podataka: "+ExceptionUtils.getRootCauseMessage(ex),ex);
                    signalEnd(newE);
                    return;
                }
                
                String encodedCert=certificate.getBase64Encoded();
                // The task receives the signature, the Base64 certificate, the rebuilt URI and
                // client credentials.
                TokenRequestTask authTask = new TokenRequestTask(signedUsername,encodedCert,newUri,"CLIENT_ID_PLACEHOLDER","CLIENT_SECRET_PLACEHOLDER");
                // The token request runs on its own thread. Its result is read on the FX thread
                // once it has succeeded or failed, so the window stays live meanwhile.
                new Thread(authTask).start();
                // Copies into effectively final locals, because certificate and signedUsername are
                // reassigned and so cannot be captured by the lambda.
                CertificateToken signingCertificate=certificate;
                SignatureValue signature=signedUsername;
                EventHandler<WorkerStateEvent> authEnded = event -> {
                    RestOperationResponse authServerResponse;
                    try{
                        // On success this returns the response. After a failure, get throws an
                        // ExecutionException that wraps the task's exception, and the catch below
                        // handles it.
                        authServerResponse=authTask.get();
                        if (authTask.getException() != null){
                            if(!(authTask.getException() instanceof  KDPException)){ 
                                throw authTask.getException();
                            }else{
                                signalEnd(authTask.getException());
                                return;
                            }
                        } 
                    
                        KDPAuthenticateResponse  wizardResponse = new KDPAuthenticateResponse(null,signingCertificate,null, signature);
                        wizardResponse.setAuthServerResponse(authServerResponse);
                        signalEnd(wizardResponse);
                    
                    } catch (Throwable e) { 
                        logger.error("Error while uploading signed document.", e);

                        Throwable toThrow=e;
                        // A KDPException from the task is passed on unchanged. Any other cause is
                        // wrapped in a new KDPException.
                        if(e instanceof ExecutionException){
                            toThrow=e.getCause();
                            if( toThrow instanceof KDPException){
                                signalEnd(toThrow);
                                return;
                            }
                        }
                        Exception newE=new KDPException(KDPOperationStatus.DOCUMENT_UPLOAD_EXCEPTION,
                                                    "Greska kod poziva autentifikacioniog servisa: "+ExceptionUtils.getRootCauseMessage(toThrow),toThrow);
                        signalEnd(newE);

                    } finally{
                        // Runs on every path, so the bar shows complete whether the request
                        // succeeded or failed.
                        guiController.getUploadProgressBar().setProgress(1);
                    }
                };
                // One handler serves both outcomes and tells them apart through get.
                authTask.setOnSucceeded(authEnded);
                authTask.setOnFailed(authEnded);
        });
       
        // operationResult holds whatever was passed to signalEnd during the step.
        if (operationResult instanceof Exception)
            throw (Exception) operationResult;
        else if(operationResult instanceof KDPAuthenticateResponse){
            wizzardSettings.put("authResponse", operationResult);
            // Both branches continue the wizard; only a KDPAuthenticateResponse is stored for
            // later steps.
            return OperationOutcome.NEXT;
        }
        return OperationOutcome.NEXT;
    }




    
    @Override
    public Pane getGuiPane() {
        // The pane and controller are loaded once and reused on later calls.
        if (guiPane == null) {
            FXMLLoader loader = new FXMLLoader();
            try {
                setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/wizard/FileSavePane.fxml")));
                guiController = loader.getController();
                // Continue ends the operation with NEXT.
                guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return guiPane;
    }
}
