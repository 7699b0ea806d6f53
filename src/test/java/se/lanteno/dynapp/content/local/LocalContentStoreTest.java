package se.lanteno.dynapp.content.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/** Saved local content is found again by local:// queries, also after the store is opened anew. */
@RunWith(RobolectricTestRunner.class)
public class LocalContentStoreTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing here makes each test open the store against its own application rather than
        // reuse an instance cached by an earlier test.
        forgetOpenStore();
    }

    @After
    public void tearDown() throws Exception {
        forgetOpenStore();
    }

    /** Drops the process-wide store and its cached queries, as a new process starts without them. */
    private static void forgetOpenStore() throws Exception {
        // These field names must match LocalContentStore's private statics; renaming them there
        // makes this line throw NoSuchFieldException.
        Field instance = LocalContentStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cache is cleared too; otherwise a query repeated after reopening could be answered
        // from memory and would not show that the data was persisted.
        Field queryCache = LocalContentStore.class.getDeclaredField("queryCache");
        queryCache.setAccessible(true);
        ((Map<?, ?>) queryCache.get(null)).clear();
    }

    /**
     * All values are strings, yet _sort still orders rank numerically, as the first test checks.
     */
    private static ContentDocument note(String owner, String rank, String title) {
        return ContentDocument.builder().setType("note").putProperty("owner", owner)
                .putProperty("rank", rank).putProperty("title", title).build();
    }

    /**
     * Returns the items array of a list query, so callers use it only for queries that yield a
     * ContentNode.
     */
    private ContentArray load(String query) throws Exception {
        ContentNode result = (ContentNode) new LocalContentProvider(context).load(query);
        return result.getArray("items");
    }

    @Test
    public void savedDocumentsAreFoundInOrderDeletedByQueryAndStillThereAfterReopening() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("picture bytes".getBytes("UTF-8"));
        out.close();
        ContentDocument withPhoto = note("anna", "10", "second");
        withPhoto.getAttachments().add(new Attachment("photo", "image/png", "file://" + photo.getPath()));
        LocalContentStore store = LocalContentStore.getInstance(context);
        assertTrue(store.save(withPhoto));
        assertTrue(store.save(note("anna", "2", "first")));
        // A third note with another owner, which the owner filter must exclude.
        assertTrue(store.save(note("bert", "1", "other owner")));

        // "2" and "10" sort as numbers.
        ContentArray items = load("local://note?owner=anna&_sort=rank");
        // Two of the three notes match the owner. They are ordered by rank 2 and then rank 10, so
        // first comes before second, whereas a string sort would put 10 first.
        assertEquals(2, items.size());
        assertEquals("first", items.getItem(0).getString("title"));
        assertEquals("second", items.getItem(1).getString("title"));
        String photoUri = items.getItem(1).getString("photo");
        assertEquals("picture bytes", IoUtils.readString(new FileInputStream(photoUri.substring("file://".length()))));

        // Owner and title must both match, so only the rank 2 note is deleted.
        assertTrue(store.deleteMatching(QueryUriParser.parse("local://note?owner=anna&title=first")));
        // Reopening before the next query means the result must come from persisted data, not from
        // the earlier store or its cache.
        forgetOpenStore();

        items = load("local://note?owner=anna&_sort=rank");
        assertEquals(1, items.size());
        assertEquals("second", items.getItem(0).getString("title"));
        photoUri = items.getItem(0).getString("photo");
        assertEquals("picture bytes", IoUtils.readString(new FileInputStream(photoUri.substring("file://".length()))));
    }

    @Test
    public void savingAnExistingIdentifierUpdatesThatDocument() throws Exception {
        LocalContentStore store = LocalContentStore.getInstance(context);
        // The first save with id n1 sets both title and owner.
        assertTrue(store.save(ContentDocument.builder().setId("n1").setType("note")
                .putProperty("title", "draft").putProperty("owner", "anna").build()));
        // The second save with the same id sets only title; the asserts below show that owner is
        // kept, so a save merges properties into the document.
        assertTrue(store.save(ContentDocument.builder().setId("n1").setType("note")
                .putProperty("title", "final").build()));

        LocalContent saved = (LocalContent) new LocalContentProvider(context).load("local://note?identifier=n1");
        assertEquals("final", saved.getString("title"));
        assertEquals("anna", saved.getString("owner"));
        // There is still one note, so the second save updated the document rather than adding one.
        assertEquals(1, load("local://note").size());
    }

    @Test
    public void descendingQueryWithLimitOneGivesTheLastDocument() throws Exception {
        LocalContentStore store = LocalContentStore.getInstance(context);
        store.save(note("anna", "2", "low"));
        store.save(note("anna", "30", "high"));
        store.save(note("anna", "4", "middle"));

        // Ranks 2, 30 and 4 sort numerically as 2, 4, 30; descending puts 30 first, and _limit=1
        // keeps only that note.
        LocalContent last = (LocalContent) new LocalContentProvider(context)
                .load("local://note?_sort=rank&_descending=true&_limit=1");
        assertEquals("high", last.getString("title"));
    }

    @Test
    public void resetEmptiesTheStoreAndQueriesStillRun() throws Exception {
        LocalContentStore store = LocalContentStore.getInstance(context);
        store.save(note("anna", "1", "gone"));
        assertEquals(1, load("local://note?owner=anna").size());

        // After reset, the next identical query must find nothing, so no stale cached result may
        // answer it.
        store.reset();
        assertEquals(0, load("local://note?owner=anna").size());
        // Saving after reset must still work, so reset leaves the store usable.
        store.save(note("anna", "1", "new"));
        assertEquals("new", load("local://note?owner=anna").getItem(0).getString("title"));
    }
}
