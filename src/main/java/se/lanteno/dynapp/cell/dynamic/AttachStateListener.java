/*
 * Ties a Lifecycle to a view's window attachment, calling start when the view attaches and stop
 * when it detaches; nothing is reported until bind registers this listener on the view.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.view.View;

import se.lanteno.dynapp.adapter.Lifecycle;

public class AttachStateListener implements View.OnAttachStateChangeListener {
    private final Lifecycle listener;

    public AttachStateListener(Lifecycle listener) {
        this.listener = listener;
    }

    public void bind(View view) {
        view.addOnAttachStateChangeListener(this);
        // Start right away if the view is already attached to a window.
        if(view.getWindowToken() != null) {
            listener.start();
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        listener.start();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        listener.stop();
    }


}
