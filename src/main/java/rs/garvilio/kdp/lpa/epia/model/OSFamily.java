package rs.garvilio.kdp.lpa.epia.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Operating system family, derived from the os.name system property and named by the token
 * database's platform entries.
 */
@XmlType(name = "family")
@XmlEnum
public enum OSFamily {

	WINDOWS, LINUX, MAC, NOT_RECOGNIZED;

	public static OSFamily forOSName(String osName) {
		String name = osName == null ? "" : osName.toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		}
		if (name.startsWith("linux")) {
			return LINUX;
		}
		if (name.startsWith("mac")) {
			return MAC;
		}
		return NOT_RECOGNIZED;
	}
}
