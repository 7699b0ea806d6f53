package se.lanteno.dynapp.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Implements an event bus and supports wildcards for subscriptions, where:
 * <ul>
 *     <li>Publications are matched to subscriptions using equals()</li>
 *     <li>* matches anything</li>
 * </ul>
 */
public abstract class BaseEventBus implements EventBus {

    /**
     * Each subscriber appears once, mapped to all its topics; a second subscribe adds a topic to
     * that set rather than a new entry.
     */
    private Map<Subscriber, Set<String>> subscriptions = new HashMap<Subscriber, Set<String>>();
    /**
     * Holds the last event per topic; posting replaces any earlier event with the same topic.
     */
    protected Map<String, Event> stickyEvents = new HashMap<>();
    private int dispatchDepth = 0;
    private ArrayList<Subscriber> pendingUnsubscribes = new ArrayList<>();
    private ArrayList<PendingSubscription> pendingSubscriptions = new ArrayList<>();

    @Override
    public void post(Event event) {
        // Stored before dispatch so subscribers calling getSticky from onEvent already see this
        // event; removed again below if it is not sticky.
        stickyEvents.put(event.getTopic(), event);

        // Enter a dispatch operation (use depth to allow nested dispatches in a single thread)
        dispatchDepth++;

        // The map is never changed inside this loop, because subscribe and unsubscribe calls made
        // during dispatch are queued; changing a HashMap while iterating it would throw.
        for(Subscriber subscriber : subscriptions.keySet()) {
            Set<String> topics = subscriptions.get(subscriber);

            if (topics != null) {
                // A subscriber holding both "*" and the exact topic receives the event twice, once
                // for each matching topic.
                for(String topic : topics) {
                    if (topicMatches(topic, event.getTopic())) {
                        Timber.d(subscriber.getClass().getSimpleName() + " receiving event for topic: " + topic);
                        subscriber.onEvent(event);
                    }
                }
            }
        }

        if(!event.isSticky()) {
            stickyEvents.remove(event.getTopic());
        }

        // Exiting a dispatch operation
        dispatchDepth--;
        // Only the outermost post applies queued changes. Removals run before additions, so a
        // subscriber unsubscribed and resubscribed in one dispatch ends with only its new topic.
        if (dispatchDepth == 0) {
            // No dispatches ongoing (i.e. we are back at top-level), remove deferred subscribers
            for(Subscriber subscriber : pendingUnsubscribes) {
                subscriptions.remove(subscriber);
            }
            pendingUnsubscribes.clear();
            for(PendingSubscription pending : pendingSubscriptions) {
                addSubscription(pending.subscriber, pending.topic);
            }
            pendingSubscriptions.clear();
        }
    }

    private boolean topicMatches(String subscribedTopic, String eventTopic) {
        // Apart from "*", topics need exact, case-sensitive equality; there is no prefix or
        // pattern matching.
        return "*".equals(subscribedTopic) ? true : subscribedTopic.equals(eventTopic);
    }

    private void addSubscription(Subscriber subscriber, String topic) {
        Set<String> topics = subscriptions.get(subscriber);
        if (topics != null) {
            topics.add(topic);
            subscriptions.put(subscriber, topics);
        } else {
            Set<String> newSet = new HashSet<String>();
            newSet.add(topic);
            subscriptions.put(subscriber, newSet);
        }
    }

    @Override
    public Event getSticky(String topic) {
        Event result = stickyEvents.get(topic);
        if (result != null) {
            Timber.d("Requested last " + result);
        }
        return result;
    }

    @Override
    public void subscribe(Subscriber subscriber, String topic) {
        Timber.d("Subscriber: " + subscriber.getClass().getSimpleName() + ", subscribing to topic: " + topic);
        // If we are currently dispatching, defer any subscriptions until after the end of the dispatch
        if (dispatchDepth > 0) {
            pendingSubscriptions.add(new PendingSubscription(topic, subscriber));
        } else {
            addSubscription(subscriber, topic);
        }
    }

    @Override
    public void unsubscribe(Subscriber subscriber) {
        Timber.d("Subscriber: " + subscriber.getClass().getSimpleName() + ", unsubscribing from topic: " + subscriptions.get(subscriber));
        // If we are currently dispatching, defer the removals until after the end of the dispatch
        if (dispatchDepth > 0) {
            pendingUnsubscribes.add(subscriber);
        } else {
            this.subscriptions.remove(subscriber);
        }
    }

    @Override
    public void clear() {
        // Drops stored sticky events only; subscriptions are kept.
        stickyEvents.clear();
    }

    /**
     * A subscribe call made while a dispatch was running, applied once the outermost post
     * finishes.
     */
    private class PendingSubscription {
        private String topic;
        private Subscriber subscriber;

        PendingSubscription(String topic, Subscriber subscriber) {
            this.topic = topic;
            this.subscriber = subscriber;
        }
    }
}
