/*
 * A FrameLayout that stores a menu width, exposed through MenuWidthHolder, and can append a tinted
 * context-menu icon as a child. The icon is loaded as a vector drawable, tinted with a theme color
 * named in the given attributes, and added as an ImageView.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;

public class MenuView extends FrameLayout implements MenuWidthHolder
{
  /**
   * Stored and returned only; nothing in this class uses it for measuring or layout.
   */
  private int menuWidth;

  public MenuView( final Context context )
  {
    super( context );
  }

  public void addMenuIcon( final ThemeResources theme, final JSONObject attributes )
  {
    ImageView view = new ImageView( getContext() );
    Drawable drawable = android.support.graphics.drawable.VectorDrawableCompat.create( getResources(), AppResources.DrawableRes.ic_context_menu, null );
    // If the vector cannot be loaded, the ImageView is still added, just without an image.
    if( drawable != null )
    {
      // mutate gives this drawable its own state, so the tint does not spread to other uses of the
      // same resource.
      drawable = drawable.mutate();
      drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap( drawable );
      // The color name from the attributes is resolved through the theme's getColorOrDefault.
      android.support.v4.graphics.drawable.DrawableCompat.setTint( drawable, theme.getColorOrDefault( readTintColor( attributes ) ) );
      view.setImageDrawable( drawable );
    }
    addView( view );
  }

  private String readTintColor( JSONObject attributes )
  {
    // Null attributes and a missing color key both give the name "tint"; e.g. {"color":"accent"}
    // gives "accent".
    return attributes != null ? attributes.optString( "color", "tint" ) : "tint";
  }

  @Override
  public void setMenuWidth( final int menuWidth )
  {
    this.menuWidth = menuWidth;
  }

  @Override
  public int getMenuWidth()
  {
    return menuWidth;
  }
}
