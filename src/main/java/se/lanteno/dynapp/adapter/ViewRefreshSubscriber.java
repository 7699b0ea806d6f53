/*
 * Refreshes a view on every event it receives, whatever the event's topic or value.
 */
package se.lanteno.dynapp.adapter;

import se.lanteno.dynapp.view.form.Refreshable;

public class ViewRefreshSubscriber implements Subscriber {
    private final Refreshable view;

    public ViewRefreshSubscriber(Refreshable view) {
        this.view = view;
    }

    @Override
    public void onEvent(Event event) {
        view.refresh();
    }
}
