/*
 * Locales the interface can offer, each with a display name and a language tag; UNKNOWN has empty
 * strings for both.
 */
package rs.garvilio.kdp.lpa.epia.model;

public enum SupportedLocale {

	ENGLISH("English", "en"), 
	SERBIAN_LATIN("Srpski - Latinica", "sr-Latn-RS"), 
	SERBIAN_CYRILLIC("Српски - Ћирилица", "sr-RS"),
	UNKNOWN("", "");


	private final String languageDisplayName;
	private final String localeTag;

	SupportedLocale(String displayName, String tag) {
		this.languageDisplayName = displayName;
		this.localeTag = tag;
	}

	public String getLanguageDisplayName() {
		return languageDisplayName;
	}

	public String getLocaleTag() {
		return localeTag;
	}

	/**
	 * Matches the constant's name ignoring case, so "english" gives ENGLISH; anything else, null
	 * included, gives UNKNOWN.
	 */
	public static SupportedLocale forName(final String name) {
		if ("ENGLISH".equalsIgnoreCase(name)) {
			return ENGLISH;
		}
		if ("SERBIAN_LATIN".equalsIgnoreCase(name)) {
			return SERBIAN_LATIN;
		}
		if ("SERBIAN_CYRILLIC".equalsIgnoreCase(name)) {
			return SERBIAN_CYRILLIC;
		}
    	return UNKNOWN;
	}
	
	/**
	 * Inverse of forName; UNKNOWN or null yields "unknown", which forName maps back to UNKNOWN.
	 */
	public static String toName(final SupportedLocale locale) {
		if (locale == ENGLISH) {
			return "ENGLISH";
		}
		if (locale == SERBIAN_LATIN) {
			return "SERBIAN_LATIN";
		}
		if (locale == SERBIAN_CYRILLIC) {
			return "SERBIAN_CYRILLIC";
		}
    	return "unknown";
	}
	
	/**
	 * Returns the display name, so UNKNOWN prints as an empty string.
	 */
	@Override
	public String toString() {
		return this.languageDisplayName;
	}
}
