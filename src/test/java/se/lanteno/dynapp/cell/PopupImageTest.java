/*
 * Inflates the layout with no parent, so its root view is returned and its class can be checked
 * directly. The context wraps the application in AppTheme so theme attributes the layout uses can
 * resolve.
 */
package se.lanteno.dynapp.cell;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.DynappResources;
import se.lanteno.dynapp.R;

/** The layout registered for the "popup-image" cell key builds a PopupImage whose image ViewBinder finds by tag. */
@RunWith(RobolectricTestRunner.class)
public class PopupImageTest {

    @Test
    public void popupImageCellHasATaggedImage() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View cell = LayoutInflater.from(context).inflate(DynappResources.LayoutIds.popupimage, null, false);

        assertTrue(cell instanceof PopupImage);
        // findViewWithTag searches the root and all its descendants.
        assertTrue(cell.findViewWithTag("image") instanceof ImageView);
    }
}
