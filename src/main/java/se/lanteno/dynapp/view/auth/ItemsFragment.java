/*
 * Retained fragment that keeps a JSON array of items across configuration changes; the array is
 * set and read from outside.
 */
package se.lanteno.dynapp.view.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONArray;

/**
 * Fragment holding a JSON array of items.
 */
public class ItemsFragment extends Fragment {
  private JSONArray items;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  public JSONArray getItems() {
    return items;
  }

  public void setItems(JSONArray items) {
    this.items = items;
  }

  /**
   * False for a null or an empty array.
   */
  public boolean hasItems() {
    return items != null && items.length() > 0;
  }
}
