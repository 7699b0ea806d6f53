package se.lanteno.dynapp.content;

import android.net.Uri;

import java.io.IOException;

import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * A source that loads content by URI and reports theme updates.
 */
public interface ContentSource {

  void setListener(ThemeUpdateListener listener);

  void close();

  boolean hasItem(String path);

  /**
   * The result type depends on the implementation.
   */
  Object load(String uri2) throws IOException;

  Uri getUri2(String uri) throws IOException;
}
