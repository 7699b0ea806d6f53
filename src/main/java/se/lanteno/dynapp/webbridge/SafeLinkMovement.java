/*
 * Link movement method that catches any exception raised while the base class handles a touch on a
 * link, logs it with the text, and reports the touch as handled, so the exception does not leave
 * this method. One lazily created shared instance is handed out.
 */
package se.lanteno.dynapp.webbridge;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovement extends LinkMovementMethod {

    private static SafeLinkMovement instance;

    public static SafeLinkMovement getInstance() {
        if( instance == null ) {
            synchronized (SafeLinkMovement.class) {
                if( instance == null ) {
                    instance = new SafeLinkMovement();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        boolean handled;
        try {
            handled = super.onTouchEvent(widget, buffer, event);
        } catch( Exception e ) {
            // Reporting the failed event as handled keeps it from being treated as unconsumed by
            // the TextView.
            handled = true;
            Log.w(SafeLinkMovement.class.getName(), "Ignored unknown link: " + buffer);
        }
        return handled;
    }

}
