/*
 * Contract for posting events, subscribing by topic, unsubscribing, reading the last sticky event
 * for a topic, and clearing.
 */
package se.lanteno.dynapp.adapter;

public interface EventBus {

    public void post(Event event);

    public Event getSticky(String topic);

    public void subscribe(Subscriber subscriber, String topic);

    public void unsubscribe(Subscriber subscriber);

    public void clear();
}
