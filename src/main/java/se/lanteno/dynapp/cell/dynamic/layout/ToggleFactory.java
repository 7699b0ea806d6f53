/*
 * Builds toggle cells directly rather than through CellBuilder.build. createView parses
 * ToggleAttributes, makes a ToggleView and applies styling. It then fills the view's two
 * containers: subviews into the visible one and toggledsubviews into the one hidden at first. An
 * AttachStateListener wrapping a CheckedStateBinding is bound to the view last.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binding.CheckedStateBinding;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class ToggleFactory implements CellFactory, ViewFactory
{
  @Override
  public ViewGroup createGroup( Context context, final SubviewsCell attributes )
  {
    return createToggleView( context, attributes );
  }

  @Override
  public SubviewsCell createCell( final Context context, final JSONObject json )
  {
    return createToggleAttributes( context, json );
  }

  @Override
  public View createView( CellHost cellHost, Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams parentParams, int index )
    throws CellException
  {
    // createToggleAttributes is used instead of createCell so the result is typed ToggleAttributes
    // and getToggledSubviews can be called.
    ToggleAttributes attr = createToggleAttributes( context, json );
    ToggleView view = createToggleView( context, attr );

    attr.apply( view, parentParams, ThemeManager.getTheme( context ) );

    // Both lists receive the same index value; each goes into its own container inside the
    // ToggleView, not into the ToggleView itself.
    CellBuilder.addSubviews( cellHost, this, attr.getSubviews(), view.getSubviewContainer(), index );
    CellBuilder.addSubviews( cellHost, this, attr.getToggledSubviews(), view.getToggledContainer(), index );


    // Binding happens after both containers are filled; the binding gets the view and the same
    // index.
    AttachStateListener stateListener = new AttachStateListener( new CheckedStateBinding( view, index ) );
    stateListener.bind( view );

    return view;
  }

  public ToggleView createToggleView( final Context context, final SubviewsCell attr )
  {
    return new ToggleView( context );
  }

  public ToggleAttributes createToggleAttributes( final Context context, final JSONObject json )
  {
    return new ToggleAttributes( context, json );
  }

  @Override
  public LayoutParamsProvider createLayoutParamsProvider( final Context context, JSONObject json )
  {
    return new ToggleParams( context, json );
  }

  private static class ToggleParams extends LayoutAttributes
  {
    @Override
    public ViewGroup.MarginLayoutParams createLayoutParams( final Context context )
    {
      return createFrameParams( context );
    }

    ToggleParams( Context context, JSONObject json )
    {
      super( context, json );
    }

    public FrameLayout.LayoutParams createFrameParams( Context context )
    {
      // Width and height start at 0; gravity and margins come from the JSON, as in the frame
      // params.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 0, 0, getGravity() );
      applyMargins( params );
      return params;
    }
  }
}
