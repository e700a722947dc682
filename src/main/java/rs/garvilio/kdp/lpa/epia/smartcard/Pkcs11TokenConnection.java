/*
 * Holds one PKCS#11 access point that is shown to the user: a display alias, the native library
 * path and the slot index. All three are assigned only in the constructor and read back through
 * getters.
 */
package rs.garvilio.kdp.lpa.epia.smartcard;

public class Pkcs11TokenConnection {
	
	//alias which is represented to user
	private String alias;
	private String pkcs11LibraryPath;
	private int slotIndex;
	
	
	
	public Pkcs11TokenConnection(String alias, String path,int slotIndex) {
		super();
		this.alias = alias;
		this.pkcs11LibraryPath = path;
		this.slotIndex = slotIndex;
	}
	public String getPkcs11LibraryPath() {
		return pkcs11LibraryPath;
	}

	public int getSloIndext() {
		return slotIndex;
	}

	public String getAlias() {
		return this.alias;
	}
	
	

	

}
