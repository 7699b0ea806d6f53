package se.lanteno.dynapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.helpers.ContextUtils;

public class EventBusHelper {

    /**
     * Bus that ignores every call and never has a sticky event.
     */
    public static final EventBus NO_OP_EVENT_BUS = new EventBus() {

        @Override
        public void subscribe(Subscriber subscriber, String topic) {
        }

        @Override
        public void post(Event event) {
        }

        @Override
        public void clear() {
        }

        @Override
        public Event getSticky(String topic) {
            return null;
        }

        @Override
        public void unsubscribe(Subscriber subscriber) {
        }
    };

    /**
     * Resolves an event value by extracting the last sticky event value for the given topic.
     *
     * @return the resolved value or <code>null</code> if no value exists for the given topic.
     * @throws EventBusException if the given context is not an {@link se.lanteno.dynapp.adapter.EventBusProvider}.
     */
    public static String resolveEventValue(Context context, String topic) throws EventBusException {
        String result = null;
        if (context instanceof EventBusProvider) {
            // Extract and remove any query to resolve after event value is found
            String query = null;
            // Example: "event:user:name" becomes topic "event:user" and query "name". Only the
            // first colon after the prefix splits; later colons stay in the query.
            if (topic != null && topic.startsWith("event:")) {
                int offset = "event:".length();
                int queryIndex = topic.substring(offset).indexOf(":");
                if (queryIndex != -1) {
                    query = topic.substring(queryIndex + offset + 1);
                    topic = topic.substring(0, queryIndex + offset);
                }
            }
            // Looked up with the query removed, so the stored event's topic must match without it.
            Event event = ((EventBusProvider) context).getEventBus().getSticky(topic);
            if (event != null) {
              if (query != null) {
                  // The query is resolved as a key path into the event's JSON value; an unparsable
                  // value gives null.
                  result = event.resolveValue(context, query);
              } else {
                  result = event.getValue();
              }
            }
        } else {
            // Thrown whatever the topic is, including null.
            throw new EventBusException("Provided context: " + context + " is not an EventBusProvider.");
        }
        return result;
    }

    /**
     * Finds the {@link se.lanteno.dynapp.adapter.EventBus} of the activity hosting the view.
     *
     * @return the associated {@link se.lanteno.dynapp.adapter.EventBus} or <code>null</code> if a
     * matching bus was not found.
     */
    public static EventBus findEventBus(View view) {
        EventBus eventBus = null;
        // Null when no activity hosts the view or the activity doesn't provide a bus.
        Activity activity = ContextUtils.findActivity(view);
        if (activity instanceof EventBusProvider) {
            eventBus = ((EventBusProvider) activity).getEventBus();
                        }
                    return eventBus;
                }
}
