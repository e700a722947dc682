/*
 * Tests how GlobalConfig reads its settings from Properties and how the interface language picks
 * the resource bundle. The first test checks the fallback values and that reloadConfiguration
 * changes only the keys present. The second test switches the shared GlobalConfig instance's
 * language and rebuilds the resources through KDPApplication. In finally it restores the previous
 * language and the default Locale.
 */
package rs.garvilio.kdp.lpa.epia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.Character.UnicodeScript;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import rs.garvilio.kdp.lpa.epia.model.SupportedLocale;

/** Settings from properties, and the interface language choosing the resource bundle. */
class ConfigurationRulesTest {

	/**
	 * Builds Properties from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	static Properties props(String... keysAndValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	@Test
	void loadSetsEveryKeyAndReloadOnlyThePresentOnes() throws Exception {
		Properties bundled = new Properties();
		try (InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(GlobalConfig.getDefaultConfigFileName())) {
			bundled.load(in);
		}
		// the bundled file (empty proxy.port) and no keys at all (fallbacks) give the same settings
		for (Properties properties : List.of(bundled, new Properties())) {
			// A fresh instance for each pass, so one source can't leak settings into the other.
			GlobalConfig config = new GlobalConfig();
			config.loadConfiguration(properties);
			assertEquals(7121, config.getPortHttp());
			assertEquals(7122, config.getPortHttps());
			assertEquals("127.0.0.1", config.getBindingIp());
			assertEquals("SERBIAN_LATIN", config.getInterfaceLanguage());
			assertNull(config.getProxyPort());
		}

		GlobalConfig config = new GlobalConfig();
		config.loadConfiguration(bundled);
		// Only port.http, proxy.port and language change; the HTTPS port and binding address keep
		// the values loaded before.
		config.reloadConfiguration(props("port.http", "8080", "proxy.port", "3128", "language", "ENGLISH"));
		assertEquals(8080, config.getPortHttp());
		assertEquals(3128, config.getProxyPort());
		assertEquals("ENGLISH", config.getInterfaceLanguage());
		assertEquals(7122, config.getPortHttps());
		assertEquals("127.0.0.1", config.getBindingIp());

		// An empty proxy.port puts the proxy port back to null, while untouched keys keep their
		// reloaded values.
		config.reloadConfiguration(props("proxy.port", ""));
		assertNull(config.getProxyPort());
		assertEquals(8080, config.getPortHttp());

		// A non-numeric port fails with NumberFormatException on both load and reload, proxy.port
		// included.
		assertThrows(NumberFormatException.class, () -> config.reloadConfiguration(props("port.https", "https")));
		assertThrows(NumberFormatException.class, () -> new GlobalConfig().loadConfiguration(props("port.http", "x")));
		assertThrows(NumberFormatException.class, () -> new GlobalConfig().loadConfiguration(props("proxy.port", "x")));
	}

	@Test
	void interfaceLanguagePicksTheBundle() {
		for (SupportedLocale locale : SupportedLocale.values()) {
			// Every enum value round-trips through its name.
			assertSame(locale, SupportedLocale.forName(SupportedLocale.toName(locale)));
		}
		// Lookup ignores case; unknown and null names both give UNKNOWN.
		assertSame(SupportedLocale.SERBIAN_CYRILLIC, SupportedLocale.forName("serbian_cyrillic"));
		assertSame(SupportedLocale.UNKNOWN, SupportedLocale.forName("klingon"));
		assertSame(SupportedLocale.UNKNOWN, SupportedLocale.forName(null));

		// GUI tests in the same JVM read GlobalRBundle: put the language back afterwards
		GlobalConfig global = GlobalConfig.getInstance();
		// Saved because both the singleton and the default Locale are shared across the JVM.
		String before = global.getInterfaceLanguage();
		Locale defaultLocale = Locale.getDefault();
		try {
			assertBundle("SERBIAN_LATIN", "sr", UnicodeScript.LATIN);
			assertBundle("SERBIAN_CYRILLIC", "sr", UnicodeScript.CYRILLIC);
			assertBundle("ENGLISH", "en", UnicodeScript.LATIN);
			// An unknown language falls back to the Serbian Latin bundle.
			assertBundle("nonsense", "sr", UnicodeScript.LATIN);
		} finally {
			global.setInterfaceLanguage(before);
			KDPApplication.setupLocaleAndResources();
			Locale.setDefault(defaultLocale);
		}
	}

	/**
	 * Checks the bundle's language code and the Unicode script of the first letter of the yes
	 * label. Both Serbian bundles use the sr language code, so only the script tells Latin from
	 * Cyrillic.
	 */
	static void assertBundle(String language, String bundleLanguage, UnicodeScript script) {
		GlobalConfig.getInstance().setInterfaceLanguage(language);
		KDPApplication.setupLocaleAndResources();
		ResourceBundle bundle = GlobalRBundle.getBundle();
		String yes = bundle.getString("button.yes.label");
		assertEquals(bundleLanguage, bundle.getLocale().getLanguage(), language);
		assertEquals(script, UnicodeScript.of(yes.codePointAt(0)), language + ": " + yes);
	}
}
