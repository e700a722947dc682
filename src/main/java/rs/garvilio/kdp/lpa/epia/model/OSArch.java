package rs.garvilio.kdp.lpa.epia.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Processor architecture, derived from the os.arch system property and named by the arch
 * attribute of a PKCS#11 connection.
 */
@XmlType(name = "arch")
@XmlEnum
public enum OSArch {

	X86, X64, ARM64, NOT_RECOGNIZED;

	public static OSArch forOSArch(String osArch) {
		String arch = osArch == null ? "" : osArch.toLowerCase();
		if (arch.equals("x86") || arch.equals("i386") || arch.equals("i686")) {
			return X86;
		}
		if (arch.equals("amd64") || arch.equals("x86_64")) {
			return X64;
		}
		if (arch.equals("aarch64") || arch.equals("arm64")) {
			return ARM64;
		}
		return NOT_RECOGNIZED;
	}
}
