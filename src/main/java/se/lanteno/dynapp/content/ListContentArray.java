/*
 * Exposes a list of content nodes as a ContentArray. The constructor leaves itemArray null, so the
 * methods read from items. toJson builds a new JSONArray from each item's own toJson. If one item
 * fails, it logs the error and returns the items added so far. getItem returns null for an index
 * outside the list.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ListContentArray implements ContentArray {

  final ContentNode[] itemArray;
  final List<? extends ContentNode> items;

  public ListContentArray(List<? extends ContentNode> items) {
    this.items = items;
    this.itemArray = null;
  }

  @Override
  public JSONArray toJson() {
    JSONArray arr = new JSONArray();
    try {
      if (items != null) {
        for (ContentNode item : items) {
          // Each call converts the item again, so the result reflects the items' current state.
          arr.put(item.toJson());
        }
      } else {
        ContentNode[] itemArray = this.itemArray;
        for (ContentNode item : itemArray) {
          arr.put(item.toJson());
        }
      }
    } catch (JSONException e) {
      Log.e(ListContentArray.class.getName(), "Failed to build array.", e);
    }

    return arr;
  }

  @Override
  public ContentNode getItem(int index) {
    ContentNode cn = null;
    try {
      cn = itemArray != null ? itemArray[index] : items.get(index);
    } catch (IndexOutOfBoundsException e) {
      cn = null;
    }
    return cn;
  }

  @Override
  public int size() {
    return itemArray != null ? itemArray.length : items.size();
  }
}
