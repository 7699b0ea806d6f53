package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.IoUtils;

/**
 * Records the app's events (app start, push opened, ...) and the actions the user performs on
 * the device until the sync uploads them ({@link #exportActions}) and removes what was sent
 * ({@link #clearSent}). New records are batched in memory and written to a file on
 * {@link #flush}, or when the batch is full.
 */
public class StatisticsTracker {

    private static final String TAG = StatisticsTracker.class.getSimpleName();
    private static final String FILE_NAME = "statistics.json";
    private static final int BATCH_SIZE = 20;

    private static StatisticsTracker instance;

    private final Context context;
    private final File file;
    private final JSONArray batch = new JSONArray();
    private long nextId;

    private StatisticsTracker(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
        this.nextId = read().optLong("next", 1);
    }

    public static synchronized StatisticsTracker getInstance(Context context) {
        // Made for the application it is asked from (a test starts a new one each time).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new StatisticsTracker(context.getApplicationContext());
        }
        return instance;
    }

    /** Records an app event, e.g. {@code track("app-start", "")}. */
    public void track(String event, String value) {
        track(event, value, null);
    }

    /** Records a performed action with the statistics its JSON names, if any. */
    public synchronized void track(String action, String parameter, ActionStatistics statistics) {
        try {
            JSONObject record = new JSONObject();
            record.put("id", nextId++);
            record.put("time", System.currentTimeMillis());
            record.put("action", action);
            record.put("parameter", parameter);
            if (statistics != null) {
                JSONObject named = new JSONObject();
                named.put("action", statistics.getAction());
                named.put("parameter", statistics.getParameter());
                record.put("statistics", named);
            }
            batch.put(record);
        } catch (JSONException e) {
            Log.e(TAG, "Could not record " + action, e);
        }
        if (batch.length() >= BATCH_SIZE) {
            flush();
        }
    }

    /** Writes the batched records to the device. */
    public synchronized void flush() {
        if (batch.length() == 0) {
            return;
        }
        JSONObject stored = read();
        JSONArray actions = stored.optJSONArray("actions");
        if (actions == null) {
            actions = new JSONArray();
        }
        for (int i = 0; i < batch.length(); i++) {
            actions.put(batch.opt(i));
        }
        if (write(actions)) {
            while (batch.length() > 0) {
                batch.remove(0);
            }
        }
    }

    /** The records written so far (call flush first to include the batch). */
    public synchronized ActionPayload exportActions() {
        JSONArray actions = read().optJSONArray("actions");
        return new ActionPayload(actions != null ? actions : new JSONArray());
    }

    /** Removes the records of an uploaded payload; records made since stay. */
    public synchronized void clearSent(ActionPayload payload) {
        Set<Long> sent = new HashSet<Long>(payload.getIds());
        JSONArray actions = read().optJSONArray("actions");
        JSONArray kept = new JSONArray();
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject record = actions.optJSONObject(i);
                if (record != null && !sent.contains(record.optLong("id"))) {
                    kept.put(record);
                }
            }
        }
        write(kept);
    }

    private JSONObject read() {
        if (!file.exists()) {
            return new JSONObject();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new JSONObject(IoUtils.readString(in));
        } catch (IOException e) {
            Log.e(TAG, "Could not read statistics", e);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable statistics dropped", e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        return new JSONObject();
    }

    private boolean write(JSONArray actions) {
        OutputStream out = null;
        try {
            JSONObject stored = new JSONObject();
            stored.put("next", nextId);
            stored.put("actions", actions);
            out = new FileOutputStream(file);
            out.write(stored.toString().getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write statistics", e);
        } catch (JSONException e) {
            Log.e(TAG, "Could not write statistics", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
        return false;
    }
}
