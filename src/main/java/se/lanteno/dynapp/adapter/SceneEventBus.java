package se.lanteno.dynapp.adapter;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * SceneEventBus is intended to be used as a Scene Event Bus, meaning that it has
 * a parent bus which it listens to for app-wide events, and that it is able to
 * store scene events and send them back to the scene, but not app-wide events with its
 * scene stickies.
 */
public class SceneEventBus extends BaseEventBus implements Subscriber {

    private EventBus parentBus;

    public SceneEventBus(EventBus parent, Bundle savedInstanceState) {
        parentBus = parent;
        // Subscribes to every parent topic, so app-wide events also reach this scene's
        // subscribers.
        parentBus.subscribe(this, "*");
        if (savedInstanceState != null && savedInstanceState.containsKey("stateSceneEventBus")) {
            Parcelable[] savedSceneEvents = savedInstanceState.getParcelableArray("stateSceneEventBus");
            restoreStickyEvents(savedSceneEvents);
        }
    }

    private void restoreStickyEvents(Parcelable[] savedSceneEvents) {
        if (savedSceneEvents != null) {
            for (int i = 0; i < savedSceneEvents.length; i++) {
                // Restored only as sticky events; they are not redelivered to subscribers.
                Event e = (Event) savedSceneEvents[i];
                stickyEvents.put(e.getTopic(), e);
            }
        }
    }

    @Override
    /**
     * Posts the given event to this bus (if it is a scene event), and to the parent bus if it is an
     * application event. In other words, it uses scope to determine where the event should be posted.
     */
    public void post(Event event) {
        // Application events go only to the parent, which forwards them back through onEvent, so
        // scene subscribers still receive them.
        if(event.getScope() == EventScope.APPLICATION) {
            parentBus.post(event);
        } else {
            super.post(event);
        }
    }

    @Override
    public Event getSticky(String topic) {
        Event result = super.getSticky(topic);
        // A scene sticky takes precedence over the parent's event for the same topic.
        if(result == null) {
            result = parentBus.getSticky(topic);
        }
        return result;
    }

    /**
     * Unsubscribes the bus from its parent bus.
     */
    public void release() {
        // Until this is called, the parent keeps delivering every event to this bus.
        parentBus.unsubscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        // Forwarded events are also stored here as stickies; saveState filters them out by scope.
        super.post(event);
    }

    public void saveState(Bundle outState) {
        // Only scene-scoped stickies are saved; nothing is written when there are none.
        if (hasSceneEvents()) {
            outState.putParcelableArray("stateSceneEventBus", toParcelableArray());
        }

    }

    private boolean hasSceneEvents() {
        return sceneEvents().size() > 0;
    }

    private Parcelable[] toParcelableArray() {
        Map<String, Event> events = sceneEvents();
        Parcelable[] parcelables = new Parcelable[events.size()];
        int i = 0;
        for (Map.Entry<String, Event> entry : events.entrySet()) {
            parcelables[i++] = entry.getValue();
        }
        return parcelables;
    }

    private Map<String, Event> sceneEvents() {
        Map<String, Event> sceneEvents = new HashMap<>();
        for (Map.Entry<String, Event> entry : stickyEvents.entrySet()) {
            if (entry.getValue().getScope() == EventScope.SCENE) {
                sceneEvents.put(entry.getKey(), entry.getValue());
            }
        }
        return sceneEvents;
    }
}
