package se.lanteno.common;

import se.lanteno.dynapp.R;

/**
 * String ids shared by services, taken from the generated R.
 */
public final class Texts {

	/** Strings; they hold message keys for LocalizationManager. */
	public static final class StringResources {
		public static final int loading_content = R.string.loading_content;
		public static final int loading_content_format = R.string.loading_content_format;
	}

	private Texts() {
	}
}
