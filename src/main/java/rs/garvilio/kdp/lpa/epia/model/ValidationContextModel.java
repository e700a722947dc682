/*
 * Holds the inputs for certificate validation: policy identifiers as strings, a pool of
 * certificate tokens and a map of extra named values. The no-arg constructor gives empty mutable
 * collections. The other constructor and the setters store the caller's references directly, so
 * later changes by the caller show through and a null is kept as given.
 */
package rs.garvilio.kdp.lpa.epia.model;

import eu.europa.esig.dss.x509.CertificateToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationContextModel {

    private List<String> certificatePolicies;
    private List<CertificateToken> validationPool;
    /**
     * Keys and value types are not restricted, so readers must cast the values themselves.
     */
    private Map<String, Object> extensionData;

    public ValidationContextModel() {
        certificatePolicies = new ArrayList<>();
        validationPool = new ArrayList<>();
        extensionData = new HashMap<>();
    }

    public ValidationContextModel(List<String> certificatePolicies, List<CertificateToken> validationPool, Map<String, Object> extensionData) {
        this.certificatePolicies = certificatePolicies;
        this.validationPool = validationPool;
        this.extensionData = extensionData;
    }

    public List<String> getCertificatePolicies() {
        return certificatePolicies;
    }

    public void setCertificatePolicies(List<String> certificatePolicies) {
        this.certificatePolicies = certificatePolicies;
    }

    public List<CertificateToken> getValidationPool() {
        return validationPool;
    }

    public void setValidationPool(List<CertificateToken> validationPool) {
        this.validationPool = validationPool;
    }

    public Map<String, Object> getExtensionData() {
        return extensionData;
    }

    public void setExtensionData(Map<String, Object> extensionData) {
        this.extensionData = extensionData;
    }
}
