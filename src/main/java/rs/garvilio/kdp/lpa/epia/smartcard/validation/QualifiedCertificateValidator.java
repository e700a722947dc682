package rs.garvilio.kdp.lpa.epia.smartcard.validation;

import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;

/**
 * <p>Interface representing component for qualified certificate validation in EpiA application.</p>
 * <p>Implementations should decide how to validate qualified certificate and what kind of data will be used
 * in validation.</p>
 * 
 *
 */
public interface QualifiedCertificateValidator {
	
	/**
	 * Validates key contained in <code>key</code>
	 * @param key
	 */
	public void validateKey(ValidatedKeyEntry key);
}
