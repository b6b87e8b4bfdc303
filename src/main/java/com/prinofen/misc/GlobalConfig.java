package com.prinofen.misc;

import java.util.Locale;

public class GlobalConfig {

	// The language given to the applet; English until a language is set.
	static Locale locale = Locale.ENGLISH;

	/**
	 * Takes the applet parameter "Language", a language code (en, fr, de, es, it, zh). A missing
	 * parameter gives English; an unknown code is kept and left to the caller's fallback.
	 */
	public static void setLanguage(String language) {
		if (language == null) locale = Locale.ENGLISH;
		else locale = new Locale(language);
	}

	public static Locale getLocale() {
		return locale;
	}
}
