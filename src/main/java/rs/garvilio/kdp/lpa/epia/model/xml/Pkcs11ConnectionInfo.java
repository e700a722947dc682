package rs.garvilio.kdp.lpa.epia.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.kdp.lpa.epia.model.OSArch;

/**
 * Has no root element annotation, so it appears only nested, as pkcs11 elements inside other
 * types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pkcs11", propOrder = {"alias", "libPath", "slot"})
public class Pkcs11ConnectionInfo {

    // Optional attribute; null when absent.
    @XmlAttribute(required = false)
    private OSArch arch;

    // UserSettings.addTokenConnection uses this as the key that decides between replacing and
    // appending.
    @XmlElement
    private String alias;

    @XmlElement(name = "lib", required = true, nillable = false)
    private String libPath;

    // Primitive, so a missing slot element reads as 0.
    @XmlElement(name = "slot", required = true, nillable = false)
    private int slot;

    /**
     * @return the arch
     */
    public OSArch getArch() {
        return arch;
    }

    /**
     * @param arch the arch to set
     */
    public void setArch(OSArch arch) {
        this.arch = arch;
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

    /**
     * @return the libPath
     */
    public String getLibPath() {
        return libPath;
    }

    /**
     * @param libPath the libPath to set
     */
    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    /**
     * @return the slot
     */
    public int getSlot() {
        return slot;
    }

    /**
     * @param slot the slot to set
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }

    // Omits alias and arch.
    @Override
    public String toString() {
        return "path: " + libPath + " slot: " + slot;
    }
}
