/*
 * Exposes one locally stored document as a ContentNode, reading values first from its property map
 * and, when a key is missing there, from a Couchbase Lite attachment of that name. Maps and lists
 * are converted to org.json objects on each read and wrapped as JsonContent or JsonContentArray.
 * An attachment is read by caching its content through LocalContentStore and returning the string
 * that call gives back. Keys that begin with an underscore are rejected by every keyed lookup and
 * skipped among the map entries in toJson.
 */
package se.lanteno.dynapp.content.local;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.content.JsonContentArray;

public class LocalContent implements ContentNode {
    public static final String LOG_TAG = LocalContent.class.getSimpleName();

    private final Map<String, Object> data;
    private final List<com.couchbase.lite.Attachment> attachments;

    public LocalContent(Map<String, Object> data, List<com.couchbase.lite.Attachment> attachments) {
        // Null arguments become empty collections, so the lookups below can read both without null
        // checks.
        this.data = (data != null) ? data : new HashMap<String, Object>();
        this.attachments = (attachments != null) ? attachments : new ArrayList<com.couchbase.lite.Attachment>();
    }

    /**
     * Underscore-prefixed keys are reported as not found rather than read, so callers see them as
     * absent.
     */
    private void checkKeyAllowed(String key) throws ContentNotFoundException {
        if (key.startsWith("_")) {
            throw new ContentNotFoundException();
        }
    }

    @Override
    public String getString(String key) throws ContentNotFoundException {
        checkKeyAllowed(key);

        Object value = data.get(key);
        // The attachment loop has no break, so when several attachments share the name the last
        // one read wins; a null from readAttachment also ends in ContentNotFoundException.
        if (value == null) {
            for (com.couchbase.lite.Attachment attachment : attachments) {
                if (attachment.getName().equals(key)) {
                    value = readAttachment(attachment);
                }
            }
        }
        if (value == null) {
            throw new ContentNotFoundException();
        }
        // Any stored type is returned through toString, so a number or a nested map comes back as
        // its string form.
        return value.toString();
    }

    @Override
    public String optString(String key) {
        return getStringOrDefault(key, null);
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        try {
            return getString(key);
        } catch (ContentNotFoundException e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key) {
        // Always throws; integer reads are not supported on this node.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(String key) {
        Object result;
        try {
            // A missing key becomes null, so callers cannot tell an absent key from a stored value
            // that toJsonValue could not convert.
            result = getValueOrThrow(key);
        } catch (ContentNotFoundException e) {
            result = null;
        }
        return result;
    }

    public Object getValueOrThrow(String key) throws ContentNotFoundException {
        Object result;

        checkKeyAllowed(key);

        Object value = data.get(key);
        // A present value of a type toJsonValue does not handle, such as a Long, yields null here
        // without throwing.
        if (value != null) {
            result = toJsonValue(value);
        } else {
            result = null;
            boolean found = false;

            // Unlike getString, this loop stops at the first attachment with the name, and found
            // stays true even when readAttachment returns null, so a failed read returns null
            // instead of throwing.
            for (com.couchbase.lite.Attachment attachment : attachments) {
                if (attachment.getName().equals(key)) {
                    result = readAttachment(attachment);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new ContentNotFoundException();
            }
        }
        return result;
    }

    @Override
    public ContentNode getObject(String key) throws ContentNotFoundException {
        ContentNode content = null;

        checkKeyAllowed(key);

        // Only the property map is searched: a nested map is converted and wrapped, a value that
        // already is a ContentNode is returned as is, and anything else counts as not found.
        Object value = data.get(key);
        if (value instanceof Map) {
            JSONObject object = mapToJson((Map<String, Object>) value);
            value = new JsonContent(object);
        }

        if (value instanceof ContentNode) {
            content = (ContentNode) value;
        } else {
            throw new ContentNotFoundException();
        }

        return content;
    }

    private JSONObject mapToJson(Map<String, Object> value) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            Object jsonValue = toJsonValue(entry.getValue());
            // Values toJsonValue cannot convert are dropped, so the key is absent from the result
            // rather than mapped to null.
            if (jsonValue != null) {
                try {
                    object.put(entry.getKey(), jsonValue);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Could not read value from map", e);
                }
            }
        }
        return object;
    }

    private JSONArray listToJson(List<Object> value) {
        JSONArray array = new JSONArray();
        for (Object item : value) {
            Object jsonValue = toJsonValue(item);
            // Unconvertible items are skipped, which shifts later items down: a list [1, 2L, 3]
            // becomes [1, 3].
            if (jsonValue != null) {
                array.put(jsonValue);
            }
        }
        return array;
    }

    private Object toJsonValue(Object value) {
        Object jsonValue = null;

        // Only these five boxed types pass through unchanged; maps and lists recurse, and every
        // other type, including Long and null, maps to null.
        if (value instanceof Integer ||
                value instanceof String ||
                value instanceof Float ||
                value instanceof Boolean ||
                value instanceof Double) {
            jsonValue = value;
        } else if (value instanceof Map) {
            jsonValue = mapToJson((Map<String, Object>) value);
        } else if (value instanceof List) {
            jsonValue = listToJson((List<Object>) value);
        }

        return jsonValue;
    }

    @Override
    public ContentArray getArray(String key) throws ContentNotFoundException {
        ContentArray array = null;

        checkKeyAllowed(key);

        Object value = data.get(key);
        // A list is converted and wrapped; a String is parsed as JSON array text, so "[1,2]" gives
        // a two-item array while malformed text ends as ContentNotFoundException.
        if (value instanceof List) {
            JSONArray arrayObject = listToJson((List<Object>) value);
            value = new JsonContentArray(arrayObject);
        }

        if (value instanceof ContentArray) {
            array = (ContentArray) value;
        } else if (value instanceof String) {
            try {
                array = new JsonContentArray((String) value);
            } catch (JSONException ignored) {
                // Break down into ContentNotFoundException
            }
        }

        if (array == null) {
            throw new ContentNotFoundException();
        }

        return array;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        // Underscore-prefixed map keys are skipped, and a value that toJsonValue turns into null
        // is left out because JSONObject.put with a null value removes the mapping.
        for (String key : data.keySet()) {
            try {
                checkKeyAllowed(key);
            } catch (ContentNotFoundException e) {
                continue;
            }
            object.put(key, toJsonValue(data.get(key)));
        }

        // Attachments are added after the map entries, so one whose name equals a map key replaces
        // that entry; attachment names are not checked against the underscore rule.
        for (com.couchbase.lite.Attachment attachment : attachments) {
            object.put(attachment.getName(), readAttachment(attachment));
        }

        return object;
    }

    private String readAttachment(com.couchbase.lite.Attachment attachment) {
        // Returns the string from LocalContentStore.cacheAttachment, or null when the revision is
        // missing or reading or caching fails.
        InputStream inputStream = null;
        String filePath = null;
        try {
            inputStream = attachment.getContent();
            if (attachment.getRevision() != null) {
                String mimeType = attachment.getRevision().getId();
                filePath = LocalContentStore.cacheAttachment(mimeType, inputStream);
            } else {
                Log.w(LOG_TAG, "Failed to get revision for " + attachment.toString());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to create temp file for document attachment.");
        } catch (com.couchbase.lite.CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not read attachment content.");
        } finally {
            // The stream is closed on every path, including after a failure and when no revision
            // was found; it is still null if getContent threw.
            IoUtils.closeQuietly((Closeable) inputStream);
        }

        return filePath;
    }
}
