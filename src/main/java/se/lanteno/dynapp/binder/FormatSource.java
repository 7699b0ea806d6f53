/*
 * Fills a template's #{key} placeholders from key paths, looking first in an optional injections
 * object and then in the bound content node. resolve scans the template left to right, copying
 * literal text and substituting each placeholder. getSources and parseKeys run the same scan to
 * report which keys the template reads. Injections are built once per resolve call into a
 * JsonContent node, which resolveInjectedValue consults before the content.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.JsonUtils;

/** Value source that formats a string using injections from other sources.
 */
public class FormatSource implements ValueSource {

    private static final String TAG = FormatSource.class.getSimpleName();

    @Override
    public String getType() {
        return "format";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content,
            String key) {
        String format = json.optString(key);
        boolean strict = json.optBoolean("strict", false);
        String encoding = json.optString("encoding", null);

        StringBuffer sb = new StringBuffer();
        // Injections are built before the scan, so every placeholder sees the same set; the result
        // is null when the json has no injections object.
        ContentNode injections = buildInjections(context, json, content);
        int pos = 0;
        boolean hasMore = format != null;
        while (hasMore) {
            int openBracket = format.indexOf("#{", pos);
            if (openBracket != -1) {
                int closeBracket = format.indexOf("}", openBracket + 2);
                if (closeBracket != -1) {
                    sb.append(format.substring(pos, openBracket));
                    String sourceKey = format.substring(openBracket + 2, closeBracket);
                    String value = resolveInjectedValue(context, sourceKey, injections, content, encoding);
                    // Strict mode: an empty value for any placeholder discards the output and
                    // returns null, e.g. "Hi #{name}" with no name yields null instead of "Hi ".
                    if (TextUtils.isEmpty(value) && strict) {
                        return null;
                    }
                    if (!TextUtils.isEmpty(value)) {
                        sb.append(value);
                    }
                    // Scanning resumes after the brace: "a#{x}b" with x="1" appends "a", then "1",
                    // then "b" on the next pass, giving "a1b".
                    pos = closeBracket + 1;
                } else {
                    // An opener without a closing brace is kept as literal text, so "a #{b" comes
                    // out unchanged.
                    sb.append(format.substring(pos));
                    hasMore = false;
                }
            } else {
                sb.append(format.substring(pos));
                hasMore = false;
            }
        }
        return sb.toString();
    }

    /**
     * Tries the injections first and falls back to the content when that gives null or empty; the
     * value is percent-encoded only when encode is "url".
     */
    private String resolveInjectedValue(Context context, String sourceKey, ContentNode injections, ContentNode content, String encode) {
        String value = null;
        if (injections != null) {
            value = KeyPathResolver.resolveKeyPathValue(context, injections, sourceKey);
        }
        if (TextUtils.isEmpty(value)) {
            value = KeyPathResolver.resolveKeyPathValue(context, content, sourceKey);
        }
        if (encode != null) {
            value = encodeIfUrl(value, encode);
        }
        return value;
    }

    /**
     * Returns a {@link ContentNode} containing all injections for this format source, or null if none are present.
     */
    private ContentNode buildInjections(Context context, JSONObject json, ContentNode content) {
        // Build injections source parameters
        ContentNode injections = null;
        // getJSONObject throws when injections is missing or not an object, and the empty catch
        // then leaves the result null.
        try {
            JSONObject injectSources = json.getJSONObject("injections");
            JSONObject injectValues = new JSONObject();

            Iterator<String> it = injectSources.keys();
            String source = null;
            while (it.hasNext()) {
                String key  = it.next();
                // Resolve sources from the content node (we only
                // support a single level of injections)
                source = BindingResolver.resolveString(context, injectSources.getString(key), content);
                // Each injection value is itself a binding expression resolved against the
                // content; a null result leaves that key out.
                if (source != null) {
                    // Try to parse strings as JSON
                    try {
                        // Strings starting with { or [ are stored as a parsed JSONObject or
                        // JSONArray; anything else, or text that fails to parse, is stored as the
                        // plain string.
                        if (source.startsWith("{")) {
                            injectValues.put(key, JsonUtils.parseJsonObject(source));
                        } else if (source.startsWith("[")) {
                            injectValues.put(key, JsonUtils.parseJsonArray(source));
                        }
                    } catch (JSONException e) {
                        Timber.d("JSON parsing failed for string: " + source);
                    }
                    // Use source value as is, if parsing failed
                    if (!injectValues.has(key)) {
                        injectValues.put(key, source);
                    }
                }
            }
            injections = new JsonContent(injectValues);
        } catch (JSONException e) {
        }
        return injections;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        // Reports the placeholder names plus, for each injection, the keys the resolver finds in
        // its expression; an unreadable injection is logged and skipped.
        String pattern = json.optString(key);
        Set<String> sources = parseKeys(pattern);

        JSONObject injections = json.optJSONObject("injections");
        if (injections != null) {
            Iterator<String> it = injections.keys();
            while (it.hasNext()) {
                String k = it.next();
                try {
                    String source = injections.getString(k);
                    sources.addAll(resolver.resolveKeys(source, content, key));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not add injection keys", e);
                }
            }
        }

        return sources;
    }

    /**
     * Repeats the scan from resolve without building output; a HashSet collapses repeats, so
     * "#{a}-#{a}" gives the single key a.
     */
    private Set<String> parseKeys(String pattern) {
        HashSet<String> keys = new HashSet<>();
        boolean hasMore = pattern != null;
        int pos = 0;
        while (hasMore) {
            int openBracket = pattern.indexOf("#{", pos);
            if (openBracket != -1) {
                int closeBracket = pattern.indexOf("}", openBracket + 2);
                if (closeBracket != -1) {
                    String key = pattern.substring(openBracket + 2, closeBracket);
                    keys.add(key);
                    pos = closeBracket + 1;
                } else {
                    hasMore = false;
                }
            } else {
                hasMore = false;
            }
        }
        return keys;
    }

    /**
     * Encodes only when contentType is "url" and s is non-null, using UTF-8 form encoding, e.g. "a
     * b&c" becomes "a+b%26c".
     */
    public static String encodeIfUrl(String s, String contentType) {
        if (s != null && "url".equals(contentType)) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Failed to encode", e);
            }
        }
        return s;
    }
}
