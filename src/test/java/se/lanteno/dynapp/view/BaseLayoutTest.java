/*
 * Inflates the base layout with the app theme and checks that each view id screens look up is
 * present with the expected widget class, and that the header and footer containers sit directly
 * under the root.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.R;

/** Every screen starts from the base layout, with the views DynappBaseFragment looks up and casts. */
@RunWith(RobolectricTestRunner.class)
public class BaseLayoutTest {

    @Test
    public void baseLayoutHoldsTheViewsEveryScreenFillsIn() {
        // The layout is inflated with the app theme, so theme attributes it uses resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // With no parent and attach false, the returned view is the layout's own top view, which
        // must be a RelativeLayout for the cast.
        RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(LayoutIds.base, null, false);

        // instanceof is false for null, so each check also proves the id is present.
        assertTrue(root.findViewById(IdRes.backgroundImage) instanceof ImageView);
        assertTrue(root.findViewById(IdRes.contentProgressBar) instanceof ProgressBar);
        assertTrue(root.findViewById(IdRes.content) instanceof FrameLayout);
        assertTrue(root.findViewById(IdRes.tooltip) instanceof FrameLayout);
        assertTrue(root.findViewById(IdRes.vendorLogo) instanceof ImageView);
        // Empty header and footer containers are removed from the root, so they are its children.
        assertSame(root, root.findViewById(IdRes.headerContainer).getParent());
        assertSame(root, root.findViewById(IdRes.footerContainer).getParent());
        // The header container must be a FrameLayout, as the content and tooltip ones are.
        assertTrue(root.findViewById(IdRes.headerContainer) instanceof FrameLayout);
    }
}
