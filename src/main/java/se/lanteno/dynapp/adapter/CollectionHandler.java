package se.lanteno.dynapp.adapter;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Receives collection events after the item's action has run.
 */
public interface CollectionHandler {

  /**
   * Handles a collection adapter event.
   *
   * @param content the item's content.
   */
  public void handle(Event e, ContentNode content);
}
