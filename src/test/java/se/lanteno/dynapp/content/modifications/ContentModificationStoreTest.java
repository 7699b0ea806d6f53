/*
 * Tests ContentModificationStore, which keeps per-field edits for rows keyed by a content id and a
 * row uid. The store is a singleton that is initialized with a context before getInstance is
 * called. Each test therefore resets the static instance by reflection and initializes it anew.
 * getRow returns a row's merged fields, getContent wraps a content id's rows as JSON with content
 * and items, and clearContent removes the rows of one content id only.
 */
package se.lanteno.dynapp.content.modifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local edits of content rows are kept per content id and row uid, merged, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class ContentModificationStoreTest {
    private ContentModificationStore store;

    @Before
    public void setUp() throws Exception {
        // The instance is cleared first so that initialize builds a fresh one for this test's
        // application instead of keeping one from an earlier test.
        forgetStore();
        ContentModificationStore.initialize(RuntimeEnvironment.getApplication());
        store = ContentModificationStore.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        forgetStore();
    }

    private static void forgetStore() throws Exception {
        Field instance = ContentModificationStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void savedModificationsAreMergedPerContentAndCleared() throws Exception {
        store.saveModification("contacts", "u1", "name", "Anna");
        store.saveModification("contacts", "u1", "phone", "123");
        // Saving name again for u1 replaces the earlier value, so u1 ends with two keys: name and
        // phone.
        store.saveModification("contacts", "u1", "name", "Anna B");
        store.saveModification("contacts", "u2", "name", "Bert");
        // The same uid under another content id is kept apart from the contacts rows.
        store.saveModification("places", "u1", "name", "Home");

        JSONObject row = store.getRow("contacts", "u1");
        assertEquals(2, row.length());
        assertEquals("Anna B", row.getString("name"));
        assertEquals("123", row.getString("phone"));
        JSONObject content = store.getContent("contacts").toJson();
        assertEquals("contacts", content.getString("content"));
        JSONArray items = content.getJSONArray("items");
        // There are two rows, u1 and u2; the places row is not counted.
        assertEquals(2, items.length());

        store.clearContent("contacts");
        // A cleared row reads as null, not as an empty object.
        assertNull(store.getRow("contacts", "u1"));
        assertEquals(0, store.getContent("contacts").toJson().getJSONArray("items").length());
        assertEquals("Home", store.getRow("places", "u1").getString("name"));
    }

    @Test
    public void keptValuesStayAndANullValueErasesTheKeyAndThenTheRow() throws Exception {
        store.saveModification("contacts", "u1", "name", "Anna");
        store.saveModification("contacts", "u1", "phone", "123");
        // With overwrite set to false, the existing value is kept, so name stays Anna.
        store.saveModificationWithOverwrite("contacts", "u1", "name", "Legacy", false);
        assertEquals("Anna", store.getRow("contacts", "u1").getString("name"));

        // A null value removes the key, so u1 drops from two keys to one.
        store.saveModification("contacts", "u1", "name", null);
        assertEquals(1, store.getRow("contacts", "u1").length());
        // Removing the last key removes the row, so getRow returns null.
        store.saveModification("contacts", "u1", "phone", null);
        assertNull(store.getRow("contacts", "u1"));
    }
}
