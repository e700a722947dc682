/*
 * Parses the token database and the validation datastore from XML with JAXB, hands them to a fresh
 * SmartcardOperationControllerImpl through initTokenConnections or initValidationContext, and
 * checks what the controller builds from them. The token descriptors sit in a private list that
 * the helper descriptor reaches by reflection, so renaming tokenTypeList breaks these tests. The
 * platform test runs one database through five platforms. The datastore test signs its own
 * certificates in memory, so neither test needs the program or its servers.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.*;
import static rs.garvilio.kdp.lpa.epia.model.OSFamily.*;
import static rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority.*;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.*;
import java.util.*;

import javax.xml.bind.JAXBContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eu.europa.esig.dss.x509.CertificateSourceType;
import eu.europa.esig.dss.x509.CertificateToken;
import rs.garvilio.kdp.lpa.epia.model.*;
import rs.garvilio.kdp.lpa.epia.model.xml.*;
import rs.garvilio.kdp.lpa.epia.smartcard.TokenTypeDescriptor;

/** The token database and the validation datastore as the controller turns them into descriptors and trust contexts. */
class TokenConnectionsTest {

	/**
	 * Version 4.5. POSTA has two ATRs, a LINUX family connection with an Ubuntu-specific one
	 * beside it, and a WINDOWS connection. MUP has no ATRs and no platforms, yet it must still
	 * yield a descriptor with empty lists.
	 */
	static final String TOKEN_DB = "<CADatabase><version>4.5</version><certificate-authorities>"
			+ "<certificate-authority><CA_ID>POSTA</CA_ID><alias>Posta</alias><known-atrs><atr>3B00</atr><atr>3B01</atr></known-atrs><platforms>"
			+ "<platform family=\"LINUX\"><pkcs11><alias>generic</alias><lib>/lib/generic.so</lib><slot>0</slot></pkcs11>"
			+ "<specific-platforms><platform name=\"Ubuntu\"><pkcs11><alias>ubuntu</alias><lib>/lib/ubuntu.so</lib><slot>1</slot></pkcs11></platform></specific-platforms></platform>"
			+ "<platform family=\"WINDOWS\"><pkcs11><alias>win</alias><lib>C:/w.dll</lib><slot>0</slot></pkcs11></platform>"
			+ "</platforms></certificate-authority>"
			+ "<certificate-authority><CA_ID>MUP</CA_ID><alias>Mup</alias><known-atrs/><platforms/></certificate-authority>"
			+ "</certificate-authorities></CADatabase>";

	/**
	 * Runs once before both tests, so that the application's locale and resources are set up
	 * before any controller is built.
	 */
	@BeforeAll
	static void bundle() {
		KDPApplication.setupLocaleAndResources();
	}

	/**
	 * A new JAXBContext is made on each call; if the XML does not unmarshal to the given type, the
	 * cast throws ClassCastException.
	 */
	static <T> T unmarshal(Class<T> type, String xml) throws Exception {
		return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml)));
	}

	/**
	 * Each call builds its own controller with default UserSettings, so the platforms checked
	 * below never share descriptors.
	 */
	static SmartcardOperationControllerImpl init(CertificateAuthorityTokenDB db, OSFamily family, String osName) {
		PlatformInfo platform = new PlatformInfo();
		platform.setOsFamily(family);
		platform.setOsName(osName);
		SmartcardOperationControllerImpl controller = new SmartcardOperationControllerImpl(new UserSettings());
		controller.initTokenConnections(db, platform);
		return controller;
	}

	/**
	 * Reads the private tokenTypeList reflectively and asserts one descriptor per CA of TOKEN_DB,
	 * two in all; an id with no descriptor throws NoSuchElementException.
	 */
	@SuppressWarnings("unchecked")
	static TokenTypeDescriptor descriptor(SmartcardOperationControllerImpl controller, SerbianCertificationAuthority id) throws Exception {
		Field field = SmartcardOperationControllerImpl.class.getDeclaredField("tokenTypeList");
		field.setAccessible(true);
		List<TokenTypeDescriptor> list = (List<TokenTypeDescriptor>) field.get(controller);
		assertEquals(2, list.size());
		return list.stream().filter(d -> d.getId() == id).findFirst().orElseThrow();
	}

	static List<String> libs(SmartcardOperationControllerImpl controller, SerbianCertificationAuthority id) throws Exception {
		return descriptor(controller, id).getPkcs11TokenConnections().stream().map(Pkcs11ConnectionInfo::getLibPath).toList();
	}

	@Test
	void platformChoosesTheConnections() throws Exception {
		CertificateAuthorityTokenDB db = unmarshal(CertificateAuthorityTokenDB.class, TOKEN_DB);

		// With the name "Linux" the family's generic connection is the only one, MUP keeps an
		// empty list, and the ATRs come over in file order.
		SmartcardOperationControllerImpl linux = init(db, LINUX, "Linux");
		assertEquals(4.5, linux.getCaDatabaseVersion());
		assertEquals(List.of("/lib/generic.so"), libs(linux, POSTA));
		assertEquals(List.of(), libs(linux, MUP));
		assertEquals(List.of("3B00", "3B01"), descriptor(linux, POSTA).getKnownATRs());
		assertFalse(linux.mscapiAvailable);

		// The name "UBUNTU" differs in case from the "Ubuntu" entry, yet it yields only the Ubuntu
		// library and not the family's generic one.
		assertEquals(List.of("/lib/ubuntu.so"), libs(init(db, LINUX, "UBUNTU"), POSTA));

		SmartcardOperationControllerImpl windows = init(db, WINDOWS, "Windows 10");
		assertEquals(List.of("C:/w.dll"), libs(windows, POSTA));
		assertTrue(windows.mscapiAvailable);

		// MAC has no platform entry in the database, so POSTA gets no connections at all.
		assertEquals(List.of(), libs(init(db, MAC, "Mac OS X"), POSTA));

		// An unrecognized family still keeps the known ATRs, and MSCAPI stays off.
		SmartcardOperationControllerImpl unknown = init(db, NOT_RECOGNIZED, "Plan 9");
		assertEquals(List.of(), libs(unknown, POSTA));
		assertEquals(List.of("3B00", "3B01"), descriptor(unknown, POSTA).getKnownATRs());
		assertFalse(unknown.mscapiAvailable);
	}

	/**
	 * Self-signed, with issuer equal to subject, serial 1 and a validity of 86,400,000 ms, one day
	 * from now; returns the DER in base64, the form the datastore holds.
	 */
	static String certificate(String cn, KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=" + cn);
		Date now = new Date();
		return Base64.getEncoder().encodeToString(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded());
	}

	@Test
	void trustedEntitiesBecomeValidationContexts() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		// The middle X509Certificate is not base64; the pool asserted below lists only First and
		// Second, so a bad entry is skipped without failing the rest of the chain.
		ValidationDatastore datastore = unmarshal(ValidationDatastore.class, "<validation-data><version>7.5</version><trusted-entities>"
				+ "<trusted-entity><entity-id>POSTA</entity-id><trust-chain><X509Certificate>" + certificate("First", keys) + "</X509Certificate>"
				+ "<X509Certificate>%%not base64%%</X509Certificate><X509Certificate>" + certificate("Second", keys) + "</X509Certificate></trust-chain>"
				+ "<policy-identifiers><oid>1.2.3.4</oid></policy-identifiers></trusted-entity>"
				+ "<trusted-entity><entity-id>MUP</entity-id><trust-chain/></trusted-entity></trusted-entities></validation-data>");
		SmartcardOperationControllerImpl controller = new SmartcardOperationControllerImpl(new UserSettings());
		controller.initValidationContext(datastore);

		assertEquals(7.5, controller.getTrustStoreVersion());
		ValidationContextModel posta = controller.getValidationContextMap().get(POSTA);
		assertEquals(List.of("First", "Second"), posta.getValidationPool().stream().map(CertificateToken::getSubjectShortName).toList());
		// Every pool certificate must be marked as coming from a trusted list.
		assertTrue(posta.getValidationPool().stream().allMatch(t -> t.getSources().contains(CertificateSourceType.TRUSTED_LIST)));
		assertEquals(List.of("1.2.3.4"), posta.getCertificatePolicies());
		// An empty trust-chain and no policy-identifiers give empty lists, not null.
		ValidationContextModel mup = controller.getValidationContextMap().get(MUP);
		assertEquals(List.of(), mup.getCertificatePolicies());
		assertEquals(List.of(), mup.getValidationPool());
	}
}
