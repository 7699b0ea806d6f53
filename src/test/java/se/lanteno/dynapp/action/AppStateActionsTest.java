/*
 * Performs app-state actions from JSON through the shared perform helper on a freshly bootstrapped
 * app. It checks that set-language changes the texts LocalizationManager returns, and that an
 * empty language falls back to the device language. It checks that handle-link runs the first
 * matching rule from the link handler file named in root.json. It also checks that
 * content-provider-poke makes the named store followed, and that the action is not handled without
 * a parameter.
 */
package se.lanteno.dynapp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.lanteno.dynapp.action.DeviceActionsTest.perform;
import static se.lanteno.dynapp.action.UiActionsTest.literal;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.binder.LinkHandler;

/** Actions that change the app's own state: its environment, language and link rules. */
@RunWith(RobolectricTestRunner.class)
public class AppStateActionsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.bootstrap();
    }

    @Test
    public void setLanguageSwitchesTheTexts() throws Exception {
        // Initialised before the actions, so the same instance is read after each language switch.
        LocalizationManager.initialize(app);
        LocalizationManager texts = LocalizationManager.getInstance();
        assertTrue(perform(app, "{\"action\":\"set-language\",\"parameter\":\"sv\"}"));
        assertEquals("Visa inte igen", texts.getMessage("confirm.dont.show.again"));
        // Without a language the device's (English here) is followed again.
        assertTrue(perform(app, "{\"action\":\"set-language\",\"parameter\":\"\"}"));
        assertEquals("Don't show again", texts.getMessage("confirm.dont.show.again"));
    }

    @Test
    public void handleLinkRunsTheFirstMatchingRuleWithTheUrl() throws Exception {
        // root.json names links.json as its link handler. Rules are tried in order, so a news URL
        // runs the first rule even though the second pattern also matches it.
        AppRun.putItem(app, "root.json", "{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"linkhandler\":\"links.json\"}");
        AppRun.putItem(app, "links.json", "{\"rules\":["
                + "{\"pattern\":\"https://example\\\\.com/news/.*\",\"action\":\"toast\",\"parameter\":\"$url\"},"
                + "{\"pattern\":\"https://example\\\\.com/.*\",\"action\":\"toast\",\"parameter\":\"other\"}]}");
        // LinkHandler keeps its rules in a static instance. Clearing it before and after the test
        // makes it read the rules written here and keeps them from leaking into other tests.
        Field instance = LinkHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertTrue(perform(app, "{\"action\":\"handle-link\",\"parameter\":\"https://example.com/news/1\"}"));
        assertEquals("https://example.com/news/1", ShadowToast.getTextOfLatestToast());
        // A non-news URL skips the first rule and runs the second, whose parameter is fixed text.
        assertTrue(perform(app, "{\"action\":\"handle-link\",\"parameter\":\"https://example.com/shop\"}"));
        assertEquals("other", ShadowToast.getTextOfLatestToast());
        instance.set(null, null);
    }

    @Test
    public void contentProviderPokeMakesTheStoreFollowIt() throws Exception {
        AppRun.putItem(app, "root.json", "{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"documentstore\":\"stores.json\"}");
        AppRun.putItem(app, "stores.json", "{\"stores\":[{\"name\":\"news\",\"url\":\"http://localhost:8080/stores/news\"}]}");
        assertTrue(perform(app, "{\"action\":\"content-provider-poke\",\"parameter\":\"store://news\"}"));

        // Following completes after perform returns, so the test waits for it.
        AppRun.waitUntilFollowed(app, "store://news");
        // With no parameter there is no store to follow, and the action reports it was not
        // handled.
        assertFalse(perform(app, "{\"action\":\"content-provider-poke\"}"));
    }
}
