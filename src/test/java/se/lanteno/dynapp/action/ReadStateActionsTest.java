/*
 * Performs read-state actions and records what a registered BadgeReceiver is told. setUp
 * bootstraps the app and registers a receiver holding the unread key news and the item keys news-1
 * and news-2. The receiver appends one line per callback to badgeChanges, and tearDown unregisters
 * it. Tests check ReadStateManager's read flags and the exact callback sequence for mark-read,
 * mark-unread, mark-all-read and reset-unread-count. They also check that unloadable content is
 * reported as not handled.
 */
package se.lanteno.dynapp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.lanteno.dynapp.action.DeviceActionsTest.perform;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.BadgeReceiver;
import se.lanteno.dynapp.ReadStateManager;

/** Actions that change what the user has read, and the badges that show it. */
@RunWith(RobolectricTestRunner.class)
public class ReadStateActionsTest {

    private Application app;
    /**
     * Entries read as count [...], item key or items [...], in the order the callbacks arrived.
     */
    private final List<String> badgeChanges = new ArrayList<String>();
    private BadgeReceiver badge;

    @Before
    public void setUp() throws Exception {
        app = AppRun.bootstrap();
        badge = new BadgeReceiver() {
            @Override
            public void onUnreadKeysChanged(Set<String> keys) {
                badgeChanges.add("count " + keys);
            }

            @Override
            public void onItemKeyChanged(String key) {
                badgeChanges.add("item " + key);
            }

            @Override
            public void onItemKeysChanged(Set<String> keys) {
                // Copied into a TreeSet so the keys print sorted, whatever the set's own iteration
                // order.
                badgeChanges.add("items " + new TreeSet<String>(keys));
            }
        };
        // The receiver is given its keys before it is registered.
        badge.addUnreadKey("news");
        badge.addItemKey("news-1");
        badge.addItemKey("news-2");
        badge.register(app);
    }

    @After
    public void tearDown() {
        // Unregistering stops one test's receiver from hearing the next test's changes.
        badge.unregister(app);
    }

    @Test
    public void markReadAndMarkUnreadChangeTheItemAndItsBadge() throws Exception {
        ReadStateManager readState = ReadStateManager.getInstance(app);
        assertTrue(perform(app, "{\"action\":\"mark-read\",\"parameter\":\"news-1\"}"));
        assertTrue(readState.isRead("news-1"));
        assertTrue(perform(app, "{\"action\":\"mark-unread\",\"parameter\":\"news-1\"}"));
        assertFalse(readState.isRead("news-1"));
        // Each change to a single item yields one item callback: two changes give two entries.
        assertEquals(Arrays.asList("item news-1", "item news-1"), badgeChanges);
    }

    @Test
    public void markAllReadMarksEachItemOfTheContent() throws Exception {
        AppRun.putItem(app, "news.json", "{\"items\":[{\"id\":\"news-1\"},{\"id\":\"news-2\"}]}");
        // itemkey $id takes each item's id field as its read key, giving news-1 and news-2.
        AppRun.putItem(app, "config-markall.json", "{\"content\":\"news.json\",\"itemkey\":\"$id\"}");
        assertTrue(perform(app, "{\"action\":\"mark-all-read\",\"config\":\"config-markall.json\"}"));

        assertTrue(ReadStateManager.getInstance(app).isRead("news-1"));
        assertTrue(ReadStateManager.getInstance(app).isRead("news-2"));
        // Marking all items yields one items callback holding both keys, not one callback per
        // item.
        assertEquals(Arrays.asList("items [news-1, news-2]"), badgeChanges);
    }

    @Test
    public void markAllReadOnContentThatDoesNotLoadIsNotHandledInsteadOfCrashing() throws Exception {
        AppRun.putItem(app, "config-markall.json", "{\"content\":\"missing.json\",\"itemkey\":\"$id\"}");
        assertFalse(perform(app, "{\"action\":\"mark-all-read\",\"config\":\"config-markall.json\"}"));
        // Content that does not load leaves every item and badge unchanged.
        assertTrue(badgeChanges.isEmpty());
    }

    @Test
    public void resetUnreadCountClearsTheCountOfItsKey() throws Exception {
        assertTrue(perform(app, "{\"action\":\"reset-unread-count\",\"parameter\":\"news\"}"));
        assertEquals(Arrays.asList("count [news]"), badgeChanges);
        // Without a key parameter the action is not handled.
        assertFalse(perform(app, "{\"action\":\"reset-unread-count\"}"));
    }
}
