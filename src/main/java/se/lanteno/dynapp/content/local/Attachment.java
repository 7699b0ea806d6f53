package se.lanteno.dynapp.content.local;

/**
 * A file attached to a locally saved document: the property name it is kept under, its content
 * type, and its content (a {@code file://} path that is read when the document is saved).
 */
public class Attachment {

    private final String name;
    private final String contentType;
    private final String content;

    public Attachment(String name, String contentType, String content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return name + " (" + contentType + "): " + content;
    }
}
