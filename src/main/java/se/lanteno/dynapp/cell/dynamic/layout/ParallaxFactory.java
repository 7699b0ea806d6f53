/*
 * Builds scroll cells whose vertical form is a ParallaxScrollView. createView delegates to
 * CellBuilder.build, createCell parses ScrollAttributes (which reject more than one subview), and
 * createGroup picks the container from that orientation. Unlike ScrollFactory, it does not change
 * clip-to-padding on the container. Views placed inside get FrameLayout params with zero size,
 * margins and gravity.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.parallax.ParallaxScrollView;

public class ParallaxFactory implements CellFactory, ViewFactory
{
  @Override
  public ViewGroup createGroup( final Context context, final SubviewsCell attributes ) throws CellException
  {
    // Orientation exists only on ScrollAttributes, so any other attributes type is rejected with a
    // CellException that includes its toString.
    if( !( attributes instanceof ScrollAttributes ) )
    {
      throw new CellException( "Can not apply attributes: " + attributes );
    }

    ScrollAttributes attr = (ScrollAttributes)attributes;
    // Only vertical orientation gets a parallax view
    if( attr.getOrientation() == LinearLayout.HORIZONTAL )
    {
      // Horizontal cells get a plain horizontal scroll view.
      return new HorizontalScrollView( context );
    }
    else
    {
      // Reached for vertical and for any orientation value other than exactly "horizontal", so
      // JSON with no orientation key ends here.
      return new ParallaxScrollView( context );
    }
  }

  @Override
  public SubviewsCell createCell( final Context context, final JSONObject json ) throws CellException
  {
    return new ScrollAttributes( context, json );
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider( final Context context, final JSONObject json )
  {
    return new ParallaxParams( context, json );
  }

  @Override
  public View createView( final CellHost cellHost, final Context context, final JSONObject json, final ViewGroup parent, final ViewGroup.LayoutParams parentParams, final int index ) throws CellException
  {
    return CellBuilder.build( cellHost, this, context, json, parentParams, index );
  }

  private static class ParallaxParams extends LayoutAttributes
  {
    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams( final Context context )
    {
      return createGravityParams( context );
    }

    ParallaxParams( final Context context, final JSONObject json )
    {
      super( context, json );
    }

    public FrameLayout.LayoutParams createGravityParams( final Context context )
    {
      // Gravity is assigned after the margins rather than through the three-argument constructor;
      // the resulting params are the same.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 0, 0 );
      applyMargins( params );
      params.gravity = getGravity();
      return params;
    }
  }
}
