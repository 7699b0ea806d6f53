/*
 * Adapts a Runnable to the Subscriber interface, running it on every event and ignoring the event
 * itself.
 */
package se.lanteno.dynapp.adapter;

public class CallbackSubscriber implements Subscriber {

    private Runnable callback;

    public CallbackSubscriber(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(Event event) {
        callback.run();
    }
}
