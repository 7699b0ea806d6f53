/*
 * Subscriber for events from a collection. It uses the event's index to pick an item from the
 * content array, performs the JSON-declared action against that item, and then passes the event
 * and the item to a CollectionHandler. create reads the required "topic" field first.
 */
package se.lanteno.dynapp.adapter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentArray;

public class CollectionSubscriber implements Subscriber {
    private final Context context;
    private final String topic;
    private final JSONObject payload;
    private final ContentArray contentList;

    @SuppressWarnings("FieldCanBeLocal")
    private CollectionHandler handler;

    public static CollectionSubscriber create(Context context, JSONObject json, ContentArray contentList, CollectionHandler handler) throws JSONException {
        String topic = json.getString("topic");
        CollectionSubscriber c = new CollectionSubscriber(context, topic, json, contentList, handler);
        return c;
    }

  public CollectionSubscriber(Context context, String topic, JSONObject json, ContentArray contentList, CollectionHandler handler) {
        this.topic = topic;
        this.payload = json;
        this.context = context;
        this.contentList = contentList;
        this.handler = handler;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public void onEvent(Event event) {
        // Events built with the four-argument Event constructor carry index 0, so they act on the
        // first item.
        int index = event.getIndex();
        new Action.Builder().applyJson(context, payload, contentList.getItem(index)).buildAndPerform(context);
        // The handler runs only after the action has been performed, and it receives the same
        // item.
        this.handler.handle(event, contentList.getItem(index));
    }

    @Override
    public String toString() {
        return payload + "";
    }
}
