/*
 * Checks the certificate behind a ValidatedKeyEntry's private key against a fixed series of rules
 * and writes the outcome back onto that entry. validateKey runs the self-signed, validity-date,
 * trust, key-usage and QC-statement checks, then the revocation check. Each check signals failure
 * by throwing QualifiedCertifivateValidationException, which carries localized result, operation
 * and reason texts that validateKey copies onto the entry. The shared ValidationContextModel
 * supplies the trusted certificate pool and the required policies, while the OCSP and CRL sources
 * are consulted only during revocation. The checks are protected so subclasses can override them,
 * and the name and policy checks plus the additionalNoJMBGPolicyCheck hook are available to
 * subclasses.
 */
package rs.garvilio.kdp.lpa.epia.smartcard.validation;

import eu.europa.esig.dss.DSSASN1Utils;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.crl.CRLToken;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;
import eu.europa.esig.dss.x509.ocsp.OCSPToken;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;

/**
 * <p>
 * Default implementation of QualifiedCertificateValidator.
 * </p>
 * <p>
 * This implementation serves as basis for other certificate validator
 * implementations.
 * </p>
 */
public class CommonCertificateValidator implements
		QualifiedCertificateValidator {



	private static final Logger logger = LoggerFactory
			.getLogger(CommonCertificateValidator.class);

	/**
	 * Supplies the trusted certificate pool for checkTrustChain and the required policy list for
	 * checkPolicyOID; it is never null after construction.
	 */
	private ValidationContextModel validationContext;

	private OCSPSource ocspSource;

	private CRLSource crlSource;

	/**
	 * Only the context is mandatory. Either revocation source may be null, and a missing source is
	 * noticed only when checkRevocation runs.
	 */
	public CommonCertificateValidator(ValidationContextModel validationContext, OCSPSource ocspSource,CRLSource crlSource) {
		super();
		if (validationContext == null)
			throw new RuntimeException(
					"Error creating token validator, validation context must not be null");
		this.validationContext = validationContext;
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
	}

	@Override
	public void validateKey(ValidatedKeyEntry keyEntry) {
		// Checks run in this order and the first failure stops the rest, so the entry records a
		// single reason. Revocation comes last, so OCSP or CRL lookups happen only for
		// certificates that passed every local check.
		try {
			CertificateToken token = keyEntry.getPrivateKey().getCertificate();
			checkIfSelfSigned(token);
			checkValidityRange(token);
			checkTrustChain(token);
			checkKeyUsage(token);
			checkQCStatements(token);
			
			checkRevocation(token);
		} catch (QualifiedCertifivateValidationException ex) {
			// setup key to contain all validation failures and return
			keyEntry.setValid(false);
			keyEntry.setInvalidResult(ex.getResult());
			keyEntry.setInvalidCondition(ex.getOperation());
			keyEntry.setInvalidReason(ex.getReason());
			return;
		} catch (Exception e) {
			  
			// Any other exception is logged and reported with generic exception texts, using the
			// exception message as the reason.
			logger.error("Error during validation of certificate "+keyEntry.getPrivateKey().toString(),e);
			
			keyEntry.setValid(false);
			keyEntry.setInvalidResult(GlobalRBundle.getBundle().getString(
					"certificate.validation.result.exception"));
			keyEntry.setInvalidCondition(GlobalRBundle.getBundle().getString(
					"certificate.validation.exception"));
			keyEntry.setInvalidReason(e.getMessage());
			return;
		}
		keyEntry.setValid(true);
	}

	/**
	 * Uses the current clock time on each call, so the result depends on when validation runs.
	 */
	protected void checkValidityRange(CertificateToken token) {
		if (!token.isValidOn(new Date()))
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.invalid"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.timerange.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.timerange.reason"));
	}

	protected void checkIfSelfSigned(CertificateToken token) {
		if (token.isSelfSigned())
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.selfsigned"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.selfsigned.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.selfsigned.reason"));

	}

	/**
	 * Passes as soon as one certificate in the context's pool verifies as the token's signer. With
	 * an empty pool, every token fails with the untrusted texts.
	 */
	protected void checkTrustChain(CertificateToken token) {
		for (CertificateToken trustedToken : validationContext
				.getValidationPool()) {
			if (token.isSignedBy(trustedToken))
				return;
		}
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString(
						"certificate.validation.result.untrusted"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.untrusted.operation"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.untrusted.reason"));
	}

	protected void checkKeyUsage(CertificateToken token) {
		Set<KeyUsageBit> usageBits = token.getKeyUsageBits();
		// Requires the nonRepudiation key-usage bit; other bits, such as digitalSignature, do not
		// satisfy it.
		if (!usageBits.contains(KeyUsageBit.nonRepudiation))
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.keyusage.reason"));

	}

	/**
	 * Passes when the certificate lists at least one of the context's required policy OIDs. If the
	 * required list is empty, the loop never matches and the check fails.
	 */
	protected void checkPolicyOID(CertificateToken token) {
		List<String> certificatePolicyIdentifiers = DSSASN1Utils
				.getPolicyIdentifiers(token);
		List<String> requeiredPolicies = validationContext
				.getCertificatePolicies();
		for (String nextPolicy : requeiredPolicies) {
			if (certificatePolicyIdentifiers.contains(nextPolicy))
				return;
		}
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString(
						"certificate.validation.result.notqualified"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.qualified.operation"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.policy.reason"));

	}

	/**
	 * Both QC statement identifiers must appear among the certificate's statements; having only
	 * one of them still fails.
	 */
	protected void checkQCStatements(CertificateToken token) {
		List<String> qcsList = DSSASN1Utils.getQCStatementsIdList(token);
		if (qcsList.contains("0.4.0.1862.1.1")
				&& qcsList.contains("0.4.0.1862.1.4"))
			return;
		throw new QualifiedCertifivateValidationException(
				GlobalRBundle.getBundle().getString(
						"certificate.validation.result.notqualified"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.qualified.operation"),
				GlobalRBundle.getBundle().getString(
						"certificate.validation.qcstatement.reason"));
	}

	/**
	 * Chooses between two name rules. A subject with a valid JMBG skips the extension check, while
	 * one without a JMBG must carry all three extensions. In both cases the hook then receives the
	 * result.
	 */
	protected void checkCertificateName(CertificateToken token) {
		boolean hasJMBG = hasValidJMBG(token);
		if (!hasJMBG)
			checkForeignerExtensionObjects(token);
		additionalNoJMBGPolicyCheck(token, hasJMBG);

	}

	protected void checkForeignerExtensionObjects(CertificateToken token) {

		byte brojPasosa[] = token.getCertificate().getExtensionValue(
				"1.3.6.1.0.1");
		byte imeDrzave[] = token.getCertificate().getExtensionValue(
				"1.3.6.1.0.2");
		byte datumIsteka[] = token.getCertificate().getExtensionValue(
				"1.3.6.1.0.3");
		// All three extension values must be present; their contents are not inspected here.
		if (brojPasosa == null || imeDrzave == null || datumIsteka == null)
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.jmbgextensionsabsent.reason"));
	}

	/**
	 * Empty hook for subclasses. hasJmbg tells whether hasValidJMBG found and accepted a JMBG in
	 * the subject name.
	 */
	protected void additionalNoJMBGPolicyCheck(CertificateToken token,
			boolean hasJmbg) {

	}

	/**
	 * Returns false only when the third name part has no '-'. A subject with fewer than three
	 * parts, or a malformed value after the dash, throws instead of returning false.
	 */
	protected boolean hasValidJMBG(CertificateToken certificate) {
		String cnName = certificate.getSubjectShortName();
		// Splits the short subject name on single spaces. For "A B X-0101990710008", the third
		// part is "X-0101990710008".
		String nameParts[] = cnName.split(" ");
		if (nameParts.length < 3)
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.cnformat.reason"));
		String jikPart = nameParts[2];
		// The last '-' is used, so a part such as "X-Y-0101990710008" still yields
		// "0101990710008".
		int jmbgIndex = jikPart.lastIndexOf('-');
		if (jmbgIndex < 0)
			return false;
		// '-' is the last character, nothing follows it
		if (jmbgIndex == jikPart.length() - 1)
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.cnformat.reason"));
		String jmbg = jikPart.substring(jmbgIndex + 1);
		validateJMBG(jmbg);
		return true;
	}

	/**
	 * The value must be exactly 13 characters, each one a digit according to Character.isDigit,
	 * before any date or checksum test.
	 */
	protected void validateJMBG(String jmbg) {
		if (jmbg.length() != 13)
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.jmbglength.reason"));
		int jmbgParts[] = new int[13];
		for (int i = 0; i < 13; i++) {
			if (!Character.isDigit(jmbg.charAt(i)))
				throw new QualifiedCertifivateValidationException(
						GlobalRBundle.getBundle().getString(
								"certificate.validation.result.notqualified"),
						GlobalRBundle.getBundle().getString(
								"certificate.validation.qualified.operation"),
						GlobalRBundle.getBundle().getString(
								"certificate.validation.jmbgnondigit.reason"));
			jmbgParts[i] = Integer.parseInt(String.valueOf(jmbg.charAt(i)));
		}

		// A value whose digits 1-2 exceed 31, or whose digits 3-4 exceed 12, is rejected:
		// "3213..." fails on the first test and "0113..." fails on the second.
		if (jmbgParts[0] * 10 + jmbgParts[1] > 31
				|| jmbgParts[2] * 10 + jmbgParts[3] > 12)
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.jmbgbaddate.reason"));
		// When the eighth and ninth digits are both 6, the control digit is not checked at all.
		if (jmbgParts[7] == 6 && jmbgParts[8] == 6)
			return;
		// Takes a weighted sum of digit pairs with weights 7 down to 2, then computes 11 minus the
		// sum modulo 11. For 0101990710008 the sum is 0+48+5+4+27+18 = 102, and 102 % 11 = 3, so
		// the control digit is 8, which matches the last digit.
		int controlDigit = 11 - (7 * (jmbgParts[0] + jmbgParts[6]) + 6
				* (jmbgParts[1] + jmbgParts[7]) + 5 * (jmbgParts[2] + jmbgParts[8])
				+ 4 * (jmbgParts[3] + jmbgParts[9]) + 3 * (jmbgParts[4] + jmbgParts[10])
				+ 2 * (jmbgParts[5] + jmbgParts[11])) % 11;
		// A remainder of 0 or 1 gives 11 or 10, and both are mapped to 0.
		if (controlDigit > 9)
			controlDigit = 0;
		if (controlDigit != jmbgParts[12])
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle.getBundle().getString(
							"certificate.validation.result.notqualified"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.qualified.operation"),
					GlobalRBundle.getBundle().getString(
							"certificate.validation.jmbgcontrol.reason"));
		else
			return;
	}

	/**
	 * Ends either by returning, when OCSP or CRL confirms the certificate is not revoked (the
	 * confirming token is then added to the certificate), or by throwing
	 * QualifiedCertifivateValidationException with revoked or revocation-unknown texts.
	 */
	protected void checkRevocation(CertificateToken token) {
		/*
		 * 1. Check ocsp 2. In case of failure, check CRL 3. If both fail,
		 * revocation status is unknown and cert is not valid
		 */
		try {
			logger.debug("Checking certificate revocation...");
			// With no source at all the check cannot decide; the outer catch converts this
			// exception into a revocation-unknown failure.
			if (ocspSource == null && crlSource == null)
				throw new RuntimeException(GlobalRBundle.getBundle().getString(
						"certificate.validation.revocation.error.norevocationsource")); //$NON-NLS-1$
			// Problems during the OCSP attempt, including a null ocspSource, are logged by the
			// inner catch, and the CRL source is tried next.
			try {
				//try checking ocsp
				OCSPToken ocspResp = ocspSource.getOCSPToken(token, token.getIssuerToken());
				// A null response means OCSP gave no answer, and the code falls through to the CRL
				// attempt.
				if (ocspResp != null) {
					// The status has three values: TRUE means not revoked, FALSE means revoked,
					// and null means unknown.
					if (ocspResp.getStatus() != null && ocspResp.getStatus()) {
						logger.trace("OCSP check returned true - certificate not revoked"); //$NON-NLS-1$
						token.addRevocationToken(ocspResp);
						return;
					} else {
						if (ocspResp.getStatus() != null) {
							logger.trace("OCSP check returned false - certificate IS revoked"); //$NON-NLS-1$ 
							throw new QualifiedCertifivateValidationException(
									GlobalRBundle
											.getBundle()
											.getString(
													"certificate.validation.result.revoked"),
									GlobalRBundle
											.getBundle()
											.getString(
													"certificate.validation.revocation.operation"),
									GlobalRBundle
											.getBundle()
											.getString(
													"certificate.validation.revocation.reason.ocsprevoked")); //$NON-NLS-1$
						} else {
							logger.info("OCSP check returned null - revocation unknown"); //$NON-NLS-1$
						}
					}
				}
				logger.trace(
						"Certificate ocsp check didnt return anything, info: [{}]", token.extraInfo().getValidationInfo()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception ocspE) {
				logger.error("Greska kod OCSP provere.", ocspE);
			}
			// try checking crl
			CRLToken crlResp = crlSource.findCrl(token);
			// When no CRL is found, the code falls through to the final give-up exception, which
			// is reported as revocation unknown.
			if (crlResp != null) {
				// An invalid CRL is treated as an error, not as a revocation; the outer catch
				// turns it into a revocation-unknown result that carries this message.
				if (!crlResp.isValid())
					throw new RuntimeException("CRL check returned invalid CRL."); //$NON-NLS-1$
				if (crlResp.getStatus() != null && crlResp.getStatus()) {
					logger.trace("CRL check returned true - certificate not revoked"); //$NON-NLS-1$
					token.addRevocationToken(crlResp);
					return;
				} else {
					// Status FALSE reports the certificate as revoked. A null status leaves it
					// undecided and reaches the give-up exception.
					if (crlResp.getStatus() != null) {
						throw new QualifiedCertifivateValidationException(
								GlobalRBundle
										.getBundle()
										.getString(
												"certificate.validation.result.revoked"),
								GlobalRBundle
										.getBundle()
										.getString(
												"certificate.validation.revocation.operation"),
								GlobalRBundle
										.getBundle()
										.getString(
												"certificate.validation.revocation.reason.crlrevoked")); //$NON-NLS-1$
					} else {
						logger.info("CRL unknown."); //$NON-NLS-1$
					}
				}
			}
			// give up
			throw new RuntimeException(
					GlobalRBundle.getBundle()
							.getString(
									"certificate.validation.revocation.error.nocrl")); //$NON-NLS-1$
		} catch (QualifiedCertifivateValidationException ex) {
			// Rethrown unchanged so that a revoked result is not rewritten as revocation unknown
			// by the generic catch below.
			throw ex;
		} catch (Exception e) {
			logger.debug("Error while checking revocation", e); //$NON-NLS-1$
			// Every other error, such as a missing source, an invalid or absent CRL or an
			// undecided status, becomes revocation unknown, with the error message appended to the
			// reason text.
			throw new QualifiedCertifivateValidationException(
					GlobalRBundle
							.getBundle()
							.getString(
									"certificate.validation.result.revocationunknown"),
					GlobalRBundle
							.getBundle()
							.getString(
									"certificate.validation.revocation.operation"),
					GlobalRBundle
							.getBundle()
							.getString(
									"certificate.validation.revocation.reason.error") + e.getMessage()); //$NON-NLS-1$

		}
	}
}
