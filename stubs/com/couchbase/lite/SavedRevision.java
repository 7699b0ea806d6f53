// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.SavedRevision), which can't run on this JVM
// (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A saved revision of a document: its id, properties and attachments as they were saved.
 */
public class SavedRevision {
    private final Document document;
    private final Database.Record record;

    SavedRevision(Document document, Database.Record record) {
        this.document = document;
        this.record = record;
    }

    public String getId() {
        return record.revId;
    }

    Map<String, Object> getProperties() {
        return record.properties();
    }

    /** A new revision to change and save on top of this one. */
    public UnsavedRevision createRevision() {
        return new UnsavedRevision(document, record.revId, record.properties());
    }

    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        for (Map.Entry<String, Object> entry : record.attachments.entrySet()) {
            Map<?, ?> info = (Map<?, ?>) entry.getValue();
            attachments.add(new Attachment(this, entry.getKey(), (String) info.get("digest"),
                    document.getDatabase()));
        }
        return attachments;
    }
}
