// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.View), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A persistent index built by a map function. Before each query the documents changed since the
 * last one are mapped again (only those whose "type" is the document type, if one is set); when
 * the map version differs from the one the stored index was built with, everything is mapped
 * again.
 */
public class View {
    private static final String TAG = View.class.getSimpleName();

    private final Database database;
    private final String name;
    private final File file;
    private String documentType;
    private Mapper mapper;
    private String mapVersion;

    private List<Row> rows;
    private String indexVersion;
    private long indexedSequence;

    View(Database database, String name, File file) {
        this.database = database;
        this.name = name;
        this.file = file;
    }

    /** Only documents whose "type" property equals this are mapped. */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /** Sets the map function; returns true when the version differs from the one set before. */
    public boolean setMap(Mapper mapper, String version) {
        boolean changed = mapVersion == null || !mapVersion.equals(version);
        this.mapper = mapper;
        this.mapVersion = version;
        return changed;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    /** Called by the database, which holds its lock. */
    void updateIndex(Collection<Database.Record> records, long lastSequence) throws CouchbaseLiteException {
        if (mapper == null) {
            throw new CouchbaseLiteException("View " + name + " has no map function", CouchbaseLiteException.NOT_FOUND);
        }
        if (rows == null) {
            load();
        }
        if (!mapVersion.equals(indexVersion)) {
            rows.clear();
            indexedSequence = 0;
            indexVersion = mapVersion;
        }
        if (indexedSequence == lastSequence) {
            return;
        }
        for (Database.Record record : records) {
            if (record.sequence <= indexedSequence) {
                continue;
            }
            for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
                if (it.next().docId.equals(record.docId)) {
                    it.remove();
                }
            }
            if (!record.deleted && (documentType == null || documentType.equals(record.body.get("type")))) {
                final String docId = record.docId;
                try {
                    mapper.map(record.properties(), new Emitter() {
                        @Override
                        public void emit(Object key, Object value) {
                            rows.add(new Row(docId, JsonValues.copy(key), JsonValues.copy(value)));
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e(TAG, "Map function of view " + name + " failed on document " + docId, e);
                }
            }
        }
        indexedSequence = lastSequence;
        save();
    }

    /** The rows ordered by key, rows of equal keys by document id. */
    List<Row> sortedRows() {
        List<Row> sorted = new ArrayList<Row>(rows);
        Collections.sort(sorted, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                int result = JsonValues.compare(a.key, b.key);
                return result != 0 ? result : a.docId.compareTo(b.docId);
            }
        });
        return sorted;
    }

    private void load() {
        rows = new ArrayList<Row>();
        if (!file.isFile()) {
            return;
        }
        try {
            JSONObject json = JsonValues.read(file);
            JSONArray stored = json.getJSONArray("rows");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject row = stored.getJSONObject(i);
                rows.add(new Row(row.getString("id"), JsonValues.fromJson(row.opt("key")),
                        JsonValues.fromJson(row.opt("value"))));
            }
            indexVersion = json.getString("version");
            indexedSequence = json.getLong("seq");
        } catch (IOException e) {
            Log.w(TAG, "Index of view " + name + " is unreadable, building it again", e);
            rows.clear();
        } catch (JSONException e) {
            Log.w(TAG, "Index of view " + name + " is unreadable, building it again", e);
            rows.clear();
        }
    }

    private void save() throws CouchbaseLiteException {
        try {
            JSONArray stored = new JSONArray();
            for (Row row : rows) {
                JSONObject json = new JSONObject();
                json.put("id", row.docId);
                json.put("key", JsonValues.toJson(row.key));
                json.put("value", JsonValues.toJson(row.value));
                stored.put(json);
            }
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("version", indexVersion);
            json.put("seq", indexedSequence);
            json.put("rows", stored);
            JsonValues.write(file, json);
        } catch (JSONException e) {
            throw new CouchbaseLiteException("Cannot store index of view " + name, e);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot store index of view " + name, e);
        }
    }

    /** One emitted row: the document it came from, its key and its value. */
    static final class Row {
        final String docId;
        final Object key;
        final Object value;

        Row(String docId, Object key, Object value) {
            this.docId = docId;
            this.key = key;
            this.value = value;
        }
    }
}
