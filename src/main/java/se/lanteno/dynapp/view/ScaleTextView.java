/*
 * A text view whose font size follows pinch gestures. The detector sees every touch before normal
 * text view handling, and its listener rescales the current size within fixed pixel bounds.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ScaleTextView extends android.support.v7.widget.AppCompatTextView {
    ScaleGestureDetector scaleDetector;

    public ScaleTextView(Context context) {
        super(context);
        setupDetector(context);
    }

    private void setupDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector d) {
            final float growth = d.getScaleFactor();
            float currentSize = getTextSize();

            float scaledTextSize = growth * currentSize;

            // Clamps only in the direction of the gesture. From 60 px, a factor of 1.2 gives 72,
            // which is cut to 65. Growing from 30 px by 1.1 gives 33, which is kept.
            if(growth > 1.0f && scaledTextSize > 65.0f) {
                scaledTextSize = 65.0f;
            } else if(growth < 1.0f && scaledTextSize < 35.0f) {
                scaledTextSize = 35.0f;
            }

            // Converts pixels back by scaled display density, e.g. 65 px at scaled density 2.0 gives 32.5.
            float scaleSize = scaledTextSize / getResources().getDisplayMetrics().scaledDensity;
            setTextSize(scaleSize);
            return true;
        }
    }
}
