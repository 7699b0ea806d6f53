// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Document), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/**
 * A document of a Database, by id; it reads its current revision from the database on each call.
 */
public class Document {

    /** Changes a new revision in Document.update; returning false saves nothing. */
    public interface DocumentUpdater {
        boolean update(UnsavedRevision newRevision);
    }

    private final Database database;
    private final String documentId;

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    public String getId() {
        return documentId;
    }

    Database getDatabase() {
        return database;
    }

    /** Null while the document is unsaved or deleted. */
    public SavedRevision getCurrentRevision() {
        Database.Record record = database.getRecord(documentId);
        return record != null && !record.deleted ? new SavedRevision(this, record) : null;
    }

    /** The current properties including "_id" and "_rev", or null while unsaved or deleted. */
    public Map<String, Object> getProperties() {
        SavedRevision revision = getCurrentRevision();
        return revision != null ? revision.getProperties() : null;
    }

    public Object getProperty(String key) {
        Map<String, Object> properties = getProperties();
        return properties != null ? properties.get(key) : null;
    }

    public boolean isDeleted() {
        Database.Record record = database.getRecord(documentId);
        return record != null && record.deleted;
    }

    /**
     * Saves the properties as the new current revision. Updating a saved document needs its
     * current revision id in "_rev"; a "_deleted" of true deletes it.
     */
    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        Object prevRevId = properties.get("_rev");
        return database.putRevision(this, prevRevId != null ? prevRevId.toString() : null, properties,
                Boolean.TRUE.equals(properties.get("_deleted")));
    }

    /** Saves a deleted revision on top of the current one. */
    public boolean delete() throws CouchbaseLiteException {
        SavedRevision current = getCurrentRevision();
        if (current == null) {
            throw new CouchbaseLiteException("Document " + documentId + " has nothing to delete",
                    CouchbaseLiteException.NOT_FOUND);
        }
        database.putRevision(this, current.getId(), new HashMap<String, Object>(), true);
        return true;
    }

    /**
     * Lets the updater change a new revision of the current one and saves it; when another save
     * came first, it tries again on the newer revision. Returns null when the updater declines.
     */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        while (true) {
            SavedRevision current = getCurrentRevision();
            UnsavedRevision revision = current != null ? current.createRevision()
                    : new UnsavedRevision(this, null, new HashMap<String, Object>());
            if (!updater.update(revision)) {
                return null;
            }
            try {
                return revision.save();
            } catch (CouchbaseLiteException e) {
                if (e.getStatus() != CouchbaseLiteException.CONFLICT) {
                    throw e;
                }
            }
        }
    }
}
