/*
 * Checks that ActionItem.getLabel takes the label for an entry's type from the app's resources in
 * the current locale: English under the default configuration, Swedish when Robolectric runs with
 * the sv qualifier.
 */
package se.lanteno.dynapp.view.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contact dialog labels each entry by its type in the device language. */
@RunWith(RobolectricTestRunner.class)
public class ActionItemTest {

    @Test
    public void labelsAreEnglishByDefault() {
        assertEquals("Mobile", new ActionItem("+46 70 123 45 67", ActionItem.ActionType.MOBILE)
                .getLabel(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "sv")
    public void labelsAreSwedishOnASwedishDevice() {
        // The sv qualifier applies to this test only, so the same MOBILE entry now gets the
        // Swedish label.
        assertEquals("Mobil", new ActionItem("+46 70 123 45 67", ActionItem.ActionType.MOBILE)
                .getLabel(RuntimeEnvironment.getApplication()));
    }
}
