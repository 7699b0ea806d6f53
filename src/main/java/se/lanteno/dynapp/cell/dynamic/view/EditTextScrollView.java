/*
 * Wraps one AppCompatEditText in a NestedScrollView so that long text can scroll inside the cell.
 * Touches on the scroll view first go through a gesture detector. Its listener hands down, tap-up
 * and long-press events to the EditText as well, and the scroll view's own handling covers the
 * rest.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class EditTextScrollView extends NestedScrollView {

    private final android.support.v7.widget.AppCompatEditText editText;

    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    public EditTextScrollView(Context context) {
        this(context, null);
    }

    public EditTextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new android.support.v7.widget.AppCompatEditText(context);
        // The EditText spans the full width, grows with its content and has no padding, so the
        // scroll view scrolls over the text itself.
        editText.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setPadding(0, 0, 0, 0);
        addView(editText);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, new TouchForwarder());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector consumes skip the scroll view's own handling: every down, and the up
        // that ends a tap. Events it does not consume, such as drags, fall through to super.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public android.support.v7.widget.AppCompatEditText getEditText() {
        return editText;
    }

    /**
     * Returns true from onDown and onSingleTapUp, so the detector reports those events as handled.
     */
    private class TouchForwarder extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            editText.onTouchEvent(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            editText.onTouchEvent(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            editText.onTouchEvent(e);
        }

    }

}
