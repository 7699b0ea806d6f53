/*
 * Writes cache entries through the same Cache-Control parsing a backend request uses, ages them by
 * moving each file's modification time back, and checks which DefaultCacheStore queries hold. Each
 * entry is a file named by its key under dynappCache in the app's cache folder, and its age is
 * read from that file's timestamp. All tests share one store and the Robolectric application
 * context.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.IoUtils;

/**
 * The backend cache's windows as backend requests use them: within max-age an entry is served
 * without asking (isCached), then within stale-if-error only when the backend fails (isFresh),
 * within stale-while-revalidate while refreshing (needsRefresh); past all of them it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultCacheStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DefaultCacheStore store = new DefaultCacheStore();

    /** Writes the entry as BackendRequestTask does, dated secondsAgo in the past. */
    private File write(String key, String body, String cacheControl, JSONObject config, int secondsAgo) throws Exception {
        // A request config, when given, goes to the parser alongside the header; the second test
        // shows its values winning over the header's.
        CacheControlParser.CacheControl control = CacheControlParser.parseCacheControl(
                new Header[] {new BasicHeader("Cache-Control", cacheControl)}, config);
        store.write(context, key, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                control.getMaxAge(), control.getStaleIfError(), control.getStaleWhileRevalidate());
        File file = new File(new File(context.getCacheDir(), "dynappCache"), key);
        // Backdating the file is how an entry is aged here; the assertion makes sure the timestamp
        // really moved before the windows are checked.
        assertTrue(file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L));
        return file;
    }

    @Test
    public void entryIsServedWithinMaxAgeThenOnlyOnErrorThenGone() throws Exception {
        // At age 0 the entry is inside max-age 60, so isCached holds and read returns the bytes
        // unchanged.
        write("1.cachefile", "{\"a\":1}", "public, max-age=60, stale-if-error=600", null, 0);
        assertTrue(store.isCached(context, "1.cachefile"));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), IoUtils.readBytes(store.read(context, "1.cachefile")));

        // At 90 seconds the entry is past max-age 60 but inside stale-if-error 600, so only
        // isFresh holds; with no stale-while-revalidate, needsRefresh is false.
        File stale = write("2.cachefile", "{\"a\":2}", "max-age=60, stale-if-error=600", null, 90);
        assertFalse(store.isCached(context, "2.cachefile"));
        assertTrue(store.isFresh(context, "2.cachefile"));
        assertFalse(store.needsRefresh(context, "2.cachefile"));
        assertEquals("{\"a\":2}", IoUtils.readString(store.read(context, "2.cachefile")));

        // At 700 seconds the entry is past both windows: isFresh fails, and read returns null and
        // deletes the file.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 700 * 1000L));
        assertFalse(store.isFresh(context, "2.cachefile"));
        assertNull(store.read(context, "2.cachefile"));
        assertFalse(stale.exists());
    }

    @Test
    public void requestCacheConfigOverridesHeaderAndStaleWhileRevalidateServesWhileRefreshing() throws Exception {
        // The config's max-age 10 and stale-while-revalidate 120 replace the header's max-age
        // 3600, so at 30 seconds the entry is past max-age but inside the revalidate window.
        JSONObject config = new JSONObject("{\"max-age\":10,\"stale-while-revalidate\":120}");
        write("3.cachefile", "x", "max-age=3600", config, 30);
        assertFalse(store.isCached(context, "3.cachefile"));
        assertTrue(store.needsRefresh(context, "3.cachefile"));
        // No stale-if-error was set, so isFresh is false even while a refresh is due.
        assertFalse(store.isFresh(context, "3.cachefile"));

        store.delete(context, "3.cachefile");
        // After delete there is nothing left to refresh or read.
        assertFalse(store.needsRefresh(context, "3.cachefile"));
        assertNull(store.read(context, "3.cachefile"));
    }

    @Test
    public void keysOutsideTheCacheFolderAreRefused() {
        // A key starting with ../ would point beside dynappCache; the store writes nothing there
        // and reads nothing back for it.
        store.write(context, "../escaped.cachefile", new ByteArrayInputStream(new byte[] {1}), 60000, 0, 0);
        assertFalse(new File(context.getCacheDir(), "escaped.cachefile").exists());
        assertNull(store.read(context, "../escaped.cachefile"));
    }
}
