/*
 * Cell attributes that add nothing beyond what SubviewsCell reads from the JSON; frame cells use
 * them.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;

import org.json.JSONObject;

public class BasicAttributes extends SubviewsCell
{
  public BasicAttributes( Context context, JSONObject json )
  {
    super( context, json );
  }
}
