package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.ReadStateManager;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "unreadcount": the unread count the {@link ReadStateManager} keeps for the key
 * "value" resolves to (a source, "$key" or the key itself).
 */
public class UnreadCountHandler implements ValueSource {

    @Override
    public String getType() {
        return "unreadcount";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        String countKey = BindingResolver.resolveString(context, json.optString(key, null), content);
        return countKey != null ? ReadStateManager.getInstance(context).getUnreadCount(countKey) : null;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        return resolver.resolveKeys(json.optString(key, null), content, "value");
    }
}
