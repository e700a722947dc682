/*
 * Describes one certification authority for XML binding: its id, an alias, a list of known ATR
 * strings and the platforms on which its token can be reached. propOrder fixes the element order
 * on output. The id is written as CA_ID, and the two lists sit inside the known-atrs and platforms
 * wrapper elements.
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

@XmlRootElement(name = "certificate-authority")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificate-authority", propOrder = {"id", "alias", "knownATRs", "tokenPlatforms"})
public class CertificateAuthorityToken {

    @XmlElement(name = "CA_ID")
    private SerbianCertificationAuthority id;

    // Has no annotation, but field access still maps it to an "alias" element.
    private String alias;

    @XmlElementWrapper(name = "known-atrs")
    @XmlElement(name = "atr")
    private List<String> knownATRs;

    @XmlElementWrapper(name = "platforms")
    @XmlElement(name = "platform")
    List<TokenConnectionInfo> tokenPlatforms;

    public SerbianCertificationAuthority getId() {
        return id;
    }

    public void setId(SerbianCertificationAuthority id) {
        this.id = id;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<String> getKnownATRs() {
        return knownATRs;
    }

    public void setKnownATRs(List<String> knownATRs) {
        this.knownATRs = knownATRs;
    }

    public List<TokenConnectionInfo> getTokenPlatforms() {
        return tokenPlatforms;
    }

    public void setTokenPlatforms(List<TokenConnectionInfo> tokenPlatforms) {
        this.tokenPlatforms = tokenPlatforms;
    }

}
