/*
 * Binds one "trusted-entity" element: the authority id as entity-id, the certificates of its trust
 * chain as text inside trust-chain, and policy identifiers as oid elements inside
 * policy-identifiers. Element order follows propOrder. ValidationDatastore holds these entries in
 * its trusted-entities list.
 */
package rs.garvilio.kdp.lpa.epia.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;

@XmlRootElement(name = "trusted-entity")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"id", "x509CertificateList", "policyList"})
public class TrustEntity {

    @XmlElement(name = "entity-id")
    private SerbianCertificationAuthority id;

    // Certificates are kept as strings exactly as they appear in the XML; turning them into
    // certificate objects is left to the caller.
    @XmlElementWrapper(name = "trust-chain")
    @XmlElement(name = "X509Certificate")
    private List<String> x509CertificateList;

    // An absent wrapper leaves the list null instead of empty.
    @XmlElementWrapper(name = "policy-identifiers")
    @XmlElement(name = "oid")
    private List<String> policyList;

    public SerbianCertificationAuthority getId() {
        return id;
    }

    public void setId(SerbianCertificationAuthority id) {
        this.id = id;
    }

    public List<String> getX509CertificateList() {
        return x509CertificateList;
    }

    public void setX509CertificateList(List<String> x509CertificateList) {
        this.x509CertificateList = x509CertificateList;
    }

    /**
     * @return the policyList
     */
    public List<String> getPolicyList() {
        return policyList;
    }

    /**
     * @param policyList the policyList to set
     */
    public void setPolicyList(List<String> policyList) {
        this.policyList = policyList;
    }
}
