/*
 * Builds scroll cells. createView delegates to CellBuilder.build, and createCell parses
 * ScrollAttributes. createGroup picks HorizontalScrollView for horizontal orientation and
 * NestedScrollView otherwise, with clip-to-padding turned off on both. Views placed inside get
 * FrameLayout params with zero size, margins and the JSON gravity.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class ScrollFactory implements CellFactory, ViewFactory
{
  @Override
  public View createView( final CellHost cellHost, final Context context, final JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams parentParams, final int index ) throws CellException
  {
    return CellBuilder.build( cellHost, this, context, json, parentParams, index );
  }

  @Override
  public ViewGroup createGroup( final Context context, final SubviewsCell attributes ) throws CellException
  {
    // Orientation is only available on ScrollAttributes, so other attribute types throw a
    // CellException.
    if( !( attributes instanceof ScrollAttributes ) )
    {
      throw new CellException( "Can not apply attributes: " + attributes );
    }

    ScrollAttributes attr = (ScrollAttributes)attributes;
    ViewGroup view = null;

    if( attr.getOrientation() == LinearLayout.HORIZONTAL )
    {
      view = new HorizontalScrollView( context );
    }
    else
    {
      // NestedScrollView is used for vertical and for any unrecognised orientation, e.g. JSON
      // without an orientation key.
      view = new NestedScrollView( context );
    }
    // With clipping off, content can draw into the padding area and scroll through it instead of
    // being cut at the padding edge.
    view.setClipToPadding( false );
    return view;
  }

  @Override
  public SubviewsCell createCell( final Context context, final JSONObject json ) throws CellException
  {
    return new ScrollAttributes( context, json );
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider( final Context context, final JSONObject json )
  {
    return new ScrollParams( context, json );
  }

  private static class ScrollParams extends LayoutAttributes
  {
    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams( final Context context )
    {
      return createGravityParams( context );
    }

    ScrollParams( final Context context, final JSONObject json )
    {
      super( context, json );
    }

    public FrameLayout.LayoutParams createGravityParams( final Context context )
    {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 0, 0 );
      applyMargins( params );
      params.gravity = getGravity();
      return params;
    }
  }
}
