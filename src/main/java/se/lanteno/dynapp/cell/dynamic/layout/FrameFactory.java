/*
 * Builds plain frame cells from JSON. createView delegates all construction to CellBuilder.build,
 * passing this factory along with the JSON, parent params and index. Attributes are
 * BasicAttributes and the container is a bare FrameLayout. Views placed inside get FrameLayout
 * params with zero size, the JSON gravity and margins from LayoutAttributes.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class FrameFactory implements CellFactory, ViewFactory
{
  @Override
  public SubviewsCell createCell( Context context, JSONObject json )
  {
    return createBasicAttributes( context, json );
  }

  @Override
  public View createView( CellHost cellHost, Context context, JSONObject json, ViewGroup parent,
                          ViewGroup.LayoutParams parentParams, int index )
    throws CellException
  {
    // The parent ViewGroup argument is not forwarded; only parentParams and index reach the
    // builder.
    return CellBuilder.build( cellHost, this, context, json, parentParams, index );
  }

  @Override
  public ViewGroup createGroup( Context context, SubviewsCell attributes )
  {
    // The attributes argument is not consulted; each call returns a new, empty FrameLayout.
    ViewGroup view = new FrameLayout( context );
    return view;
  }

  public BasicAttributes createBasicAttributes( final Context context, final JSONObject json )
  {
    return new BasicAttributes( context, json );
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider( final Context context, final JSONObject json )
  {
    return new FrameParams( context, json );
  }

  /**
   * Params for views placed in a frame. Gravity comes from getGravity and margins from
   * applyMargins, both inherited from LayoutAttributes.
   */
  private static class FrameParams extends LayoutAttributes
  {
    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams( final Context context )
    {
      return createFrameParams( context );
    }

    FrameParams( final Context context, final JSONObject json )
    {
      super( context, json );
    }

    public FrameLayout.LayoutParams createFrameParams( final Context context )
    {
      // Width and height start at 0; the child's own style sets them when it is applied.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 0, 0, getGravity() );
      // applyMargins changes params in place, and that same object is returned with the gravity
      // already set by the constructor.
      applyMargins( params );
      return params;
    }
  }
}
