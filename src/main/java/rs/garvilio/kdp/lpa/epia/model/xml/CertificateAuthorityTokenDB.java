/*
 * Root "CADatabase" document: a version number followed by the certificate-authorities wrapper,
 * which holds one CertificateAuthorityToken per certificate-authority element, in that order.
 */
package rs.garvilio.kdp.lpa.epia.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "CADatabase")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"version", "certificateAuthorities"})
public class CertificateAuthorityTokenDB {

    // A Double, so a missing element leaves null rather than zero.
    @XmlElement(name = "version", required = true)
    private Double version;

    // The required flags mark these elements mandatory in a generated schema. Unmarshalling
    // without a schema does not enforce them, so the list can still be null.
    @XmlElementWrapper(name = "certificate-authorities", required = true)
    @XmlElement(name = "certificate-authority", required = true)
    private List<CertificateAuthorityToken> certificateAuthorities;

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public List<CertificateAuthorityToken> getCertificateAuthorities() {
        return certificateAuthorities;
    }

    public void setCertificateAuthorities(List<CertificateAuthorityToken> certificateAuthorities) {
        this.certificateAuthorities = certificateAuthorities;
    }

}
