// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Database), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A document database kept in one directory: "docs/" holds each document's current revision as a
 * JSON file (a deleted document keeps a tombstone), "attachments/" the attachment contents named
 * by their SHA-1, "views/" each view's index. Every change gets the next sequence number, which
 * views use to map only the documents changed since they were last brought up to date.
 */
public class Database {
    private static final String TAG = Database.class.getSimpleName();
    private static final String DIGEST_PREFIX = "sha1-";

    private final String name;
    private final File directory;
    private final File docsDir;
    private final File attachmentsDir;
    private final File viewsDir;
    private final Map<String, Record> records = new HashMap<String, Record>();
    private final Map<String, View> views = new HashMap<String, View>();
    private long lastSequence;
    private int maxRevTreeDepth;
    private boolean deleted;

    Database(String name, File directory) throws CouchbaseLiteException {
        this.name = name;
        this.directory = directory;
        docsDir = new File(directory, "docs");
        attachmentsDir = new File(directory, "attachments");
        viewsDir = new File(directory, "views");
        for (File dir : new File[] {docsDir, attachmentsDir, viewsDir}) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new CouchbaseLiteException("Cannot create " + dir, CouchbaseLiteException.INTERNAL);
            }
        }
        File[] files = docsDir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.getName().endsWith(".json")) {
                try {
                    Record record = new Record(JsonValues.read(file));
                    records.put(record.docId, record);
                    lastSequence = Math.max(lastSequence, record.sequence);
                } catch (IOException e) {
                    throw new CouchbaseLiteException("Cannot read " + file, e);
                } catch (JSONException e) {
                    throw new CouchbaseLiteException("Cannot read " + file, e);
                }
            }
        }
    }

    /**
     * Only the current revision of a document is ever kept, which is what a depth of 1 asks for.
     */
    public void setMaxRevTreeDepth(int maxRevTreeDepth) {
        this.maxRevTreeDepth = maxRevTreeDepth;
    }

    /** The document with this id, saved or not yet. */
    public Document getDocument(String documentId) {
        return new Document(this, documentId);
    }

    /** The document with this id, or null if it was never saved or is deleted. */
    public synchronized Document getExistingDocument(String documentId) {
        Record record = records.get(documentId);
        return record != null && !record.deleted ? new Document(this, documentId) : null;
    }

    /** A new unsaved document with a generated id. */
    public Document createDocument() {
        return new Document(this, UUID.randomUUID().toString());
    }

    /** Deletes the whole database with its files; this object can't be used afterwards. */
    public synchronized void delete() throws CouchbaseLiteException {
        checkOpen();
        JsonValues.deleteRecursively(directory);
        if (directory.exists()) {
            throw new CouchbaseLiteException("Cannot delete " + directory, CouchbaseLiteException.INTERNAL);
        }
        deleted = true;
        records.clear();
        views.clear();
    }

    /** The view of this name, created on first use; its map function is set with View.setMap. */
    public synchronized View getView(String viewName) {
        View view = views.get(viewName);
        if (view == null) {
            view = new View(this, viewName, new File(viewsDir, JsonValues.fileName(viewName)));
            views.put(viewName, view);
        }
        return view;
    }

    synchronized Record getRecord(String documentId) {
        return records.get(documentId);
    }

    /**
     * Saves a new current revision of a document. While the document exists, prevRevId must name
     * its current revision, else the save fails with a conflict. The "_attachments" entry of the
     * properties names the attachments the revision keeps, each by the digest of stored content.
     */
    synchronized SavedRevision putRevision(Document document, String prevRevId, Map<String, Object> properties,
            boolean deletion) throws CouchbaseLiteException {
        checkOpen();
        String docId = document.getId();
        Record current = records.get(docId);
        boolean live = current != null && !current.deleted;
        if (live && !current.revId.equals(prevRevId)) {
            throw new CouchbaseLiteException("Document " + docId + " is at revision " + current.revId
                    + ", not " + prevRevId, CouchbaseLiteException.CONFLICT);
        }
        if (!live && (deletion || prevRevId != null && (current == null || !current.revId.equals(prevRevId)))) {
            throw new CouchbaseLiteException("Document " + docId + " has no revision " + prevRevId,
                    CouchbaseLiteException.NOT_FOUND);
        }
        JSONObject json = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            JSONObject attachments = new JSONObject();
            if (!deletion) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    if (!entry.getKey().startsWith("_")) {
                        body.put(entry.getKey(), JsonValues.toJson(entry.getValue()));
                    }
                }
                Object stubs = properties.get("_attachments");
                if (stubs instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) stubs).entrySet()) {
                        Map<?, ?> info = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : null;
                        File content = info != null ? blobFile(String.valueOf(info.get("digest"))) : null;
                        if (content == null || !content.isFile()) {
                            throw new CouchbaseLiteException("Attachment " + entry.getKey() + " has no stored content",
                                    CouchbaseLiteException.BAD_REQUEST);
                        }
                        JSONObject attachment = new JSONObject();
                        attachment.put("content_type", info.get("content_type") != null ? info.get("content_type") : JSONObject.NULL);
                        attachment.put("digest", info.get("digest"));
                        attachment.put("length", content.length());
                        attachments.put(String.valueOf(entry.getKey()), attachment);
                    }
                }
            }
            int generation = current != null ? Integer.parseInt(current.revId.substring(0, current.revId.indexOf('-'))) + 1 : 1;
            json.put("id", docId);
            json.put("rev", generation + "-" + UUID.randomUUID().toString().replace("-", ""));
            json.put("seq", lastSequence + 1);
            json.put("deleted", deletion);
            json.put("body", body);
            json.put("attachments", attachments);
            File file = new File(docsDir, JsonValues.fileName(docId));
            JsonValues.write(file, json);
            Record record = new Record(JsonValues.read(file));
            records.put(docId, record);
            lastSequence = record.sequence;
            return deletion ? null : new SavedRevision(document, record);
        } catch (JSONException e) {
            throw new CouchbaseLiteException("Cannot store document " + docId + ": " + e.getMessage(),
                    CouchbaseLiteException.BAD_REQUEST);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot store document " + docId, e);
        }
    }

    /** Stores attachment content (closing the stream) and returns its digest. */
    synchronized String storeBlob(InputStream in) throws CouchbaseLiteException {
        checkOpen();
        File temp = null;
        try {
            temp = File.createTempFile("blob", ".tmp", attachmentsDir);
            MessageDigest digest = JsonValues.sha1();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            String hex = JsonValues.hex(digest.digest());
            File target = new File(attachmentsDir, hex);
            if (!target.isFile() && !temp.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
            return DIGEST_PREFIX + hex;
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot store attachment content", e);
        } finally {
            if (temp != null) {
                temp.delete();
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close attachment stream", e);
            }
        }
    }

    /** The file of stored content for a digest, or null for something that is not a digest. */
    File blobFile(String digest) {
        if (digest == null || !digest.matches(DIGEST_PREFIX + "[0-9a-f]{40}")) {
            return null;
        }
        return new File(attachmentsDir, digest.substring(DIGEST_PREFIX.length()));
    }

    /** Brings the view's index up to date and returns its rows ordered by key. */
    synchronized QueryEnumerator runQuery(View view, int limit, boolean descending) throws CouchbaseLiteException {
        checkOpen();
        view.updateIndex(records.values(), lastSequence);
        List<QueryRow> rows = new ArrayList<QueryRow>();
        for (View.Row row : view.sortedRows()) {
            rows.add(new QueryRow(this, row.docId, row.value));
        }
        if (descending) {
            Collections.reverse(rows);
        }
        if (rows.size() > limit) {
            rows = new ArrayList<QueryRow>(rows.subList(0, Math.max(limit, 0)));
        }
        return new QueryEnumerator(rows);
    }

    private void checkOpen() throws CouchbaseLiteException {
        if (deleted) {
            throw new CouchbaseLiteException("Database " + name + " was deleted", CouchbaseLiteException.NOT_FOUND);
        }
    }

    /** The current revision of one document, as stored in its file. */
    static final class Record {
        final String docId;
        final String revId;
        final long sequence;
        final boolean deleted;
        /** Properties without the "_" entries. */
        final Map<String, Object> body;
        /** Attachment name to {content_type, digest, length}. */
        final Map<String, Object> attachments;

        Record(JSONObject json) throws JSONException {
            docId = json.getString("id");
            revId = json.getString("rev");
            sequence = json.getLong("seq");
            deleted = json.getBoolean("deleted");
            body = JsonValues.mapFromJson(json.optJSONObject("body"));
            attachments = JsonValues.mapFromJson(json.optJSONObject("attachments"));
        }

        /** A fresh copy of the properties with "_id", "_rev" and, if any, "_attachments". */
        @SuppressWarnings("unchecked")
        Map<String, Object> properties() {
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            properties.put("_id", docId);
            properties.put("_rev", revId);
            if (!attachments.isEmpty()) {
                Map<String, Object> stubs = JsonValues.copyMap(attachments);
                for (Object stub : stubs.values()) {
                    ((Map<String, Object>) stub).put("stub", true);
                }
                properties.put("_attachments", stubs);
            }
            properties.putAll(JsonValues.copyMap(body));
            return properties;
        }
    }
}
