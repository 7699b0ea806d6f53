package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.lanteno.resources.AppResources;

/**
 * Manages the language and locale and translation.
 */
public class LocalizationManager implements ThemeUpdateListener {
	
	private static LocalizationManager instance;
	
	private static final String TAG = LocalizationManager.class.getSimpleName();
	/**
	 * Matches %{key}. For example, "Hi %{user.name}" captures "%{user.name}".
	 */
	public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("(%\\{[^}]+\\})");
	
	/**
	 * Messages of the default file and of the current language.
	 */
	private Properties defaultMessages, localizedMessages;
	
	private final Context context;
	/**
	 * Random per instance. It names this manager's sync registration and its data store.
	 */
	private final String instanceId = UUID.randomUUID().toString();
	
	private Locale locale;
	
	private String language;
	
	/**
	 * Initialize the singleton.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new LocalizationManager(context);
		}
	}
	
	/**
	 * Get the singleton.
	 * @return singleton
	 */
	public static LocalizationManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Localization manager has not been initialized");
		} else {
			return instance;
		}
	}
	
	private LocalizationManager(Context context) {
		// The application context lets this singleton and its receiver outlive any Activity.
		this.context = context.getApplicationContext();
		
		DynappDataStore.syncItem(context, this, instanceId);
		
		reload();
		
		this.context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Rereads language, locale and messages whenever the system locale changes.
				reload();
			}
			
		}, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}
	
	private void loadLanguage() {
		SharedPreferences prefs = context.getSharedPreferences("currentLanguage", Context.MODE_PRIVATE);
		this.language = prefs.getString("language", null);
		
		if (TextUtils.isEmpty(this.language)) {
			// Without a stored choice, the device language is used, with "nb" and "nn" mapped to
			// "no".
			language = Locale.getDefault().getLanguage();
			this.language = getLanguageCode();
		}
	}
	
	/**
	 * Reload current language and messages.
	 */
	public void reload() {
		// Order matters: the locale and the message files both depend on language.
		loadLanguage();
		updateLocale();
		loadMessages();
	}
	
	private void loadMessages() {
		// True only after an earlier load, so listeners are not notified on the first load.
		boolean usedInitialMessages = defaultMessages != null || localizedMessages != null;
		
		DynappDataStore dynappDataStore = new DynappDataStore(context, instanceId);
		try { defaultMessages = loadProperties(dynappDataStore, "messages.properties"); } catch (IOException e) { Log.e(TAG, "Could not load messages", e); }
		try { localizedMessages = loadLocalizedProperties(dynappDataStore); } catch (IOException e) { Log.e(TAG, "Could not load localized messages for " + language, e); }
		
		if (usedInitialMessages) {
			LanguageChangeNotifier.notifyAll(context);
		}
	}
	
	private Properties loadProperties(DynappDataStore ds, String filename) throws IOException {
		// Only the default file is loaded over the built-in properties, so built-in keys remain as
		// fallbacks there; a language file holds its own entries only.
		Properties properties = "messages.properties".equals(filename) ? loadDefaultMessages() : new Properties();
		InputStream in = null;
		
		try {
			if (ds.existsLocally(filename)) {
				in = ds.openStream(filename);
				properties.load(new InputStreamReader(in, "UTF-8"));
			} else {
				// When the file is not present locally, a sync is requested and only the built-in
				// properties are returned.
				DynappDataStore.syncKeyValue(context, instanceId, filename);
			}
		
		} finally {
			IoUtils.closeQuietly(in);
		}
		
		return properties;
	}
	
	private Properties loadLocalizedProperties(DynappDataStore ds) throws IOException {
		String filename = "messages_" + language + ".properties";
		// Empty when no file exists for the current language, so lookups fall to defaultMessages.
		return ds.existsLocally(filename) ? loadProperties(ds, filename) : new Properties();
	}
	
	private Properties loadDefaultMessages() {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(getDefaultMessagesResId());
			properties.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "Could not load default localization properties.");
		} finally {
			IoUtils.closeQuietly(in);
		}
		return properties;
	}
	
	private int getDefaultMessagesResId() {
		// Swedish built-ins for "sv", English for every other language.
		return "sv".equals(language) ? AppResources.RawResources.default_messages_sv : AppResources.RawResources.default_messages_en;
	}
	
	/**
	 * Set current text language.
	 * @param language language
	 */
	public void setLanguage(String language) {
		boolean defaultLanguage = false;
		
		// Null or empty means follow the device locale, and the stored choice is removed.
		if (TextUtils.isEmpty(language)) {
			// Use default locale
			language = Locale.getDefault().getLanguage();
			defaultLanguage = true;
		}
		
		// Don't do anything if language has not changed
		if (!language.equals(this.language)) {
			this.language = language;
			
			updateLocale();
			
			SharedPreferences.Editor edit = context.getSharedPreferences("currentLanguage", Context.MODE_PRIVATE).edit();
			if (defaultLanguage) {
				edit.remove("language");
			} else {
				edit.putString("language", language);
			}
			// commit() writes synchronously, so the choice is saved before messages reload.
			edit.commit();
			
			loadMessages();
		}
	}
	
	/**
	 * Get current text locale
	 * @return current locale
	 */
	public Locale getLocale() {
		return locale;
	}
	
	private String getLanguageCode() {
		return "nb".equals(language) || "nn".equals(language) ? "no" : language;
	}
	
	private void updateLocale() {
		try {
			// The country always comes from the device. For example, "nn" with device country NO
			// gives no_NO.
			locale = new Locale(getLanguageCode(), Locale.getDefault().getCountry());
		} catch (Exception e) {
			locale = Locale.getDefault();
			Log.e(TAG, "Could not load locale for " + language, e);
		}
	}
	
	@Override
	public void onThemeUpdated(String guid) {
		loadMessages(); // Update translations when messages change
	}
	
	/**
	 * Get translation for message or a default translation if the message
	 * was not found in the current locale.
	 * 
	 * @param key message key
	 * @return the translated message or just the key if no translation could be found.
	 */
	public String getMessage(String key) {
		// Localized messages win, then default ones, then the key itself.
		if (localizedMessages != null && localizedMessages.containsKey(key)) {
			return localizedMessages.getProperty(key);
		} else if (defaultMessages != null && defaultMessages.containsKey(key)) {
			return defaultMessages.getProperty(key);
		} else {
			return key;
		}
	}
	
	/**
	 * Get the translated string value from an android string resource.
	 * If no translation is found, the resource string itself is returned.
	 * @param resId android resource id.
	 * @return translated string
	 */
	public String getString2(int resId) {
		return getMessage(context.getString(resId));
	}

	/**
	 * Same as getString2.
	 */
	public String getString(int resId) {
		return getString2(resId);
	}
	
	/**
	 * Replace placeholders such as %{some.message} with the actual
	 * translation from the default language or the current locale.
	 * 
	 * A missing message is replaced with its key, a null message with the empty string.
	 * 
	 * @param text message
	 * @return text with message replaced.
	 */
	public String replacePlaceholders(String text) {
		String output = null;
		
		// Null or empty input returns null. Text without "%{" is returned as is.
		if (TextUtils.isEmpty(text)) {
			output = null;
		} else if (!text.contains("%{")) {
			output = text;
		} else {
			StringBuffer sb = new StringBuffer();
			Matcher m = PLACEHOLDER_PATTERN.matcher(text);
			
			while (m.find()) {
				String key = m.group(1);
				// Strips "%{" and "}", e.g. "%{a.b}" becomes "a.b".
				key = key.substring(2, key.length() - 1);
				
				String message = getMessage(key);
				
				if (message == null) {
					message = "";
				}
				
				// Quoting stops "$" or "\" in a message being read as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(message));
			}
			
			m.appendTail(sb);
			
			output = sb.toString();
		}
		
		return output;
	}
}
