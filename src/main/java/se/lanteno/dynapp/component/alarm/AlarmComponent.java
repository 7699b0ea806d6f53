/*
 * Schedules delayed, optionally repeating alarms that post a "done" event on the shared bus. Each
 * action's parameter is parsed into an AlarmRequest; "set" replaces any timer with the same
 * request id, and "cancel" removes it. Each timer runs as a SessionTask on a per-id main-looper
 * Handler and fires only if the session token is unchanged. Application state events toggle a
 * paused flag: a timer that runs while paused, after the session has changed, is queued, and the
 * queue is flushed when the app returns to the foreground.
 */
package se.lanteno.dynapp.component.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import android.text.TextUtils;
import java.util.Map;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.Subscriber;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.InvalidRequestException;

public class AlarmComponent extends AbstractComponent implements Subscriber {

    /**
     * Holds one Handler per request id, created on first schedule and kept after cancel so it can
     * be reused.
     */
    private Map<String, Handler> handlers = new HashMap<String, Handler>();
    private boolean paused;
    /**
     * Holds, in arrival order, the requests whose timer ran while paused after the session had
     * changed.
     */
    private List<AlarmRequest> pendingAlarms = new ArrayList<AlarmRequest>();

    public AlarmComponent(Context context) {
        super(context);
        // Subscribing in the constructor means state changes are seen from the moment the manager
        // creates this component.
        subscribe();
    }

    private void subscribe() {
        getEventBus().subscribe(this, "event:application/state");
    }

    @Override
    public boolean handle(Context context, Action action) {
        boolean handled = false;

        AlarmRequest request;
        try {
            request = AlarmRequest.parse(action.getParameter());
        } catch (InvalidRequestException e) {
            Timber.d("Could not parse request: " + action.getParameter());
            return handled;
        }

        String actionString = request.getAction();
        // "cancel" reports handled only if a timer for that id was scheduled at some point.
        if ("cancel".equals(actionString)) {
            handled = cancel(request.getRequestId());
        } else if ("set".equals(actionString)) {
            // Cancelling first makes a repeated "set" for the same id replace the earlier timer
            // instead of adding a second one.
            cancel(request.getRequestId());
            schedule(request);
            // An immediate request posts one done event now and another when the delay elapses.
            if (request.isImmediate()) {
                postDoneEvent(request);
            }
            handled = true;
        } else {
            Timber.w("Unsupported method " + actionString + " for request " + request);
        }
        return handled;
    }

    private boolean cancel(String requestId) {
        boolean handled;
        Handler handler = handlers.get(requestId);
        if (handler != null) {
            // Passing null removes every pending callback and message on this id's handler.
            handler.removeCallbacksAndMessages(null);
            handled = true;
        } else {
            handled = false;
        }
        // Queued paused alarms for this id are dropped too, so a cancel also stops them from
        // firing on resume.
        for (Iterator<AlarmRequest> it = pendingAlarms.iterator(); it.hasNext();) {
            if (TextUtils.equals(requestId, it.next().getRequestId())) {
                it.remove();
            }
        }
        return handled;
    }

    private void schedule(final AlarmRequest request) {
        Handler handler = getHandler(request.getRequestId());
        
        // The task captures the session token now. When it runs with the same token it fires;
        // otherwise it is queued only if paused, and is dropped if not.
        SessionTask task = new SessionTask(getAppContext()) {
            
            @Override
            public void onSessionValid() {
                fireAlarm(request);
            }
            
            @Override
            public void onSessionChanged() {
                if(paused){
                    pendingAlarms.add(request);
                }
            }
        };
        // Uses the request's delay, which is 1000 ms unless the URI sets "delay".
        handler.postDelayed(task, request.getDelayMillis());
    }

    private void fireAlarm(AlarmRequest request) {
        postDoneEvent(request);
        // A repeating alarm is rescheduled with the same delay, and its new task captures the
        // session token current at that moment.
        if (request.isReoccurring()) {
            schedule(request);
        } else {
            // Removes any queued copies of a finished one-shot alarm.
            cancel(request.getRequestId());
        }
    }

    private void postDoneEvent(AlarmRequest request) {
        // For request id "7", the topic is "event:alarm/7/done".
        getEventBus().post(new Event(EventScope.APPLICATION, "event:alarm/" + request.getRequestId() + "/done", "done", false));
    }

    private Handler getHandler(String id) {
        Handler handler = handlers.get(id);
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handlers.put(id, handler);
        }
        return handler;
    }

    @Override
    public void onEvent(Event event) {
        if ("event:application/state".equals(event.getTopic())) {
            // Any value other than "foreground" pauses.
            if ("foreground".equals(event.getValue())) {
                resume();
            } else {
                pause();
            }
        }
    }

    private void resume() {
        paused = false;
        // Takes each entry from the head before firing it, so a fire that reschedules or cancels
        // the same id sees a queue that no longer holds this entry.
        while (!pendingAlarms.isEmpty()) {
            fireAlarm(pendingAlarms.remove(0));
        }
    }

    private void pause() {
        paused = true;
    }

    /**
     * Raw factory whose create returns the component as an Object. Its name "alarm" makes the
     * action key "system-component-alarm".
     */
    public static class Factory implements ComponentFactory {

        @Override
        public Object create(Context context) {
            return createComponent(context);
        }

        public Component createComponent(Context context) {
            return new AlarmComponent(context);
        }

        @Override
        public String getName() {
            return "alarm";
        }

    }
}
