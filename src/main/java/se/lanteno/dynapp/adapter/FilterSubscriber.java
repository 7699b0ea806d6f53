/*
 * Filters a Filterable widget when an event arrives. create accepts either a JSON declaration with
 * "topic" and "value", both resolved through BindingResolver against the content, or a plain
 * string that is used as the topic as is. onEvent filters with the declared value, or with the
 * event's own value when none was declared.
 */
package se.lanteno.dynapp.adapter;

import android.content.Context;
import android.widget.Filterable;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class FilterSubscriber implements Subscriber {

    private final Filterable filterable;
    private final String topic;
    private final String value;

    private FilterSubscriber(Filterable filterable, String topic, String value) {
        this.filterable = filterable;
        this.topic = topic;
        this.value = value;
    }

    public static FilterSubscriber create(Filterable filterable, Context context, String json, ContentNode content) {
        String value = null;
        String topic = json;
        try {
            JSONObject filterDeclaration = new JSONObject(json);
            String resolvedTopic = BindingResolver.resolveString(context, filterDeclaration.getString("topic"), content);
            value = filterDeclaration.getString("value");
            value = BindingResolver.resolveString(context, value, content);
            // The topic is assigned only after both fields are read and resolved. A declaration
            // missing "value" therefore keeps the raw string as the topic and leaves value null.
            topic = resolvedTopic;
        } catch (JSONException e) {
            // Not a complete JSON declaration, the given string is kept as topic
        }
        return new FilterSubscriber(filterable, topic, value);
    }

    @Override
    public void onEvent(Event event) {
        if (event != null) {
            String filterValue = value == null ? event.getValue() : value;
            filterable.getFilter().filter(filterValue);
        }
    }

    public String getTopic() {
        return topic;
    }
}
