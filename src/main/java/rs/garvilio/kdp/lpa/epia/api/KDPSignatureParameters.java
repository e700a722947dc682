/*
 * Plain holder for four signature settings as free-form strings; nothing checks them, so any value
 * or null is accepted.
 */
package rs.garvilio.kdp.lpa.epia.api;

public class KDPSignatureParameters {

	private String signatureFormat;
	private String packaging;
	private String level;
	private String digestAlgo;
	
	public String getSignatureFormat() {
		return signatureFormat;
	}
	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}
	public String getPackaging() {
		return packaging;
	}
	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getDigestAlgo() {
		return digestAlgo;
	}
	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}
	
	
	/**
	 * Builds a tab-indented block framed by dashed lines; StringBuilder.append writes unset fields
	 * as the text null, and the leading newline lets the block follow other text, as the request's
	 * toString does.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("\n--- Signature Parameters ---\n");
		sb.append("\tFomrat: \t").append(signatureFormat);
		sb.append("\n\tPackaging: \t").append(packaging);
		sb.append("\n\tLevel: \t").append(level);
		sb.append("\n\tDig.A.: \t").append(digestAlgo);
		sb.append("\n------------------------");
		return sb.toString();
	}
}
