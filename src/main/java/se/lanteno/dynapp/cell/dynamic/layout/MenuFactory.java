/*
 * Builds menu cells by assembling the pieces itself rather than through CellBuilder.build.
 * createView reads MenuAttributes, creates a MenuView, applies styling with the current theme,
 * then adds the JSON subviews to it. A menu left with no children after that step gets the default
 * menu icon. Views placed inside get FrameLayout params with zero size, gravity and margins.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class MenuFactory implements CellFactory, ViewFactory
{
  @Override
  public ViewGroup createGroup( Context context, SubviewsCell attributes )
  {
    return createContainer( context, attributes );
  }

  @Override
  public View createView( CellHost cellHost, Context context, JSONObject json, ViewGroup parent,
                          ViewGroup.LayoutParams parentParams, int index )
    throws CellException
  {
    // createCell returns MenuAttributes, whose apply requires a MenuWidthHolder view; MenuView
    // satisfies that.
    SubviewsCell attr = createCell( context, json );

    MenuView view = createContainer( context, attr );
    // Apply runs before any subview is added, so the menu width and styling are already on the
    // container when children are built.
    attr.apply( view, parentParams, ThemeManager.getTheme( context ) );

    // Children go straight into the MenuView, and the index this cell was given is passed on
    // unchanged.
    CellBuilder.addSubviews( cellHost, this, attr.getSubviews(), view, index );
    // Without subviews the menu shows the default menu icon
    if( view.getChildCount() == 0 )
    {
      // attr.getTheme() becomes the icon's attribute JSON; MenuView reads its color key from it,
      // falling back to the name "tint".
      view.addMenuIcon( ThemeManager.getTheme( context ), attr.getTheme() );
    }

    return view;
  }

  public MenuView createContainer( Context context, SubviewsCell attr )
  {
    // attr is unused; each call returns a fresh MenuView.
    return new MenuView( context );
  }

  @Override
  public SubviewsCell createCell( Context context, JSONObject json )
  {
    return new MenuAttributes( context, json );
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider( final Context context, final JSONObject json )
  {
    return new MenuParams( context, json );
  }

  private static class MenuParams extends LayoutAttributes
  {
    MenuParams( final Context context, final JSONObject json )
    {
      super( context, json );
    }

    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams( final Context context )
    {
      // Same shape as the frame params: width and height start at 0, gravity and margins come from
      // the JSON.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 0, 0, getGravity() );
      applyMargins( params );
      return params;
    }
  }
}
