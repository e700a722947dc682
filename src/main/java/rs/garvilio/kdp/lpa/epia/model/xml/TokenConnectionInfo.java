/*
 * Describes a platform on which a token can be reached, as a recursive "platform" element. It has
 * optional family and name attributes, any number of pkcs11 connection elements, and a
 * specific-platforms wrapper holding nested platform elements of the same type. A general platform
 * entry can thus carry its own connections and narrower variants beneath it, to any depth.
 */
package rs.garvilio.kdp.lpa.epia.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.kdp.lpa.epia.model.OSFamily;

@XmlRootElement(name = "platform")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"pkcs11ConnectionList", "specificPlatformList"})
public class TokenConnectionInfo {

    @XmlAttribute(required = false)
    private OSFamily family;

    @XmlAttribute(required = false)
    private String name;

    // Has no wrapper, so pkcs11 elements appear directly under platform; when none are present the
    // list stays null.
    @XmlElement(name = "pkcs11")
    private List<Pkcs11ConnectionInfo> pkcs11ConnectionList;

    // Nested entries reuse this class, so code walking the tree must handle null lists at each
    // level.
    @XmlElementWrapper(name = "specific-platforms")
    @XmlElement(name = "platform")
    private List<TokenConnectionInfo> specificPlatformList;

    /**
     * @return the family
     */
    public OSFamily getFamily() {
        return family;
    }

    /**
     * @param family the family to set
     */
    public void setFamily(OSFamily family) {
        this.family = family;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public List<Pkcs11ConnectionInfo> getPkcs11ConnectionList() {
        return pkcs11ConnectionList;
    }

    public void setPkcs11ConnectionList(List<Pkcs11ConnectionInfo> pkcs11ConnectionList) {
        this.pkcs11ConnectionList = pkcs11ConnectionList;
    }

    public List<TokenConnectionInfo> getSpecificPlatformList() {
        return specificPlatformList;
    }

    public void setSpecificPlatformList(List<TokenConnectionInfo> specificPlatformList) {
        this.specificPlatformList = specificPlatformList;
    }
}
