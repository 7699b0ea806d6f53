/*
 * Handles the "switch-app" action by starting an AppSwitchTask for the action's parameter on the
 * thread pool executor.
 */
package se.lanteno.volvocars.event.action;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.action.BaseActionHandler;
import se.lanteno.dynapp.helpers.SetUtils;

public class SwitchAppActionHandler extends BaseActionHandler {

  @Override
  protected boolean handleAction(Context context, Action action) {
    String appName = action.getParameter();

    AppSwitchTask task = new AppSwitchTask(appName, context);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // Returns true once the task is queued, before the switch has run.
    return true;
  }

  @Override
  public Set<String> getActions() {
    return SetUtils.setOf("switch-app");
  }

}
