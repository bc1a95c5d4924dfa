package drarania.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The strings of the user interface for one locale, read from the ui/strings bundle on the
 * classpath. A key that is not there translates to itself.
 */
public final class TranslationBundle {

	private final ResourceBundle bundle;

	public TranslationBundle(final Locale locale) {
		this.bundle = ResourceBundle.getBundle("ui.strings", locale);
	}

	/**
	 * Looks the key up and formats it with the given parameters.
	 */
	public final String format(final String key, final Object... params) {
		String text;
		try {
			text = bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return params.length == 0 ? text : MessageFormat.format(text, params);
	}

	public final String getString(final String key) { return format(key); }

	public final String translate(final String key) { return format(key); }

	public final String getText(final String key) { return format(key); }

	public final String getStateText(final String key) { return format(key); }

	public final String translateText(final String key) { return format(key); }

	public final String translateKey(final String key) { return format(key); }
}
