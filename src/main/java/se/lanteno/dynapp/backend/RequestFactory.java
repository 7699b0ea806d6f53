package se.lanteno.dynapp.backend;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;

public class RequestFactory {
    private static final String TAG = RequestFactory.class.getSimpleName();

    public static HttpRequestBase createRequest(Context context, JSONObject config, String uri, String postData) {
        HttpRequestBase request = null;
        // An empty or null body gives a plain GET and the config is never read.
        if (TextUtils.isEmpty(postData)) {
            request = new HttpGet(uri);
        } else {
            try {
                JSONObject payload = new JSONObject(postData);
                // The method match ignores case; config must be non-null once a body is present.
                if ("get".equalsIgnoreCase(config.optString("method", null))) {
                    request = createGetRequest(uri, payload);
                } else {
                    Map<String, File> files = new HashMap<String, File>();
                    Map<String, byte[]> byteArrays = new HashMap<String, byte[]>();
                    extractFiles(context, payload, files, byteArrays);
                    // With no file fields the request stays null and falls through to a POST of
                    // the unchanged body string.
                    if (!files.isEmpty() || !byteArrays.isEmpty()) {
                        request = createMultipartPost(uri, files, byteArrays, payload);
                    }
                }
            } catch (JSONException e1) {
                // A body that is not a JSON object is still posted as-is with a JSON content type.
                Log.i(TAG, "Could not resolve JSON from body, defaulting to POST as string.");
            }
            if (request == null) {
                request = createPostRequest(uri, postData);
            }
        }
        return request;
    }

    private static HttpGet createGetRequest(String uri, JSONObject payload) {
        return new HttpGet(BackendRequests.appendQuery(uri, payload));
    }

    private static HttpPost createMultipartPost(String uri, Map<String, File> files, Map<String, byte[]> byteArrays, JSONObject payload) {
        HttpPost post = new HttpPost(uri);
        List<Part> parts = new ArrayList<Part>();
        // A file that cannot be opened is logged and its part dropped; the request is still built
        // from the other parts.
        for (String fieldName : files.keySet()) {
            try {
                File file = files.get(fieldName);
                FilePart part = new FilePart(fieldName, file);
                parts.add(part);
            } catch (FileNotFoundException e1) {
                Log.e(TAG, "File not found: " + fieldName, e1);
            }
        }
        for (String fieldName : byteArrays.keySet()) {
            byte[] bytes = byteArrays.get(fieldName);
            // The field name is also used as the part's file name.
            ByteArrayPartSource source = new ByteArrayPartSource(fieldName, bytes);
            FilePart part = new FilePart(fieldName, source);
            parts.add(part);
        }
        // Fields left after extractFiles are sent as UTF-8 string parts; nested objects or arrays
        // go as their JSON text.
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = payload.opt(key);
            if (value != null) {
                StringPart stringPart = new StringPart(key, value.toString(), "UTF-8");
                parts.add(stringPart);
            }
        }
        Part[] partArray = parts.toArray(new Part[parts.size()]);
        MultipartEntity entity = new MultipartEntity(partArray);
        post.setEntity(entity);
        // The entity's own content type is used because it carries the multipart boundary.
        post.setHeader(entity.getContentType());
        return post;
    }

    /**
     * If the encoding is rejected, the post is returned without a body or content type.
     */
    static HttpPost createPostRequest(String uri, String postData) {
        HttpPost request = null;
        try {
            request = new HttpPost(uri);
            request.setEntity(new StringEntity(postData, "application/json", HTTP.UTF_8));
            request.setHeader(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            Log.e(TAG, "Could not send payload", e1);
        }
        return request;
    }

    // Moves file:// and content values out of the payload into the file and byte maps.
    private static void extractFiles(Context context, JSONObject payload, Map<String, File> files, Map<String, byte[]> byteArrays) {
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are read as their text, so numbers and booleans never match either
            // prefix.
            String value = payload.optString(key);
            if (value.startsWith("file://")) {
                String filePath = value.substring("file://".length());
                files.put(key, new File(filePath));
            }
            else if (context != null && value.startsWith("content")) {
                InputStream stream = null;
                try {
                    // Any value starting with "content" is read whole into memory; without a
                    // context such values stay in the payload as plain strings.
                    Uri uri = Uri.parse(value);
                    stream = context.getContentResolver().openInputStream(uri);
                    if (stream != null) {
                        byte bytes[] = IoUtils.readBytes(stream);
                        byteArrays.put(key, bytes);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Could not read contents of: " + value);
                } finally {
                    IoUtils.closeQuietly(stream);
                }
            }
        }
        // Keys are removed only after the loop so the payload's key iterator is not changed while
        // it is in use.
        for (Entry<String, File> entry : files.entrySet()) {
            payload.remove(entry.getKey());
        }
        for (Entry<String, byte[]> entry : byteArrays.entrySet()) {
            payload.remove(entry.getKey());
        }
    }
}
