/*
 * Application languages keyed by locale tag, with toString returning that tag.
 */
package rs.garvilio.kdp.lpa.epia.model;

public enum AppLanguage {

	Srpski_Latinica("sr-Latn-RS"),
	Srpski_Cirilica("sr-RS"),
	Engleski("en"),
	Unknown("unknown");
	
	private String name;
	
	AppLanguage(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Matches the tag exactly and case-sensitively, so "en" gives Engleski but "EN" gives Unknown;
	 * a null name throws NullPointerException.
	 */
	public static AppLanguage fromName(final String name) {
		if (name.equals(AppLanguage.Srpski_Cirilica.toString())) {
			return AppLanguage.Srpski_Cirilica;
		}
		if (name.equals(AppLanguage.Srpski_Latinica.toString())) {
			return AppLanguage.Srpski_Latinica;
		}
		if (name.equals(AppLanguage.Engleski.toString())) {
			return AppLanguage.Engleski;
		}
		return Unknown;
	}
}
