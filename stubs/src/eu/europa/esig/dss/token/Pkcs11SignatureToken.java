/*
 * Stand-in for DSS 4.7's Pkcs11SignatureToken, which cannot run on Java 9+ (it builds SunPKCS11
 * from an InputStream). The provider is made with SunPKCS11.configure; signing stays DSS's own
 * (AbstractSignatureTokenConnection).
 */
package eu.europa.esig.dss.token;

import eu.europa.esig.dss.DSSException;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

public class Pkcs11SignatureToken extends AbstractSignatureTokenConnection {

	private final String pkcs11Path;
	private final PasswordInputCallback callback;
	private final int slotListIndex;

	private Provider provider;
	private KeyStore keyStore;

	public Pkcs11SignatureToken(String pkcs11Path, PasswordInputCallback callback, int slotListIndex) {
		this.pkcs11Path = pkcs11Path;
		this.callback = callback;
		this.slotListIndex = slotListIndex;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		try {
			List<DSSPrivateKeyEntry> keys = new ArrayList<>();
			KeyStore store = getKeyStore();
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					keys.add(new KSPrivateKeyEntry((KeyStore.PrivateKeyEntry) store.getEntry(alias, null)));
				}
			}
			return keys;
		} catch (Exception e) {
			throw new DSSException("Unable to read the keys of the PKCS#11 token", e);
		}
	}

	private KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			String config = "--name=token" + slotListIndex + "-" + System.identityHashCode(this) + "\nlibrary=" + pkcs11Path
					+ "\nslotListIndex=" + slotListIndex + "\n";
			provider = Security.getProvider("SunPKCS11").configure(config);
			Security.addProvider(provider);
			KeyStore store = KeyStore.getInstance("PKCS11", provider);
			store.load(null, callback.getPassword());
			keyStore = store;
		}
		return keyStore;
	}

	@Override
	public void close() {
		if (provider != null) {
			try {
				((AuthProvider) provider).logout();
			} catch (LoginException e) {
				// the session ends with the provider anyway
			}
			Security.removeProvider(provider.getName());
			provider = null;
		}
		keyStore = null;
	}
}
