/*
 * Reads signing keys from the Windows-MY key store. The store is loaded on first use and cached.
 * getKeys lists the aliases that hold keys and reads each one as a DSS key entry. close drops the
 * cache, so the next call loads the store again.
 */
package rs.garvilio.kdp.lpa.epia.token;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Token connection over the Windows certificate store ("Windows-MY" key store of SunMSCAPI),
 * reading its keys one alias at a time. Offered only on Windows.
 */
public class MSCAPISignatureTokenTempFix extends AbstractSignatureTokenConnection {

	private KeyStore keyStore;

	private KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			KeyStore store = KeyStore.getInstance("Windows-MY");
			// A null stream and null password load the store from the operating system rather than
			// from a file.
			store.load(null, null);
			keyStore = store;
		}
		return keyStore;
	}

	public List<String> getKeyAliasList() throws DSSException {
		try {
			List<String> aliases = new ArrayList<>();
			for (String alias : Collections.list(getKeyStore().aliases())) {
				// Certificate-only entries are skipped, so each listed alias has a private key.
				if (getKeyStore().isKeyEntry(alias)) {
					aliases.add(alias);
				}
			}
			return aliases;
		} catch (Exception e) {
			throw new DSSException("Unable to list the keys of the Windows store", e);
		}
	}

	public DSSPrivateKeyEntry getDSSKey(String alias) throws DSSException {
		try {
			// No password is given. An entry that is not a private key fails the cast and is
			// reported as a DSSException.
			return new KSPrivateKeyEntry((KeyStore.PrivateKeyEntry) getKeyStore().getEntry(alias, new KeyStore.PasswordProtection(null)));
		} catch (Exception e) {
			throw new DSSException("Unable to read the key [" + alias + "] of the Windows store", e);
		}
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		List<DSSPrivateKeyEntry> keys = new ArrayList<>();
		for (String alias : getKeyAliasList()) {
			// One unreadable key makes the whole list fail.
			keys.add(getDSSKey(alias));
		}
		return keys;
	}

	@Override
	public void close() {
		keyStore = null;
	}
}
