package rs.garvilio.kdp.lpa.epia.api;

import eu.europa.esig.dss.ToBeSigned;

/**
 * Authentication request read from JSON: the authentication server URL and the challenge to sign
 * (Base64).
 */
public class KDPAuthenticateRequest {

	private String authURL;
	private byte[] challenge;

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}

	public ToBeSigned getChallenge() {
		return challenge != null ? new ToBeSigned(challenge) : null;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}
}
