package se.lanteno.dynapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.host.ExecutorHolder;

/**
 * Content the app serves: data items to other apps through DataItemContentProvider, and objects
 * that save-object keeps, listed by a local:// screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSourcesTest {

    @Test
    public void dataItemContentProviderServesAnItem() throws Exception {
        Application app = AppRun.bootstrap();
        Uri uri = Uri.parse("content://se.lanteno.dynapp.DataItemContentProvider/places.json");

        // The query passes no projection, selection or sort order, because the test reads only the
        // first row's display name column.
        Cursor row = app.getContentResolver().query(uri, null, null, null, null);

        // moveToFirst is false on an empty cursor, so this fails if the provider found no item for
        // the path.
        assertTrue(row.moveToFirst());
        assertEquals("places.json", row.getString(row.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
        row.close();
        // Read as another app would; the descriptor is left open (closing one fails under this JVM).
        ParcelFileDescriptor file = app.getContentResolver().acquireContentProviderClient(uri).getLocalContentProvider().openFile(uri, "r");
        // The bytes read through the provider's descriptor must equal the data store's verified
        // copy of the same item, so the provider serves the stored content unchanged.
        assertEquals(new DynappDataStore(app).readVerifiedString("places.json"), IoUtils.readString(new FileInputStream(file.getFileDescriptor())));
    }

    @Test
    public void saveObjectThenALocalListShowsTheObject() throws Exception {
        final Application app = AppRun.bootstrap();
        // The config's object is note, with one literal title binding; save-object reads this
        // config to build the object it saves.
        AppRun.putItem(app, "config-note.json", "{\"object\":\"note\",\"bindings\":["
                + "{\"property\":\"title\",\"source\":{\"type\":\"literal\",\"value\":\"Buy milk\"}}]}");
        AppRun.putItem(app, "config-notes.json", "{\"title\":\"Notes\",\"content\":\"local://note\","
                + "\"layout\":{\"cell\":\"cell-default\"},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}}]}");
        AppRun.start(null);

        AppRun.perform("{\"action\":\"save-object\",\"config\":\"config-note.json\"}");
        // perform returns before the save is done, so the test polls the local provider until at
        // least one note exists; opening the list earlier could show it empty.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ContentNode notes = (ContentNode) ContentProviderFactory.createProviderForUri(app, "local://note").load("local://note");
                return notes.getArray("items").size() > 0;
            }
        });
        DynappActivity notes = AppRun.perform("{\"action\":\"view-list\",\"config\":\"config-notes.json\"}");

        AppRun.waitForTexts(notes, "Buy milk");
    }

    @Test
    public void aListReadWithAUidKeyKeepsAnItemThatLacksTheKey() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "harbours.json", "[{\"id\":\"h1\",\"name\":\"North\"},{\"name\":\"South\"}]");
        String uri = "harbours.json?uidkey=id";

        // The uidkey parameter names the field used as the row id, and the second harbour has no
        // id.
        ContentNode harbours = (ContentNode) ContentProviderFactory.createProviderForUri(app, uri).load(uri);

        // Both rows come back, so the row without the key is kept rather than dropped.
        assertEquals(2, harbours.getArray("items").size());
    }

    @Test
    public void saveObjectWithAMissingConfigLeavesTheSaveThreadRunningInsteadOfCrashingIt() throws Exception {
        AppRun.bootstrap();
        // The thread is taken before the action and compared with the one found after it, so a
        // replaced thread means the save threw.
        Thread saver = executorThread();
        AppRun.perform("{\"action\":\"save-object\",\"config\":\"config-missing.json\"}");
        // An exception escaping the save ends the executor's thread (on a device, the app).
        assertSame("the save crashed its thread", saver, executorThread());
    }

    /** Returns the thread of the app's background executor, once the tasks queued before are done. */
    private static Thread executorThread() throws Exception {
        // The task only reports which thread ran it.
        FutureTask<Thread> task = new FutureTask<Thread>(new Callable<Thread>() {
            @Override
            public Thread call() {
                return Thread.currentThread();
            }
        });
        ExecutorHolder.getInstance().getExecutor().execute(task);
        // get blocks for at most 20 seconds and throws TimeoutException if the executor has not
        // run the task by then.
        return task.get(20, TimeUnit.SECONDS);
    }
}
