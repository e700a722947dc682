package rs.garvilio.kdp.lpa.epia.smartcard;

/**
 * A card found in a reader, with its ATR as upper-case hex, the form the token database uses.
 */
public class DetectedCard {

	private final String terminalName;
	private final String atr;

	public DetectedCard(String terminalName, String atr) {
		this.terminalName = terminalName;
		this.atr = atr;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public String getAtr() {
		return atr;
	}

	@Override
	public String toString() {
		return terminalName + " [" + atr + "]";
	}
}
