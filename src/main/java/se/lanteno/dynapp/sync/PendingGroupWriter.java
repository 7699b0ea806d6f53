/*
 * Serializes the adding of single items to group resource sets, which are stored as JSON arrays in
 * GroupChangeRegistry preferences. enqueue() offers a request to a static queue and, when no
 * worker is active, starts one thread. That thread drains the queue, then clears the running flag
 * under the same class lock. Each entry is a read-modify-write of one preference key, done by that
 * lone worker in queue order, so two requests for the same key both end up in the stored set.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

class PendingGroupWriter {

    private static final String TAG = PendingGroupWriter.class.getSimpleName();

    /**
     * Read and written only under the class lock; true while a drain thread is active.
     */
    private static boolean running = false;
    private static Queue<PendingEntry> pendingQueue = new ConcurrentLinkedQueue<PendingEntry>();



    public static synchronized void enqueue(final Context context, final String key, final String item) {
        pendingQueue.offer(new PendingEntry(context, key, item));
        if (running == false) {
            running = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    drainQueue();
                }
            });
            t.start();
        }
    }

    private static void drainQueue() {
        PendingEntry pending = null;
        while (true) {
            try {
                pending = pendingQueue.poll();
            } catch (NoSuchElementException ex) {
                Log.e(TAG, "Concurrency issue.", ex);
                pending = null;
            }

            if (pending == null) {
                // Under the lock enqueue takes, so an entry offered meanwhile starts no second
                // worker and is not left behind.
                synchronized (PendingGroupWriter.class) {
                    if (pendingQueue.isEmpty()) {
                        running = false;
                        return;
                    }
                }
                continue;
            }
            if (pending.context == null) {
                Log.w(TAG, "Can not register with null context!");
            } else {
                // The stored value is null when the key is absent; adding to a Set makes a
                // duplicate item leave the group unchanged.
                Set<String> groupResources = GroupChangeRegistry.parseGroupResources(GroupChangeRegistry.getPreferences(pending.context).getString(pending.key, null));
                groupResources.add(pending.item);
                String json = toJsonArray(groupResources);
                // commit() writes synchronously, so the next entry's read sees this value.
                GroupChangeRegistry.getPreferences(pending.context).edit().putString(pending.key, json).commit();
            }

        }
    }


    private static String toJsonArray(Set<String> c) {
        String json;
        try {
            JSONArray arr = new JSONArray();
            for (String item : c) {
                arr.put(item);
            }
            json = arr.toString();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to marshal group resources: " + c, ex);
            json = "[]";
        }

        return json;
    }


    // A queued request to add an item to the group stored under a preference key
    private static class PendingEntry {
        protected Context context;
        protected String key;
        protected String item;

        private PendingEntry(Context context, String key, String item) {
            this.context = context;
            this.key = key;
            this.item = item;
        }
    }
}
