package drarania.util.i18n;

import java.util.Locale;

/**
 * Provides translated strings for a locale.
 */
public final class Localizer {
    /** The class instance */
    private static Localizer instance;
    
    /**
     * Gets the localizer singleton instance.
     *
     * @return the instance
     */
    public static Localizer getInstance() {
        return instance;
    }   
    
    /** The translator. */
    private TranslationBundle translator;
    
    public final TranslationBundle getTranslator() {
    	return translator;
    }  
    
    /**
     * Creates the singleton instance.
     *
     * @param locale the locale in which to localize
     * @return the new instance
     */
    public static Localizer create(final Locale locale) {
        instance = new Localizer(locale);
        return instance;
    }
	
	private Localizer(final Locale locale) {
		this.translator = new TranslationBundle(locale);
	}
	
	/**
	 * Translates a key, formatting it with the given parameters.
	 *
	 * @return the translated text
	 */
	public final String translate(final String key, Object ... params) {
		return translator.format(key, params);
	}
}
