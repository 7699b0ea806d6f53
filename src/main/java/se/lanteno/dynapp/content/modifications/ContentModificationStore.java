/*
 * Keeps per-row edits to content in a Couchbase Lite database named local-modifications, one
 * document per content id and row uid, whose type is the content id and whose edits sit as a JSON
 * object string under row. initialize must run before getInstance, which throws otherwise.
 * Construction opens the database, then starts a background thread that copies rows from the
 * legacy SQLite table into it. Reads go through views filtered by content id, and saves with a
 * content id and clears broadcast that id through GroupChangeRegistry.
 */
package se.lanteno.dynapp.content.modifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class ContentModificationStore {

    private static final String LOG_TAG = ContentModificationStore.class.getSimpleName();

    /**
     * Process-wide instance created by initialize and read without locking in getInstance.
     */
    private static ContentModificationStore instance;

    private final Context context;
    /**
     * Stays null when opening fails in the constructor; reset replaces it.
     */
    private Database database;

    private ContentModificationStore(Context context, String databaseName) {
        this.context = context.getApplicationContext();

        try {
            // Open failures are only logged, so construction completes and migration still starts.
            database = openDatabase(databaseName);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not open database", e);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not open database", e);
        }

        // Migration starts after the open attempt because it writes through
        // saveModificationWithOverwrite, which uses database.
        migrateLegacyData();
    }

    private Database openDatabase(String databaseName) throws CouchbaseLiteException, IOException {
        Manager manager = new Manager(new com.couchbase.lite.android.AndroidContext(context), Manager.DEFAULT_OPTIONS);
        DatabaseOptions options = new DatabaseOptions();
        options.setCreate(true);
        // A non-null databaseName is applied as the encryption key; the database opened is always
        // local-modifications, and setCreate makes it on first use.
        if (databaseName != null) {
            options.setEncryptionKey(databaseName);
        }

        return manager.openDatabase("local-modifications", options);
    }

    private void migrateLegacyData() {
        // Move old data from the SQL database on a separate thread.
        new Thread(new Runnable() {
            @Override
            @TargetApi(16)
            public void run() {
                SQLiteDatabase oldDatabase = ModificationDatabaseHelper.getDatabase(context);
                if (oldDatabase != null) {
                    Cursor oldData = oldDatabase.rawQuery("SELECT * from content_modifications;", null);
                    boolean migrated = true;
                    try {
                        // Column indexes are looked up by name once, before the loop reads every
                        // legacy row.
                        int contentColumnIndex = oldData.getColumnIndex("content");
                        int uidColumnIndex = oldData.getColumnIndex("uid");
                        int keyColumnIndex = oldData.getColumnIndex("key");
                        int valueColumnIndex = oldData.getColumnIndex("value");
                        if (oldData.moveToFirst()) {
                            do {
                                String contentId = oldData.getString(contentColumnIndex);
                                String uid = oldData.getString(uidColumnIndex);
                                String key = oldData.getString(keyColumnIndex);
                                String value = oldData.getString(valueColumnIndex);
                                // With overwrite false, a key already present in the new store
                                // keeps its value and the legacy value is only added where the key
                                // is missing; each saved row also broadcasts a change.
                                if (!saveModificationWithOverwrite(contentId, uid, key, value, false)) {
                                    migrated = false;
                                }
                            } while (oldData.moveToNext());
                        }
                    } finally {
                        // Cursor and legacy database are closed even if a save throws.
                        oldData.close();
                        oldDatabase.close();
                    }

                    // The legacy file is deleted only when every row saved; a single failure keeps
                    // it, so the next start migrates all rows again, and overwrite false leaves
                    // the keys already copied unchanged.
                    if (migrated) {
                        SQLiteDatabase.deleteDatabase(ModificationDatabaseHelper.getDatabaseFile(context));
                    }
                }
            }
        }).start();
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their
     * context, and the store opens with no encryption key.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new ContentModificationStore(context, null);
        }
    }

    public static ContentModificationStore getInstance() {
        if (instance == null) {
            throw new RuntimeException("Content modification store has not been initialized");
        }
        return instance;
    }

    public JSONObject getRow(String contentId, String rowId) {
        JSONObject row = null;

        // Scans the row documents of the content id and returns the first whose uid matches,
        // parsed from its row string, or null when none matches or the query or parse fails;
        // unlike getContent, the uid is not added.
        Query query = queryContent(contentId);
        try {
            QueryEnumerator results = query.run();
            while (results.hasNext()) {
                Map<String, Object> propertyMap = (Map<String, Object>) results.next().getValue();

                Object rowIdField = propertyMap.get("uid");
                if (rowIdField instanceof String && rowIdField.equals(rowId)) {
                    Object rowField = propertyMap.get("row");
                    row = new JSONObject((String) rowField);
                    break;
                }
            }
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Failed to run content query", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to run content query", e);
        }

        return row;
    }

    public ContentNode getContent(String contentId) {
        ContentNode content;

        Query query = queryContent(contentId);
        try {
            QueryEnumerator results = query.run();
            JSONArray items = new JSONArray();
            while (results.hasNext()) {
                Map<String, Object> propertyMap = (Map<String, Object>) results.next().getValue();
                // Each item is the row object plus its uid: uid a with row {"title":"x"} becomes
                // {"title":"x","uid":"a"} inside {"content":id,"items":[...]}.
                String rowJson = (String) propertyMap.get("row");
                JSONObject rowObject = new JSONObject(rowJson);

                Object rowId = propertyMap.get("uid");
                rowObject.put("uid", rowId);

                items.put(rowObject);
            }
            JSONObject json = new JSONObject();
            json.put("content", contentId);
            json.put("items", items);
            content = new JsonContent(json);
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Failed to run content query", e);
            content = new JsonContent(new JSONObject());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to run content query", e);
            content = new JsonContent(new JSONObject());
        }
        return content;
    }

    public void clearContent(String contentId) {
        // A null content id does nothing; the broadcast runs once after all deletions and is
        // skipped if the query throws.
        if (contentId != null) {
            Query query = queryContent(contentId);
            try {
                QueryEnumerator results = query.run();
                while (results.hasNext()) {
                    String id = results.next().getDocumentId();
                    // getExistingDocument gives null for an id with no stored document, which is
                    // then skipped.
                    Document doc = database.getExistingDocument(id);
                    if (doc != null) {
                        doc.delete();
                        if (!doc.isDeleted()) {
                            Log.e(LOG_TAG, "Document not deleted (Clear whole content)");
                        }
                    }
                }

                GroupChangeRegistry.broadcastChanges(context, new String[]{contentId}, new String[0]);
            } catch (CouchbaseLiteException e) {
                Log.e(LOG_TAG, "Failed to delete local modifications", e);
            }
        }
    }

    private Query queryByUid(final String contentId, final String uid) {
        // One view per content id and uid pair; setDocumentType limits mapping to documents whose
        // type equals the content id, and the map emits the _id of each document with a matching
        // uid.
        View view = database.getView(
                "id-" + contentId + "?" + uid);
        view.setDocumentType(contentId);

        Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Object rowIdField = document.get("uid");
                if (rowIdField instanceof String && rowIdField.equals(uid)) {
                    Object id = document.get("_id");
                    emitter.emit(id, id);
                }
            }
        };
        // The version string must change whenever this map logic changes, or Couchbase Lite keeps
        // serving the index built by the old map.
        view.setMap(mapper, "3");

        return view.createQuery();
    }

    private Query queryContent(final String contentId) {
        View content = database.getView("doc-" + contentId);
        content.setDocumentType(contentId);

        Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Only documents with a string row are emitted, with the whole property map as
                // value, which getRow and getContent read.
                if (document.get("row") instanceof String) {
                    emitter.emit(document.get("_id"), document);
                }
            }
        };

        content.setMap(mapper, "3");

        return content.createQuery();
    }

    private void insertModification(String contentId, String uid, String key, String value) throws CouchbaseLiteException, JSONException {
        // A null value inserts nothing, so clearing a key for a uid with no document leaves the
        // store unchanged.
        if (value != null) {
            Map<String, Object> document = new HashMap<>();
            document.put("type", contentId);
            document.put("uid", uid);
            JSONObject row = new JSONObject();
            row.put(key, value);
            document.put("row", row.toString());

            database.createDocument().putProperties(document);
        }
    }

    private void updateModification(Document revision, final String key, final String value, final boolean overwrite) throws CouchbaseLiteException, JSONException {
        String rowString = (String)revision.getProperty("row");
        final JSONObject rowObject = new JSONObject(rowString);

        // With overwrite false an existing key is kept; JSONObject.put with null removes the key,
        // so {"a":"1"} saved with a=null becomes {} and the document is deleted instead of
        // updated.
        if (overwrite || rowObject.opt(key) == null) {
            rowObject.put(key, value);

            if (rowObject.length() == 0) {
                revision.delete();
                if (!revision.isDeleted()) {
                    Log.e(LOG_TAG, "Document not deleted");
                }
            } else {
                // The updater starts from the new revision's properties, so type and uid carry
                // over and only row is replaced.
                Document.DocumentUpdater updateFunction = new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getProperties();
                        properties.put("row", rowObject.toString());
                        newRevision.setProperties(properties);
                        return true;
                    }
                };

                revision.update(updateFunction);
            }
        }
    }

    public void saveModification(String contentId, String uid, String key, String value) {
        saveModificationWithOverwrite(contentId, uid, key, value, true);
    }

    /**
     * Updates the first document matching the content id and uid, or inserts one if none matches.
     * A change is broadcast even when nothing was written, for example when the value was null or
     * the key was kept. Returns false when the store failed, so nothing was written.
     */
    public boolean saveModificationWithOverwrite(String contentId, String uid, String key, String value, boolean overwrite) {

        // Matches by uid among documents typed with this content id; only the first match is
        // updated.
        Query query = queryByUid(contentId, uid);
        try {
            QueryEnumerator results = query.run();
            if (results.hasNext()) {
                String id = results.next().getDocumentId();
                Document revision = database.getDocument(id);
                updateModification(revision, key, value, overwrite);
            } else {
                insertModification(contentId, uid, key, value);
            }

            // A null content id still saves but broadcasts nothing.
            if (contentId != null) {
                GroupChangeRegistry.broadcastChanges(context, new String[]{contentId}, new String[0]);
            }
            return true;
        } catch (CouchbaseLiteException e) {
            Log.e(LOG_TAG, "Could not update local modification", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not update local modification", e);
        }
        return false;
    }

    public void clear() {
        reset(null);
    }

    /**
     * Deletes the whole database, every content id included, and reopens it empty, using
     * databaseName as the encryption key when not null; clear does the same without a key.
     */
    public void reset(String databaseName) {
        try {
            database.delete();
            database = openDatabase(databaseName);
        } catch (CouchbaseLiteException | IOException e) {
            Log.e(LOG_TAG, "Could not delete database.", e);
        }
    }
}
