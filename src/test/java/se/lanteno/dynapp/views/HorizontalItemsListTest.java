/*
 * Lays out a HorizontalItemsList holding two image URIs and checks its RecyclerView has two
 * children, each with a thumbnail view.
 */
package se.lanteno.dynapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.R;

/** The picked images of an image field show as one thumbnail each. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalItemsListTest {

    @Test
    public void showsOneThumbnailPerItem() throws Exception {
        // The theme wrapper gives the view's inflated layout the app theme's attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        HorizontalItemsList list = new HorizontalItemsList(context);
        // Two file URIs, so two thumbnails are expected.
        list.setItems(new JSONArray("[\"file:///a.jpg\",\"file:///b.jpg\"]"));
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out before its children are counted; 1080 wide leaves room for both.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());

        RecyclerView items = (RecyclerView) list.findViewById(IdRes.itemlist);
        assertEquals(2, items.getChildCount());
        // The second child's itemthumb view shows each item gets its own thumbnail cell.
        assertTrue(items.getChildAt(1).findViewById(IdRes.itemthumb) != null);
    }
}
