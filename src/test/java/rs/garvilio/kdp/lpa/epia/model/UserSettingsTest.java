/*
 * Builds UserSettings in memory and adds PKCS#11 connections through addTokenConnection. It checks
 * the per-authority lists from getCustomConnectionList, the number of token entries and the dirty
 * flag.
 */
package rs.garvilio.kdp.lpa.epia.model;

import static org.junit.jupiter.api.Assertions.*;
import static rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;

/** A user's own PKCS#11 connections, kept per certification authority and keyed by alias. */
class UserSettingsTest {

	static Pkcs11ConnectionInfo pkcs11(String alias, String lib) {
		Pkcs11ConnectionInfo info = new Pkcs11ConnectionInfo();
		info.setAlias(alias);
		info.setLibPath(lib);
		return info;
	}

	/**
	 * Formats each connection as alias=lib in list order, so the assertions also check where a
	 * replaced entry ends up.
	 */
	static List<String> connections(UserSettings settings, SerbianCertificationAuthority id) {
		return settings.getCustomConnectionList(id).stream().map(c -> c.getAlias() + "=" + c.getLibPath()).toList();
	}

	@Test
	void sameAliasReplacesInPlaceOtherAliasAppends() {
		UserSettings settings = new UserSettings();
		// Before any connection is added the list is null, not empty.
		assertNull(settings.getCustomConnectionList(POSTA));

		settings.addTokenConnection(POSTA, pkcs11("a", "/a1"));
		assertTrue(settings.isDirty());
		assertEquals(List.of("a=/a1"), connections(settings, POSTA));
		assertNull(settings.getCustomConnectionList(MUP));

		settings.addTokenConnection(POSTA, pkcs11("b", "/b"));
		// Clearing the flag first shows that replacing an alias marks the settings dirty on its
		// own.
		settings.setDirty(false);
		settings.addTokenConnection(POSTA, pkcs11("a", "/a2"));
		assertTrue(settings.isDirty());
		assertEquals(List.of("a=/a2", "b=/b"), connections(settings, POSTA));
		// Both POSTA connections share one token entry; a second authority adds the second entry.
		assertEquals(1, settings.getTokenList().size());

		settings.addTokenConnection(MUP, pkcs11("a", "/m"));
		assertEquals(List.of("a=/m"), connections(settings, MUP));
		assertEquals(List.of("a=/a2", "b=/b"), connections(settings, POSTA));
		assertEquals(2, settings.getTokenList().size());

		// an entry read from XML without a connection list gets one
		UserSettings read = new UserSettings();
		read.setTokenList(new ArrayList<>(List.of(new UserSettings.UserTokenSettings(PKS))));
		read.addTokenConnection(PKS, pkcs11("p", "/p"));
		assertEquals(List.of("p=/p"), connections(read, PKS));
		assertEquals(1, read.getTokenList().size());
	}
}
