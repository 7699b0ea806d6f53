/*
 * A Lifecycle that can also be bound to, and unbound from, a content node.
 */
package se.lanteno.dynapp.adapter;

import se.lanteno.dynapp.content.ContentNode;

public interface ContentLifecycle extends Lifecycle {
  public void bindContent(ContentNode content);

  public void unbindContent();
}
