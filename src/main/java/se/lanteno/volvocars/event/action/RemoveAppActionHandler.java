/*
 * Handles the "remove-app" action with an AsyncTask. The background step validates the name,
 * refuses the current app and deletes its data dir; back on the UI thread the name leaves the
 * AppStore, which notifies listeners there, and the rest of the app dir is deleted. A null result
 * from the background step skips the UI-thread step.
 */
package se.lanteno.volvocars.event.action;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.action.BaseActionHandler;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.volvocars.event.AppStore;

public class RemoveAppActionHandler extends BaseActionHandler {

  private final static String tag = RemoveAppActionHandler.class.getSimpleName();
  
  @Override
  protected boolean handleAction(final Context context, Action action) {
    String appName = action.getParameter();

    AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... params) {
        return resolveRemovedApp(params);
      }

      @Override
      protected void onPostExecute(String result) {
        finishRemoval(result);
      };

      /**
       * Determine name of app to remove. String response is non-null if app
       * could be remove.
       * 
       * @param params
       *          name of application to remove.
       * @return app name on success, null otherwise.
       */
      protected String resolveRemovedApp(String... params) {
        if (params.length == 0) {
          return null;
        }

        String appName = params[0];
        if (!isInsideAppsDir(context, appName)) {
          Log.e(tag, "Invalid application name");
          return null;
        }
        AppConfig appConfig;
        try {
          appConfig = AppConfig.getInstance(context);
          // The app currently configured is never removed.
          if (appConfig.getApp().equals(appName)) {
            return null;
          }
        } catch (IOException e) {
          Log.e(tag, "Could not read application configuration", e);
          return null;
        }

        // The data dir goes first, off the UI thread; signature.json and the app dir itself go in
        // finishRemoval after the store update.
        deleteRecursively(AppStore.getAppDataDir(context, appName));
        return appName;
      }

      protected void finishRemoval(String appName) {
        if (appName != null) {
          AppStore.removeApp(context, appName);

          File appDir = AppStore.getAppDir(context, appName);
          deleteRecursively(appDir);
        }
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appName);

    // Returns true as soon as the task is queued; whether removal succeeded is not reported back.
    return true;
  }
  
  /**
   * Same canonical-path check as AppSwitchTask: the name must resolve to an entry strictly inside
   * dynapp/apps.
   */
  private static boolean isInsideAppsDir(Context context, String appName) {
    try {
      String base = new File(context.getFilesDir(), "dynapp/apps").getCanonicalPath();
      String dir = AppStore.getAppDir(context, appName).getCanonicalPath();
      return dir.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Depth-first: list returns null for a file or missing path, so those go straight to delete,
   * while directories are emptied first because File.delete removes only empty ones. Failed
   * deletes are ignored.
   */
  private static void deleteRecursively(File root) {
    if (root != null) {
      String[] files = root.list();
      if (files != null) {
        for (String file : files) {
          File f = new File(root, file);
          if (f != null) {
            deleteRecursively(f);
          }
        }
      }
      root.delete();
    }
  }

  @Override
  public Set<String> getActions() {
    return SetUtils.setOf("remove-app");
  }

}
