package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.ToBeSigned;

/**
 * Request to sign raw data, read from JSON with the data in Base64.
 */
public class SimpleSignaruteRequest {

	private byte[] data;

	public ToBeSigned getToBeSigned() {
		return data != null ? new ToBeSigned(data) : null;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
