package se.lanteno.dynapp.binder;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Caches formatters by pattern, in one map for the default locale and one for English.
 */
public class DateFormatCache {

	static private final Map<String, Format> formatsDefault = new HashMap<String, Format>();
	static private final Map<String, Format> formatsEnglish = new HashMap<String, Format>();
	
	/**
	 * Returns a cached formatter for the pattern. Formatters are only cached for
	 * the default and the English locale.
	 * 
	 * Formatters are not thread safe, so synchronize on the returned formatter:
	 * synchronized(dateFormat) {
	 *   String date = dateFormat.format(someDate);
	 * }
	 */
	static public DateFormat getFormat(String pattern, Locale locale) {
		if (pattern == null)
			throw new IllegalArgumentException("Cannot format with null");

		Format format = null;
		// Locales are compared by identity. An equal but distinct Locale instance is never cached
		// and gets a new formatter on every call.
		if (locale == Locale.getDefault())
			format = formatsDefault.get(pattern);
		else if (locale == Locale.ENGLISH)
			format = formatsEnglish.get(pattern);

		if (format == null || !(format instanceof DateFormat)) {
			format = new SimpleDateFormat(pattern, locale);

			if (locale == Locale.getDefault())
				formatsDefault.put(pattern, format);
			else if (locale == Locale.ENGLISH)
				formatsEnglish.put(pattern, format);
		}

		return (DateFormat)format;
	}
	
	static public DateFormat getFormat(String pattern) {
		return getFormat(pattern, Locale.getDefault());
	}
}
