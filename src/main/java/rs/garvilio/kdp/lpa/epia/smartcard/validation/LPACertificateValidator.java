package rs.garvilio.kdp.lpa.epia.smartcard.validation;

import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.util.Collection;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;

/**
 * <p>
 * Implementation of QualifiedCertificateValidator that checks the trust chain
 * against a collection of validation contexts.
 * </p>
 */
public class LPACertificateValidator extends CommonCertificateValidator {

	Collection<ValidationContextModel> validationContextList;

	
	public LPACertificateValidator(
			Collection<ValidationContextModel> validationCollection, OCSPSource ocspSource, CRLSource crlSource) {
		// The superclass gets a new empty ValidationContextModel only to pass its non-null check;
		// trust comes from validationContextList instead.
		super(new ValidationContextModel(), ocspSource,crlSource);
		this.validationContextList = validationCollection;
	}

	/**
	 * Checks if issuer of <code>token</code> would appear in any of the validation contexts
	 * 
	 * @param token
	 * @throws QualifiedCertifivateValidationException
	 *             in case issuer was not found
	 */
	@Override
	protected void checkTrustChain(CertificateToken token) {
		// Trusted if any pool token in any context directly signed the certificate; an empty
		// collection rejects everything.
		for(ValidationContextModel nextValidationContext : validationContextList){
			for (CertificateToken trustedToken : nextValidationContext
					.getValidationPool()) {
				if (token.isSignedBy(trustedToken))
					return;
			}
		}
		
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString(
						"certificate.validation.result.untrusted"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.untrusted.operation"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.untrusted.reason"));
	}

	@Override
	protected void checkPolicyOID(CertificateToken token)
			 {
		// Calling this throws instead of checking policies.
		throw new UnsupportedOperationException(
				"Policy OID check unsupported.");

	}

}
