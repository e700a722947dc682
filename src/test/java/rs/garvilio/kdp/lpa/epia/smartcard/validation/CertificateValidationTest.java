/*
 * Boots the shared program so that the test PKI exists and the portal server serves its CRL, then
 * loads the CA certificate and key from the PKI directory. Certificates are either read from the
 * PKI or issued here by that CA with the chosen key usage, qualified statements, policy and
 * remaining days. validate wraps a certificate in a ValidatedKeyEntry and runs validateKey, which
 * leaves the verdict in the entry. The JMBG and policy checks are called directly and answer by
 * throwing QualifiedCertifivateValidationException with a reason. Expected texts come from the
 * program's resource bundle.
 */
package rs.garvilio.kdp.lpa.epia.smartcard.validation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.Protocol;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateToken;
import rs.garvilio.kdp.lpa.epia.GlobalRBundle;
import rs.garvilio.kdp.lpa.epia.TestProgram;
import rs.garvilio.kdp.lpa.epia.model.ValidatedKeyEntry;
import rs.garvilio.kdp.lpa.epia.model.ValidationContextModel;
import rs.garvilio.kdp.lpa.epia.util.UrlFixDataLoader;

/** The qualified certificate rules, against the test PKI and its CRL served by the portal stand-in. */
class CertificateValidationTest {

	static final long DAY = 86_400_000L;
	/**
	 * Fetches CRLs with UrlFixDataLoader over HTTP, the scheme of the distribution point that
	 * issue writes.
	 */
	static OnlineCRLSource crl;
	static ValidationContextModel caContext;
	static X509Certificate caCertificate;
	static PrivateKey caKey;

	/**
	 * The record component is named getCertificate so that its accessor implements the interface
	 * method. The chain holds only that certificate, and the algorithm is always reported as RSA.
	 */
	record Key(CertificateToken getCertificate) implements DSSPrivateKeyEntry {
		public CertificateToken[] getCertificateChain() {
			return new CertificateToken[] { getCertificate };
		}

		public EncryptionAlgorithm getEncryptionAlgorithm() {
			return EncryptionAlgorithm.RSA;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TestProgram.boot();
		crl = new OnlineCRLSource(new UrlFixDataLoader());
		crl.setPreferredProtocol(Protocol.HTTP);
		caCertificate = pki("ca.der").getCertificate();
		// The key file must parse to a PrivateKeyInfo; any other PEM object fails the cast.
		try (PEMParser parser = new PEMParser(new FileReader(new File(TestProgram.PKI, "ca.key")))) {
			caKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
		}
		// A context whose pool holds only the CA certificate, shared by the tests that expect user
		// certificates to be trusted.
		caContext = new ValidationContextModel();
		caContext.getValidationPool().add(pki("ca.der"));
	}

	static CertificateToken pki(String name) {
		return DSSUtils.loadCertificate(new File(TestProgram.PKI, name));
	}

	/** A certificate of the test CA with the user's key, the CRL distribution point and what is asked for. */
	static CertificateToken issue(String cn, long daysLeft, int keyUsage, boolean qcStatements, String policy) throws Exception {
		// The serial is the current time in milliseconds, and the certificate started ten days
		// ago. With daysLeft -1 it ended a day ago, so it is expired but well formed. Every issued
		// certificate carries the public key of user.der.
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, BigInteger.valueOf(now), new Date(now - 10 * DAY),
				new Date(now + daysLeft * DAY), new X500Name("C=RS,O=Test,CN=" + cn), pki("user.der").getCertificate().getPublicKey());
		// Key usage is marked critical, and the bits are passed as given.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		// The distribution point is the portal server's CRL URL, so revocation is checked against
		// the CA's CRL it serves.
		builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, TestProgram.PORTAL + "/crl/ca.crl"))),
				null, null) }));
		if (qcStatements) {
			// Both statements are added together or not at all.
			builder.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
					new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.1")), new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.4")) }));
		}
		if (policy != null) {
			builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		}
		return DSSUtils.loadCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded());
	}

	static String text(String key) {
		return GlobalRBundle.getBundle().getString("certificate.validation." + key);
	}

	static ValidatedKeyEntry validate(QualifiedCertificateValidator validator, CertificateToken certificate) {
		ValidatedKeyEntry entry = new ValidatedKeyEntry(new Key(certificate));
		validator.validateKey(entry);
		return entry;
	}

	static void assertInvalid(ValidatedKeyEntry entry, String result, String operation, String reason) {
		// The invalid reason doubles as the failure message.
		assertEquals(false, entry.isValid(), entry.getInvalidReason());
		// The result, condition and reason are compared as one list, so a mismatch shows all
		// three.
		assertEquals(List.of(text(result), text(operation), reason), List.of(entry.getInvalidResult(), entry.getInvalidCondition(), entry.getInvalidReason()));
	}

	static void assertReason(String reason, Executable check) {
		assertEquals(text(reason), assertThrows(QualifiedCertifivateValidationException.class, check).getReason());
	}

	@Test
	void revocationDecidesForATrustedQualifiedCertificate() {
		// user.der must pass with the CA context and the online CRL, and validation must leave
		// revocation tokens on the certificate.
		CertificateToken user = pki("user.der");
		assertEquals(true, validate(new CommonCertificateValidator(caContext, null, crl), user).isValid());
		assertFalse(user.getRevocationTokens().isEmpty());

		assertInvalid(validate(new CommonCertificateValidator(caContext, null, crl), pki("revoked.der")), "result.revoked", "revocation.operation",
				text("revocation.reason.crlrevoked"));
		// Without a CRL source the verdict is revocation unknown, with the reason built from the
		// error prefix followed by the no-source text.
		assertInvalid(validate(new CommonCertificateValidator(caContext, null, null), pki("user.der")), "result.revocationunknown",
				"revocation.operation", text("revocation.reason.error") + text("revocation.error.norevocationsource"));
	}

	@Test
	void onlyCertificatesSignedByAPoolCertificateAreTrusted() {
		// The CA certificate itself is reported as self-signed, even though it sits in the pool.
		assertInvalid(validate(new CommonCertificateValidator(caContext, null, crl), pki("ca.der")), "result.selfsigned", "selfsigned.operation",
				text("selfsigned.reason"));
		assertInvalid(validate(new CommonCertificateValidator(new ValidationContextModel(), null, crl), pki("user.der")), "result.untrusted",
				"untrusted.operation", text("untrusted.reason"));

		// LPA: any context of the collection may hold the issuer
		assertEquals(true, validate(new LPACertificateValidator(List.of(new ValidationContextModel(), caContext), null, crl), pki("user.der")).isValid());
		// With only an empty context the LPA validator finds no issuer either.
		assertInvalid(validate(new LPACertificateValidator(List.of(new ValidationContextModel()), null, crl), pki("user.der")), "result.untrusted",
				"untrusted.operation", text("untrusted.reason"));
	}

	@Test
	void qualifiedProfileAndValidityAreRequired() throws Exception {
		CommonCertificateValidator validator = new CommonCertificateValidator(caContext, null, crl);
		// The bits are OR-ed together; dropping nonRepudiation below is enough to make a
		// certificate not qualified.
		int signing = KeyUsage.nonRepudiation | KeyUsage.digitalSignature;
		// After the hyphen the CN carries a thirteen-digit value that passes validateJMBG in
		// jmbgRules.
		String cn = "Petar Petrovic 1234-0101990710008";
		// each differs from a certificate that passes in one point only
		assertEquals(true, validate(validator, issue(cn, 30, signing, true, null)).isValid());
		assertInvalid(validate(validator, issue(cn, 30, KeyUsage.digitalSignature, true, null)), "result.notqualified", "qualified.operation",
				text("keyusage.reason"));
		assertInvalid(validate(validator, issue(cn, 30, signing, false, null)), "result.notqualified", "qualified.operation", text("qcstatement.reason"));
		// A daysLeft of -1 fails on the time range rather than on the profile.
		assertInvalid(validate(validator, issue(cn, -1, signing, true, null)), "result.invalid", "timerange.operation", text("timerange.reason"));
	}

	static CertificateToken named(String cn) throws Exception {
		// Key usage is nonRepudiation alone, with statements and 30 days left, so only the CN
		// varies.
		return issue(cn, 30, KeyUsage.nonRepudiation, true, null);
	}

	@Test
	void jmbgRules() throws Exception {
		// An empty context and no sources are enough, since only the JMBG methods run.
		CommonCertificateValidator validator = new CommonCertificateValidator(new ValidationContextModel(), null, null);
		assertTrue(validator.hasValidJMBG(named("Petar Petrovic 1234-0101990710008")));
		// Without the hyphen the check returns false instead of throwing, while a missing or empty
		// number after the hyphen throws the CN format reason.
		assertFalse(validator.hasValidJMBG(named("Petar Petrovic 12340101990710008")));
		for (String cn : List.of("Petar Petrovic", "Petar Petrovic 1234-")) {
			CertificateToken token = named(cn);
			assertReason("cnformat.reason", () -> validator.hasValidJMBG(token));
		}
		CertificateToken wrongControl = named("Petar Petrovic 1234-0101990710009");
		assertReason("jmbgcontrol.reason", () -> validator.hasValidJMBG(wrongControl));

		// Twelve digits fail on length, a letter fails on digits, day 32 and month 13 fail on the
		// date, and a final 9 instead of 8 fails on the control digit.
		assertReason("jmbglength.reason", () -> validator.validateJMBG("010199071000"));
		assertReason("jmbgnondigit.reason", () -> validator.validateJMBG("01019907100a8"));
		assertReason("jmbgbaddate.reason", () -> validator.validateJMBG("3201990710008"));
		assertReason("jmbgbaddate.reason", () -> validator.validateJMBG("0113990710008"));
		assertReason("jmbgcontrol.reason", () -> validator.validateJMBG("0101990710009"));
		assertDoesNotThrow(() -> validator.validateJMBG("0101990710008"));
		// digits 8 and 9 both 6: the control digit (0 here) is not checked
		assertDoesNotThrow(() -> validator.validateJMBG("0101990660005"));
	}

	@Test
	void foreignerPolicyGoesWithoutJmbgOnly() throws Exception {
		// A Posta validator with no context or sources, since only the policy check runs.
		PostaCertificateValidator validator = new PostaCertificateValidator(new ValidationContextModel(), null, null);
		// The foreigner certificate carries the policy OID and a CN with no JMBG; user.der serves
		// as the citizen.
		CertificateToken foreigner = issue("John Smith X123", 30, KeyUsage.nonRepudiation, true, "1.3.6.1.4.1.15672.10.136.1.0");
		CertificateToken citizen = pki("user.der");
		// Passing true with the policy certificate throws the present reason, and passing false
		// with user.der throws the absent reason; the opposite pairings pass.
		assertReason("nojmbgpolicypresent.reason", () -> validator.additionalNoJMBGPolicyCheck(foreigner, true));
		assertReason("nojmbgpolicyabsent.reason", () -> validator.additionalNoJMBGPolicyCheck(citizen, false));
		assertDoesNotThrow(() -> validator.additionalNoJMBGPolicyCheck(foreigner, false));
		assertDoesNotThrow(() -> validator.additionalNoJMBGPolicyCheck(citizen, true));
	}
}
