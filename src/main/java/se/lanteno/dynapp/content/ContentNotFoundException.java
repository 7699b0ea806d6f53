/*
 * Signals that a key is missing or its value has the wrong type. ChainedContent catches it to
 * consult its fallback.
 */
package se.lanteno.dynapp.content;

public class ContentNotFoundException extends ContentException {

  public ContentNotFoundException() {
    super();
  }

  public ContentNotFoundException(String detailMessage) {
    super(detailMessage);
  }

  public ContentNotFoundException(Exception exception) {
    super(exception);
  }
}
