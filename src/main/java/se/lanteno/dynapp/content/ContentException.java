/*
 * Checked base exception for content lookups, carrying a message or a wrapped cause.
 */
package se.lanteno.dynapp.content;

public class ContentException extends Exception {

  public ContentException() {
    super();
  }

  public ContentException(String detailMessage) {
    super(detailMessage);
  }

  public ContentException(Exception exception) {
    super(exception);
  }
}
