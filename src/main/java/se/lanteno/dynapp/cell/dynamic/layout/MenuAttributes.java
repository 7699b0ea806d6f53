/*
 * Reads a menu width from the cell's JSON and sets it on the view when the attributes are applied.
 * The width comes from layout.menuwidth in dp, defaults to 200 dp, and is stored already converted
 * to pixels.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;

public class MenuAttributes extends SubviewsCell
{
  private int menuWidth;

  public MenuAttributes( Context context, JSONObject json )
  {
    super( context, json );

    JSONObject layout = json.optJSONObject( "layout" );
    if( layout != null )
    {
      this.menuWidth = layout.optInt( "menuwidth", 200 );
      // The conversion happens once here, so apply passes a pixel value to setMenuWidth.
      menuWidth = ViewUtils.dpToPx( context, menuWidth );
    }
    else
    {
      // A JSON with no layout object gets the same 200 dp default as a layout without menuwidth.
      menuWidth = ViewUtils.dpToPx( context, 200 );
    }
  }

  @Override
  public void apply( View view, ViewGroup.LayoutParams params, ThemeResources theme )
  {
    // Base styling is applied first; the width is set only after super.apply returns.
    super.apply( view, params, theme );
    if( view instanceof MenuWidthHolder )
    {
      ((MenuWidthHolder)view).setMenuWidth( menuWidth );
    }
    else
    {
      // A view that does not implement MenuWidthHolder fails with an unchecked exception naming
      // both classes; it is not skipped.
      throw new RuntimeException( "Can not apply " + MenuAttributes.class.getSimpleName() + " to " + view.getClass().getSimpleName() );
    }
  }
}
