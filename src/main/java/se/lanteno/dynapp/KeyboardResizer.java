/*
 * Keeps the activity's content child as tall as the window's visible display frame, for example
 * above a soft keyboard. attach installs a global layout listener on the child. Each layout pass
 * compares the visible frame height with the last one seen and, on a change, sets the child's
 * height and requests a new layout.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes the activity content to the visible display frame.
 */
public class KeyboardResizer {

	public static void attach(Activity activity) {
		new KeyboardResizer(activity);
	}
	
    private final FrameLayout content;
    private View child;

    private FrameLayout.LayoutParams layoutParams;

    /**
     * Starts at 0, so the first layout pass always resizes.
     */
    private int visibleHeight;

    private KeyboardResizer(Activity activity) {
        content = (FrameLayout) activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);

        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                resize();
            }
        });

        layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
    }

    private void resize() {

        int frameHeight = getVisibleFrameHeight();

        if (frameHeight != visibleHeight) {

            int rootViewHeight = child.getRootView().getHeight();
            int gap = rootViewHeight - frameHeight;

            // gap is root height minus frame height, so this is the frame height plus the top
            // inset: a 1100 px frame with a 72 px inset gives 1172.
            layoutParams.height = rootViewHeight - gap + SystemUiInsets.getTopInset();
            
            content.requestLayout();

            visibleHeight = frameHeight;
        }
    }

    /**
     * Gets the visible height of the content child.
     *
     * @return the visible height of the content child
     */
    private int getVisibleFrameHeight() {

        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
