/*
 * Action dispatcher that builds on the base handler and registers the switch-app and remove-app
 * handlers in its constructor, so both actions are handled from construction on.
 */
package se.lanteno.volvocars.event;

import android.content.Context;

import se.lanteno.dynapp.GMSActionHandler;
import se.lanteno.volvocars.event.action.RemoveAppActionHandler;
import se.lanteno.volvocars.event.action.SwitchAppActionHandler;

public class ActionHandler extends GMSActionHandler
{
  //==============================================================================
  // Constructor
  //------------------------------------------------------------------------------

  public ActionHandler(Context context)
  {
    super(context);
    registerHandler(new SwitchAppActionHandler());
    registerHandler(new RemoveAppActionHandler());
  }
  
}
