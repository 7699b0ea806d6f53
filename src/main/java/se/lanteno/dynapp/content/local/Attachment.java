package se.lanteno.dynapp.content.local;

/**
 * An attachment to save with a ContentDocument: its name, content type and content, which
 * LocalContentStore stores when it is a "file://" path.
 */
public class Attachment {
    private final String name;
    private final String contentType;
    private final Object content;

    public Attachment(String name, String contentType, Object content) {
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
}
