/*
 * Read access to an ordered list of content nodes, by index.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;

public interface ContentArray {

  JSONArray toJson();

  ContentNode getItem(int index);

  int size();
}
