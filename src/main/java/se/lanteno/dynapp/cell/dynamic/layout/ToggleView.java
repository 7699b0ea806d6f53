/*
 * A FrameLayout with two full-size child containers that swaps which one is visible on each toggle
 * call. At first the subview container shows and the toggled container is GONE. expanded tracks
 * which one is visible, and every registered listener gets the new state after each swap.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

public class ToggleView extends FrameLayout
{
  private FrameLayout subviewContainer;
  private FrameLayout toggledContainer;
  /**
   * False while the subview container shows, true while the toggled container shows; starts false.
   */
  private boolean expanded;

  /**
   * A HashSet, so a listener added twice is stored once and called once, and the order of calls is
   * unspecified.
   */
  private final Set<ToggleListener> listeners = new HashSet<ToggleListener>();


  public ToggleView( Context context )
  {
    super( context );
    buildContainers();
  }

  private void buildContainers()
  {
    subviewContainer = new FrameLayout( getContext() );
    subviewContainer.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
    addView( subviewContainer );

    toggledContainer = new FrameLayout( getContext() );
    toggledContainer.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
    // Hidden from the start so the initial layout matches expanded being false.
    toggledContainer.setVisibility( GONE );
    addView( toggledContainer );
  }

  public FrameLayout getSubviewContainer()
  {
    return subviewContainer;
  }

  public FrameLayout getToggledContainer()
  {
    return toggledContainer;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public void toggle()
  {
    // Visibility is switched from the old value; e.g. when collapsed, the toggled container
    // becomes VISIBLE and the subview container GONE.
    if( expanded )
    {
      subviewContainer.setVisibility( VISIBLE );
      toggledContainer.setVisibility( GONE );
    }
    else
    {
      subviewContainer.setVisibility( GONE );
      toggledContainer.setVisibility( VISIBLE );
    }

    // The flag flips only after the swap, so listeners receive the new state.
    expanded = !expanded;
    notifyListeners();
  }


  private void notifyListeners()
  {
    // The set is iterated directly, so onToggle must not add or remove listeners while this loop
    // runs.
    for( ToggleListener listener : listeners )
    {
      listener.onToggle( expanded );
    }
  }

  public void addListener( ToggleListener listener )
  {
    listeners.add( listener );
  }

  public void removeListener( ToggleListener listener )
  {
    listeners.remove( listener );
  }

  public interface ToggleListener
  {
    void onToggle( boolean expanded );
  }
}
