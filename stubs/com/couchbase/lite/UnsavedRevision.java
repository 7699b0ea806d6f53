// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.UnsavedRevision), which can't run on this
// JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A new revision being built on its parent: properties and attachments to change, then save.
 */
public class UnsavedRevision {
    private final Document document;
    private final String parentRevId;
    private Map<String, Object> properties;

    UnsavedRevision(Document document, String parentRevId, Map<String, Object> properties) {
        this.document = document;
        this.parentRevId = parentRevId;
        this.properties = properties;
    }

    /** The properties the revision will save (a copy of the parent's, "_attachments" included). */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new LinkedHashMap<String, Object>(properties);
    }

    /** Stores the stream's content (and closes it) as the attachment of this name. */
    @SuppressWarnings("unchecked")
    public void setAttachment(String name, String contentType, InputStream contentStream) throws CouchbaseLiteException {
        String digest = document.getDatabase().storeBlob(contentStream);
        Object stubs = properties.get("_attachments");
        Map<String, Object> attachments = stubs instanceof Map
                ? new LinkedHashMap<String, Object>((Map<String, Object>) stubs) : new LinkedHashMap<String, Object>();
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("content_type", contentType);
        info.put("digest", digest);
        attachments.put(name, info);
        properties.put("_attachments", attachments);
    }

    /** Saves this revision; fails with a conflict when the parent is no longer current. */
    public SavedRevision save() throws CouchbaseLiteException {
        return document.getDatabase().putRevision(document, parentRevId, properties, false);
    }
}
