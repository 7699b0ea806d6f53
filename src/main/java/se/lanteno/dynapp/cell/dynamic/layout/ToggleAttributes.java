/*
 * Attributes for toggle cells, adding a second subview list read from toggledsubviews.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToggleAttributes extends SubviewsCell
{
  private final JSONArray toggledSubviews;

  public ToggleAttributes( Context context, JSONObject json )
  {
    super( context, json );
    toggledSubviews = json.optJSONArray( "toggledsubviews" );
  }

  public JSONArray getToggledSubviews()
  {
    // A missing or non-array toggledsubviews yields a fresh empty array, so callers never get
    // null.
    return toggledSubviews != null ? toggledSubviews : new JSONArray();
  }
}
