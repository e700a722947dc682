/*
 * Token access interfaces bound to XML by JAXB; the PKCS_11 constant is written and read as
 * PKCS11.
 */
package rs.garvilio.kdp.lpa.epia.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tokenAPI")
@XmlEnum
public enum TokenApi {

    @XmlEnumValue("MSCAPI")
    MSCAPI("MSCAPI"),
    @XmlEnumValue("PKCS11")
    PKCS_11("PKCS11");
    private final String value;

    TokenApi(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML value, so "PKCS11" returns PKCS_11 but "PKCS_11"
     * throws IllegalArgumentException.
     */
    public static TokenApi fromValue(String v) {
        for (TokenApi c: TokenApi.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
