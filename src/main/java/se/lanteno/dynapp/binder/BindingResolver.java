/*
 * Turns JSON binding sources into values by looking up the source's "type" in a registry of
 * ValueSource handlers held by one shared instance. The static helpers parse or localize a source,
 * call resolve on that instance, and turn the result into a string where asked. resolve times the
 * chosen handler and applies any "operations" to a non-null result. When the value is null or the
 * source is malformed, it falls back to the "fallback" source. resolveKeys uses the same registry
 * to ask a handler which keys a source reads.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.binder.transform.OperationRegistry;
import se.lanteno.dynapp.binder.javascript.JavaScriptResolver;
import se.lanteno.dynapp.content.ContentNode;

public class BindingResolver {

	private final static String TAG = BindingResolver.class.getSimpleName();
	
	@Deprecated
	public static final Pattern VARIABLE_PATTERN = LocalizationManager.PLACEHOLDER_PATTERN;

	private static BindingResolver instance;
	
	/**
	 * Maps each type name to its handler; register fills it, while resolve and resolveKeys read
	 * it.
	 */
	private final Map<String, ValueSource> resolvers;
	
	/**
	 * Every built-in handler is registered here; a later registration with a type already present
	 * replaces the earlier one.
	 */
	private BindingResolver() {
		resolvers = new HashMap<String, ValueSource>();
		register(new LiteralSource());
		register(new LookupSource());
		register(new FormatSource());
		register(new SwitchHandler());
		register(new UnixTimeHandler());
		register(new CurrencyResolver());
		register(new DateFormatResolver());
		register(new BasicAuthHandler());
		register(new TimeIntervalHandler());
		register(new DictionaryResolver());
		register(new LocalModificationsSource());
        register(new SelectHandler());
		register(new UnreadCountHandler());
		register(new TimeSinceHandler());
		register(new JavaScriptResolver());
		register(new TimeUntilHandler());
    }
	
	/**
	 * Creates the shared resolver lazily on first call; later calls return the same instance.
	 */
	public static BindingResolver getInstance() {
		if (instance == null) {
			synchronized (BindingResolver.class) {
				if (instance == null) {
					instance = new BindingResolver();
				}
			}
		}
		return instance;
	}
	
	/**
	 * When "localizevalue" is true and the result is a string, placeholders are replaced again in
	 * the resolved value, after localizeSource has handled the raw source text.
	 */
	public static Object resolveValue(Context context, JSONObject source, ContentNode parent) {
		Object value = resolveField(context, source, parent, "value");
		if (value instanceof String && source.optBoolean("localizevalue", false)) {
			value = LocalizationManager.getInstance().replacePlaceholders((String) value);
		}
		return value;
	}
	
	public static Object resolveValue(Context context, String source, ContentNode parent) {
		return resolveValue(context, parseSource(source), parent);
	}
	
	public static Object resolveField(Context context, JSONObject source, ContentNode parent, String fieldName) {
		return  source == null ? null : getInstance().resolve(context, localizeSource(source), parent, fieldName);
	}
	
	/**
	 * Placeholders in the raw "value" text are only replaced when it contains "%{". The source is
	 * copied through its JSON text before the translated value is put, so the caller's object
	 * keeps its text. If translation changes nothing, the original object is returned.
	 */
	private static JSONObject localizeSource(JSONObject source) {
		String value = source.optString("value");
		if (value != null && value.contains("%{")) {
			String translated = LocalizationManager.getInstance().replacePlaceholders(value);
			if (!value.equals(translated)) {
				try {
					source = new JSONObject(source.toString());
					source.put("value", translated);
				} catch (JSONException e) {
					Log.e(TAG, "Could not copy source");
				}
			}
		}
		return source;
	}
	
	/**
	 * For example "$title" or "{"type":"lookup"}" gives true, while "Title" or an empty string
	 * gives false.
	 */
	public static boolean isBindingExpression(String value) {
		return value != null && value.length() != 0 &&
			(value.charAt(0) == '%' || value.charAt(0) == '{' || value.charAt(0) == '$');
	}
	
	/**
	 * Like resolveValue, but the result is turned into text with toString; null or empty text
	 * skips placeholder replacement.
	 */
	public static String resolveString(Context context, JSONObject source, ContentNode node, String fieldName) {
		Object value = resolveField(context, source, node, fieldName);
		String strValue = (value != null) ? value.toString() : null;
		if (!TextUtils.isEmpty(strValue) && source.optBoolean("localizevalue", false)) {
			strValue = LocalizationManager.getInstance().replacePlaceholders(strValue);
		}
		return strValue;
	}
	
	@Deprecated
	public static String localize(String text) {
		return LocalizationManager.getInstance().replacePlaceholders(text);
	}

	
	/**
	 * Builds {"type":"lookup","value":value}; if a put fails, an empty object is returned instead.
	 */
	public static JSONObject createLookupSource(String value) {
		JSONObject source = new JSONObject();
		
		try {
			source.put("type", "lookup");
			source.put("value", value);
		} catch (JSONException e) {
			Log.e(TAG, "Could not create lookup binding", e);
			source = new JSONObject();
		}
		
		return source;
	}
	
	public static String resolveString(Context context, JSONObject source, ContentNode node) {
		return resolveString(context, source, node, "value");
	}
	
	public static String resolveString(Context context, String source, ContentNode node) {
		return resolveString(context, parseSource(source), node);
	}
	
	/**
	 * The fallback source is only resolved when the first result is null; an empty string is kept
	 * as is.
	 */
	public static String resolveWithFallback(Context context, JSONObject source, JSONObject fallback, ContentNode node) {
		String resolved = resolveString(context, source, node);
		return resolved == null ? resolveString(context, fallback, node) : resolved;
	}
	
	public void register(ValueSource source) {
		resolvers.put(source.getType(), source);
	}
	
	/**
	 * A non-null value from the handler is returned at once, after any "operations" are applied. A
	 * null value, or a JSONException such as a missing "type", falls through to the "fallback"
	 * source. An unknown type returns null without trying the fallback.
	 */
	public Object resolve(Context context, JSONObject source, ContentNode parent, String fieldName) {
		Object result = null;
		
		if (source == null) {
			Log.w(TAG, "Resolving without source!");
		}
		else {
			try {
				String type = source.getString("type");
				ValueSource resolver = resolvers.get(type);
				if (resolver != null) {
					// Timing is only reported for non-null results that took over 2 ms on the main
					// thread.
					long start = System.currentTimeMillis();
					result = resolver.resolve(context, this, source, parent, fieldName);
					long timeSpent = System.currentTimeMillis() - start;
					if (result != null) {
						if (timeSpent > 2) {
							if (Looper.myLooper() == Looper.getMainLooper()) {
								// Only log slow binders on MainThread
								Timber.d("Resolving " + type + " binding took: " + timeSpent + " ms");
							}
						}
						
						if (source.has("operations")) {
							try {
								JSONArray operations = source.getJSONArray("operations");
								
								// If "operations" is not an array, the error is logged and the
								// unmodified result is returned.
								result = OperationRegistry.getInstance().applyAll(operations, result);
							}
							catch (JSONException e) {
								Log.e(TAG, "Could not perform value operations for source "+source);
							}
						}
						return result;
					}
				}
				else {
					Log.w(TAG, "Unknown type: " + type+", in source: "+source);
					return null;
                }
            } catch (JSONException e) {
            	// A missing or invalid "type" is only logged for sources that have no "config"
            	// key.
            	if (!source.has("config")) {
					Log.e(TAG, "Invalid source " + source, e);
            	}
            }
			
			if (source.has("fallback")) {
				// The fallback is read as text and parsed by parseSource, so it may be JSON, plain
				// text or a "$"-prefixed key.
				String fallback = source.optString("fallback");
				result = resolveValue(context, fallback, parent);
			}
		}
		return result;
	}

    public String resolveToString(Context context, JSONObject source, ContentNode parent, String fieldName) {
        Object obj = resolve(context, source, parent, fieldName);
        String value = null;
        if (obj != null) {
            value = obj instanceof String ? (String) obj : obj.toString();
        }
        return value;
    }
	
	/**
	 * Text that is not valid JSON still becomes a source: "$user.name" turns into a lookup of
	 * "user.name", while "Hello" becomes a literal "Hello". Null text gives null.
	 */
	public static JSONObject parseSource(String json) {
		try {
			return json != null ? new JSONObject(json) : null;
		} catch (JSONException e) {
			try {
				JSONObject source = new JSONObject();
				
				if (json.startsWith("$")) {
					source.put("type", "lookup");
					source.put("value", json.substring(1));					
				}
				else {
					source.put("type", "literal");
					source.put("value", json);
				}
				
				return source;
			} catch (JSONException ex) {
				return null;
			}
		}
	}

	public Set<String> resolveKeys(String jsonSource, ContentNode parent, String fieldName) {
		JSONObject source = parseSource(jsonSource);
		return resolveKeys(source, parent, fieldName);
	}
	
	/**
	 * Gives an empty immutable set when the source is null, lacks a "type" or names an unknown
	 * type; otherwise the handler reports the keys.
	 */
	public Set<String> resolveKeys(JSONObject source, ContentNode parent, String fieldName) {
		Set<String> result = Collections.emptySet();
		
		if (source == null) {
			Log.w(TAG, "Resolving without source!");
		}
		else {
			try {
				String type = source.getString("type");
				ValueSource resolver = resolvers.get(type);
				if (resolver != null) {
					result = resolver.getSources(this, source, parent, fieldName);
				}
				else {
					Log.w(TAG, "Unknown type: " + type+", in source: " + source);
				}
			} catch (JSONException e) {
				// Ignore though, return as not resolved
			}
		}
		return result;
	}

}
