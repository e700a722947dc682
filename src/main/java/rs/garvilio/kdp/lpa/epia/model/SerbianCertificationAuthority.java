/*
 * Certification authority identifiers bound to XML by JAXB, where each constant's XML name equals
 * its stored value.
 */
package rs.garvilio.kdp.lpa.epia.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CA_ID")
@XmlEnum
public enum SerbianCertificationAuthority {

    @XmlEnumValue("POSTA")
    POSTA("POSTA"),
    @XmlEnumValue("MUP")
    MUP("MUP"),
    @XmlEnumValue("PKS")
    PKS("PKS"),
    @XmlEnumValue("HALCOM")
    HALCOM("HALCOM"),
    @XmlEnumValue("ESS")
	ESS("ESS");

	private final String value;

    SerbianCertificationAuthority(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive search over the constants; "MUP" returns MUP, while "mup" or null
     * finds no match and throws IllegalArgumentException with the given value as its message.
     */
    public static SerbianCertificationAuthority fromValue(String v) {
        for (SerbianCertificationAuthority c: SerbianCertificationAuthority.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
