/*
 * Keeps the common check sequence but replaces the key-usage rule. It also overrides the hook so
 * that whether a JMBG is present must match whether a fixed foreigner policy OID is present. The
 * hook runs when checkCertificateName is invoked, which passes along whether a JMBG was found in
 * the subject name.
 */
package rs.garvilio.kdp.lpa.epia.smartcard.validation;

import eu.europa.esig.dss.DSSASN1Utils;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.util.List;
import java.util.Set;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;

public class PostaCertificateValidator extends CommonCertificateValidator {

	public PostaCertificateValidator(ValidationContextModel validationContext,
			OCSPSource ocspSource, CRLSource crlSource) {
		super(validationContext, ocspSource, crlSource);

	}

	@Override
	protected void checkKeyUsage(CertificateToken token) {
		// The condition reduces to requiring nonRepudiation, because the second alternative also
		// demands it. As a result, digitalSignature alone never passes, and a missing
		// digitalSignature never causes a failure.
		Set<KeyUsageBit> usageBits = token.getKeyUsageBits();
		// optional check of digitalSignature usage bit?
		if (!((usageBits.contains(KeyUsageBit.nonRepudiation)) 
				|| (usageBits.contains(KeyUsageBit.digitalSignature) && usageBits
						.contains(KeyUsageBit.nonRepudiation))))
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.keyusage.reason"));

	}

	@Override
	protected void additionalNoJMBGPolicyCheck(CertificateToken token,
			boolean hasJmbg) {
		// A certificate with a JMBG in its name must not carry this policy, and one without a JMBG
		// must carry it; either mismatch throws with its own reason text.
		final String foreignerPolicyOID = "1.3.6.1.4.1.15672.10.136.1.0";
		if (foreignerPolicyOID != null) {
			List<String> certificatePolicyIdentifiers = DSSASN1Utils
					.getPolicyIdentifiers(token);
			// Policy identifiers are read from the certificate once and then tested against the
			// single OID in whichever branch applies.
			if (hasJmbg) {
				// if jmbg is present and foreignerOID present, fail
				if (certificatePolicyIdentifiers.contains(foreignerPolicyOID))
					throw new QualifiedCertifivateValidationException(
							GlobalRBundle.getBundle().getString(
									"certificate.validation.result.notqualified"),
							GlobalRBundle.getBundle().getString(
									"certificate.validation.qualified.operation"),
							GlobalRBundle.getBundle().getString(
									"certificate.validation.nojmbgpolicypresent.reason"));
			} else {
				// if jmbg unpresent and no foreignerOID present, fail
				if (!certificatePolicyIdentifiers.contains(foreignerPolicyOID))
					throw new QualifiedCertifivateValidationException(
							GlobalRBundle.getBundle().getString(
									"certificate.validation.result.notqualified"),
							GlobalRBundle.getBundle().getString(
									"certificate.validation.qualified.operation"),
							GlobalRBundle.getBundle().getString(
									"certificate.validation.nojmbgpolicyabsent.reason"));
			}
		}
	}
}
