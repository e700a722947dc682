package rs.garvilio.kdp.lpa.epia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes, once, the key store of the local HTTPS connector in the app home: a key pair with a
 * self-signed certificate for localhost and 127.0.0.1.
 */
public class KeystoreInitializationUtil {

	private static final Logger logger = LoggerFactory.getLogger(KeystoreInitializationUtil.class);

	public static final String KEYSTORE_FILE_NAME = "localhost-ssl.p12";
	public static final String KEYSTORE_PASSWORD = "localhost-ssl";
	public static final String KEY_ALIAS = "localhost";

	private final String appHomePath;
	private final String appHomeName;

	public KeystoreInitializationUtil(String appHomePath, String appHomeName) {
		this.appHomePath = appHomePath;
		this.appHomeName = appHomeName;
	}

	public List<String> initKeystores() {
		List<String> errors = new ArrayList<>();
		// Without an app home there is no file path, so the error is returned at once.
		if (appHomePath == null) {
			errors.add("No app home, the HTTPS key store can not be made.");
			return errors;
		}
		File storeFile = new File(appHomePath, KEYSTORE_FILE_NAME);
		// An existing file is kept as it is, whatever it holds; only a missing file leads to
		// creation.
		if (storeFile.exists()) {
			logger.debug("HTTPS key store found: {}", storeFile.getAbsolutePath());
			return errors;
		}
		KeyPair keyPair;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (Exception e) {
			errors.add("Key pair generation failed: " + e.getMessage());
			return errors;
		}
		X509Certificate certificate;
		try {
			// The same name serves as issuer and subject, which makes the certificate self-signed;
			// O carries the app home name.
			X500Name name = new X500Name("CN=localhost, O=" + appHomeName);
			long now = System.currentTimeMillis();
			// The serial is the current time in milliseconds. Validity runs from one day before
			// now to 10 × 365 = 3650 days after, so a client clock up to a day behind still sees
			// the certificate as valid.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - DateUtils.MILLIS_PER_DAY),
					new Date(now + 10L * 365 * DateUtils.MILLIS_PER_DAY), name, keyPair.getPublic());
			// A non-critical subject alternative name holds both the DNS name and the IP, so
			// either way of addressing the local server matches.
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
			certificate = new JcaX509CertificateConverter().getCertificate(
					builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		} catch (Exception e) {
			errors.add("Certificate generation failed: " + e.getMessage());
			return errors;
		}
		try (OutputStream out = new FileOutputStream(storeFile)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			// load(null, null) creates an empty in-memory store before the entry is added.
			store.load(null, null);
			// The key entry's chain is the single self-signed certificate.
			store.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD.toCharArray(), new Certificate[] { certificate });
			store.store(out, KEYSTORE_PASSWORD.toCharArray());
			logger.info("HTTPS key store made: {}", storeFile.getAbsolutePath());
		} catch (Exception e) {
			// A half-written file is deleted; otherwise the exists check above would skip creation
			// on every later run.
			storeFile.delete();
			errors.add("Key store could not be written: " + e.getMessage());
		}
		return errors;
	}
}
