/*
 * Scroll cell attributes: an orientation read from the JSON and a check that at most one subview
 * is declared.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;

public class ScrollAttributes extends SubviewsCell
{
  private final int orientation;

  public ScrollAttributes( final Context context, final JSONObject json ) throws CellException
  {
    super( context, json );

    // Only the exact string "horizontal" selects horizontal; a missing key, "Horizontal" or any
    // other value gives vertical.
    if( "horizontal".equals( json.optString( "orientation", null ) ) )
    {
      orientation = LinearLayout.HORIZONTAL;
    }
    else
    {
      orientation = LinearLayout.VERTICAL;
    }


    JSONArray subviews = getSubviews();
    // Runs after super has read the subviews; zero or one subview is accepted, and two or more
    // throw a CellException.
    if( subviews.length() > 1 )
    {
      throw new CellException( "ScrollViews can not have more then one subview" );
    }
  }

  public int getOrientation()
  {
    return orientation;
  }
}
