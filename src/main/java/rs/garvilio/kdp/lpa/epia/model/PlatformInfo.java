package rs.garvilio.kdp.lpa.epia.model;

/**
 * A snapshot of the host taken when it is built, which is not refreshed afterwards. Each raw
 * property is stored alongside its derived enum.
 */
public class PlatformInfo {

	private String archName;
	
	private OSArch osArch;
	
	private String osName;
	
	private String osVersion;
	
	private OSFamily osFamily;
	
	/**
	 * Values come from the JVM system properties os.name, os.arch and os.version, read once at
	 * this call.
	 */
	public static PlatformInfo generatePlatformInfo() {
		final PlatformInfo pi = new PlatformInfo();
		
		final String os = System.getProperty("os.name");
		pi.setOsName(os);
		// The raw name is kept next to the derived family, so toString can show both, and a
		// maintainer can see what the family was derived from.
		pi.setOsFamily(OSFamily.forOSName(os));

		final String arch = System.getProperty("os.arch");
		pi.setArchName(arch);
		// Same pairing as for the OS: the raw arch string alongside the derived OSArch.
		pi.setOsArch(OSArch.forOSArch(arch));

		pi.setOsVersion(System.getProperty("os.version"));
		
		return pi;
	}
	

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Detected Platform: ");
		sb.append("{ [OS Name: '").append(osName);
		sb.append("'] [OS Family: '").append(osFamily);
		sb.append("'] [OS Arch Name: '").append(archName);
		sb.append("'] [OS Arch: '").append(osArch);
		sb.append("'] [OS Version: '").append(osVersion).append("'] }");
		return sb.toString();
	}

	public String getArchName() {
		return archName;
	}

	/**
	 * @param archName the archName to set
	 */
	public void setArchName(final String archName) {
		this.archName = archName;
	}

	/**
	 * @return the osArch
	 */
	public OSArch getOsArch() {
		return osArch;
	}

	/**
	 * @param osArch the osArch to set
	 */
	public void setOsArch(final OSArch osArch) {
		this.osArch = osArch;
	}

	/**
	 * @return the osName
	 */
	public String getOsName() {
		return osName;
	}

	/**
	 * @param osName the osName to set
	 */
	public void setOsName(final String osName) {
		this.osName = osName;
	}

	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * @param osVersion the osVersion to set
	 */
	public void setOsVersion(final String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * @return the osFamily
	 */
	public OSFamily getOsFamily() {
		return osFamily;
	}

	/**
	 * @param osFamily the osFamily to set
	 */
	public void setOsFamily(final OSFamily osFamily) {
		this.osFamily = osFamily;
	}
}
