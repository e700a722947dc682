/*
 * Builds a new Apache HttpClient from the application's GlobalConfig on every call, for use by
 * both request tasks. It sets fixed timeouts and enables redirects. It then picks the SSL socket
 * factory according to test SSL mode. When a proxy host is configured, it adds the proxy and, if
 * asked, credentials scoped to that proxy.
 */
package rs.garvilio.kdp.lpa.epia.util;

import eu.europa.esig.dss.client.http.Protocol;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

import rs.garvilio.kdp.lpa.epia.GlobalConfig;

public class WebClientUtil {
    
    /**
     * Vraca Apache HTTP klijent konfigurisan globalnim parametrima aplikacije
     */
    public static CloseableHttpClient getCustomSettingsClient(GlobalConfig config){
        HttpClientBuilder httpClientBuilder = HttpClients.custom();

        // Podesi timeout-e veze
        RequestConfig customReq = RequestConfig.custom()
                .setConnectTimeout(6000)
                .setSocketTimeout(6000)
                .setRedirectsEnabled(true)
                .build();
        // Both timeouts are in milliseconds, so 6000 means six seconds to connect and six seconds
        // of allowed read inactivity.
        httpClientBuilder.setDefaultRequestConfig(customReq);
        
        // Setup SSL... 
        if (config.isTestSSLMode()) {
            // U test SSL rezimu ne proveravaju se sertifikati ni ime hosta
            try {
                // The trust strategy returns true for any chain, and the host name verifier
                // accepts any name. As a result, this mode accepts any server certificate for any
                // host.
                httpClientBuilder.setSSLSocketFactory(
                    new SSLConnectionSocketFactory(
                        SSLContexts.custom()
                        .loadTrustMaterial(null, new TrustStrategy() {
                            @Override
                            public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                return true;
                            }
                        })
                        .build(),
                        SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)
                    );
            } catch (KeyManagementException e) {
                // If building the SSL context fails, the exception is only printed. The builder
                // keeps its default socket factory and the client is still built.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        } else {
            // Uses the library's default factory, which relies on the JVM's default trust material
            // and host name checks.
            httpClientBuilder.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory());
        }
        
        // Ako su zadata podesavanja proxy-ja, prosledi ih klijentu
        if (StringUtils.isNotEmpty(config.getProxyHost())) {
            String proxyHost = config.getProxyHost();
            Integer port = config.getProxyPort();
            // A missing port becomes 0. That value is passed unchanged to both the credential
            // scope and the proxy host.
            int proxyPort = port != null ? port.intValue() : 0;
            String proxyUser = config.getProxyUsername();
            String proxyPass = config.getProxyPassword();
            boolean useHTTPS = config.isProxyUseHttps();
            // The credentials apply only to the proxy's host and port pair, not to the target
            // servers.
            if (config.isProxyAuthenticate()) {
                // Generisi poverljivce za pristup proxy serveru
                AuthScope proxyAuth = new AuthScope(proxyHost, proxyPort);
                UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyUser, proxyPass);
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(proxyAuth, proxyCredentials);

                httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
            // Podesi proxy da koristi HTTPS ili HTTP u zavisnosti od izbora
            HttpHost proxy = new HttpHost(proxyHost, proxyPort, useHTTPS ? Protocol.HTTPS.getName() : Protocol.HTTP.getName());
            httpClientBuilder = httpClientBuilder.setProxy(proxy);
        }

        // Kreiraj novi klijent
        return httpClientBuilder.build();
    }
}
