/*
 * Turns a JSON action declaration into an event-bus subscriber. create reads the required "topic"
 * field and keeps the whole JSON as payload. Each onEvent then builds and performs an Action from
 * that payload against the bound content node.
 */
package se.lanteno.dynapp.adapter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentNode;

public class ActionSubscriber implements Subscriber {
    private final Context context;
    private final String topic;
    private final JSONObject payload;
    private final ContentNode content;

    /**
     * Throws JSONException when the declaration has no "topic" string, so no subscriber is created
     * without a topic.
     */
    public static ActionSubscriber create(Context context, JSONObject json, ContentNode content) throws JSONException {
        String topic = json.getString("topic");
        return new ActionSubscriber(context, topic, json, content);
    }

  private ActionSubscriber(Context context, String topic, JSONObject json, ContentNode content) {
        this.context = context;
        this.topic = topic;
        this.payload = json;
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public void onEvent(Event e) {
        Timber.d("Handling event: " + e);
        // A new Action is built for each event; the event itself is only logged and is not passed
        // to the builder.
        new Action.Builder().applyJson(context, payload, content, false).buildAndPerform(context);
    }

    @Override
    public String toString() {
        return payload + "";
    }
}
