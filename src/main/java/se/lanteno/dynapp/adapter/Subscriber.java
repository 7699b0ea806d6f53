/*
 * Single callback the event bus invokes for each event that matches a subscribed topic.
 */
package se.lanteno.dynapp.adapter;

public interface Subscriber {
    public void onEvent(Event e);
}
