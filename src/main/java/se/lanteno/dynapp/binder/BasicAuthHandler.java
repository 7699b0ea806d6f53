/*
 * Resolves the username and password bindings against the content and joins them as user:password.
 * The result is base64-encoded into a Basic header value. getSources returns the keys both
 * bindings depend on.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "basicauth": an HTTP Basic authorization value ("Basic " + base64 of
 * user:password) from the sources "username" and "password"; null when either is missing.
 */
public class BasicAuthHandler implements ValueSource {

    @Override
    public String getType() {
        return "basicauth";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        String username = BindingResolver.resolveString(context, json.optString("username", null), content);
        String password = BindingResolver.resolveString(context, json.optString("password", null), content);
        if (username == null || password == null) {
            return null;
        }
        try {
            // For example "user" and "pw" give "Basic dXNlcjpwdw=="; NO_WRAP keeps the value on
            // one line, as a header needs.
            return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            return null;
        }
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        // A set, so a key both bindings use appears once.
        Set<String> sources = new HashSet<String>(resolver.resolveKeys(json.optString("username", null), content, "value"));
        sources.addAll(resolver.resolveKeys(json.optString("password", null), content, "value"));
        return sources;
    }
}
