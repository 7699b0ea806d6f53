/*
 * Switches from the current app to another app of the same group as an AsyncTask. The background
 * step checks the name, asks the server whether the new app's data exists, calls
 * FcmRegistrationTasks.unregister, archives the live data files with a signature.json into the old
 * app's store directory, brings in any data saved for the new app, and reconfigures from an
 * event-switch URI. On the UI thread a wait dialog opens first and, on success, a sync is
 * requested with this task as callback. needsDownload decides whether the root.json broadcast runs
 * at once or after the sync reports.
 */
package se.lanteno.volvocars.event.action;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.JsonWriter;
import android.util.Log;

import se.lanteno.dynapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppBootstrap;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.StatusListener;
import se.lanteno.dynapp.SyncScheduler;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.dialog.ProgressDialogFragment;
import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.fcm.FcmRegistrationTasks;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.volvocars.event.AppStore;

@SuppressWarnings("deprecation")
public class AppSwitchTask extends AsyncTask<Void, Void, Boolean> implements StatusListener
{
  //==============================================================================
  // Constants
  //------------------------------------------------------------------------------

  private final static String tag = AppSwitchTask.class.getSimpleName();
  
  //==============================================================================
  // Fields
  //------------------------------------------------------------------------------

  private Context context;
  private String appName;
  /**
   * Set by copyAppFiles when no saved data exists for the new app, read afterwards by the
   * UI-thread callbacks.
   */
  private boolean needsDownload = false;
  
  //==============================================================================
  // Constructor
  //------------------------------------------------------------------------------
  
  public AppSwitchTask(String appName, Context context)
  {
    // The given context is kept, so that the wait dialog shows when it is an activity.
    this.context = context;
    this.appName = appName;
  }
  
  //==============================================================================
  // Override: AsyncTask
  //------------------------------------------------------------------------------
  
  @Override
  protected Boolean doInBackground(Void... params) {
    if (!isInsideAppsDir(appName)) {
      Log.e(tag, "Invalid application name");
      return false;
    }

    AppConfig appConfig;
    try {
      appConfig = AppConfig.getInstance(context);
    } catch (IOException e) {
      Log.e(tag, "Could not read application configuration", e);
      return false;
    }
    
    try {
      // Also false when the target is the current app, so switching to itself stops here before
      // anything changes.
      if (!existsOnServer(appConfig)) {
        return false;
      }
      
      // Nothing below is undone on a later exception; once writeSignatureFile has run, the old
      // app's data files already sit in its store directory.
      FcmRegistrationTasks.unregister(context);
      
      writeSignatureFile(appConfig);
      
      copyAppFiles(appConfig);

      AppConfig.configureFromUri(context, buildSwitchUri(appConfig));
      
      return true;
    } catch (IOException e) {
      Log.e(tag, "Could not switch app", e);
      return false;
    } catch (JSONException e) {
      Log.e(tag, "Could not switch app", e);
      return false;
    }
  }

  private boolean isInsideAppsDir(String name) {
    try {
      String base = new File(context.getFilesDir(), "dynapp/apps").getCanonicalPath();
      String dir = AppStore.getAppDir(context, name).getCanonicalPath();
      // Canonical paths resolve "..", so "demo" passes while "../x" lands beside the apps dir and
      // fails; an empty name resolves to the base itself, which lacks the trailing separator and
      // fails.
      return dir.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Registers the new app in the store, then, if it has saved data, merges its signature.json into
   * the SignatureStore and moves those files into the live data dir. A missing signature.json
   * throws FileNotFoundException and fails the switch.
   */
  private void copyAppFiles(AppConfig appConfig) throws IOException, JSONException {
    File appDataDir = AppStore.getAppDataDir(context, appName);

    // Add the new app to the store.
    AppStore.addApp(context, appName);
    
    if (appDataDir.exists()) {
      // Fetch the signatures from the new app.
      File signatureFile = new File(AppStore.getAppDir(context, appName), "signature.json");
      InputStream is = new FileInputStream(signatureFile);
      // The \A delimiter matches only at the start of input, so next() returns the whole file as
      // one token.
      Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
      String content = s.next();
      JSONObject signatures = new JSONObject(content);
      
      // Store the signatures.
      SignatureStore.getInstance(context).updateSignatures(signatures);
      
      is.close();
      
      // Move the files from the new app to the real app.
      replaceDirContents(AppBootstrap.getDataDir(context), appDataDir);
    } else {
      // No local copy exists, so the files must come from the sync and the root.json broadcast
      // waits for its status.
      needsDownload = true;
    }
  }

  /**
   * Values are encoded, so a password with &, = or # still parses into its own parameter.
   */
  private String buildSwitchUri(AppConfig appConfig) {
    // Only the host of the base URL is passed on; scheme, port and path are dropped.
    Uri appEndPoint = Uri.parse(appConfig.getBaseUrl());
    
    StringBuilder sb = new StringBuilder();
    sb.append("event-switch://");
    sb.append("?username=");
    sb.append(Uri.encode(appConfig.getUser()));
    sb.append("&password=");
    sb.append(Uri.encode(appConfig.getPassword()));
    sb.append("&group=");
    sb.append(Uri.encode(appConfig.getGroup()));
    sb.append("&app=");
    sb.append(Uri.encode(appName));
    sb.append("&hostname=");
    sb.append(appEndPoint.getHost());
    sb.append("&backenduser=");
    sb.append(Uri.encode(appConfig.getBackendUser()));
    sb.append("&backendpassword=");
    sb.append(Uri.encode(appConfig.getBackendPassword()));
    
    return sb.toString();
  }

  /**
   * Records the current app in the store, writes signature.json mapping each live data file name
   * to its signature, then moves the live files into that app's data dir. Names starting with a
   * dot are left out of the JSON but still moved by replaceDirContents.
   */
  private void writeSignatureFile(AppConfig appConfig) throws IOException {
    // Make sure the old app is in the store.
    AppStore.addApp(context, appConfig.getApp());
    
    File appStore = AppStore.getAppDataDir(context, appConfig.getApp());

    File dataDir = AppBootstrap.getDataDir(context);

    String[] files = dataDir.list();
    
    // mkdirs also returns false when the directory already exists, as after an earlier switch away
    // from this app; execution carries on either way.
    if (!appStore.mkdirs()) {
      Log.e(tag, "Could not create directory");
    }
    
    File signatureFile = new File(AppStore.getAppDir(context, appConfig.getApp()), "signature.json");
    
    if (signatureFile.exists()) {
      signatureFile.delete();
    }
    
    FileOutputStream fout = new FileOutputStream(signatureFile);
    JsonWriter writer = new JsonWriter(new OutputStreamWriter(fout, "UTF-8"));
    writer.beginObject();
    for (String file : files) {
      if (file.startsWith(".")) {
        continue;
      }
      writer.name(file);
      writer.value(SignatureStore.getInstance(context).lookupSignature(file));
    }
    writer.endObject();
    writer.close();

    replaceDirContents(appStore, dataDir);
  }

  /**
   * Empties destination with plain File.delete, so a non-empty subdirectory stays, then renames
   * each source entry into it. E.g. a store dir holding a.json and a live dir holding b.json end
   * as b.json in the store dir and an empty live dir when every rename succeeds.
   */
  private void replaceDirContents(File destination, File source) {
    if (destination.exists()) {
      for (String name : destination.list()) {
        File file = new File(destination, name);
        file.delete();
      }
    } else {
      if (!destination.mkdirs()) {
        Log.e(tag, "Could not create directory");
      }
    }

    for (String name : source.list()) {
      File sourceFile = new File(source, name);
      File destinationFile = new File(destination, name);
      if (!sourceFile.renameTo(destinationFile)) {
        Log.e(tag, "Renaming file failed");
      }
    }
  }

  /**
   * Sends a GET for baseUrl/rest/groups/{group}/apps/{name}/data with the auth and installation
   * headers; only status 200 counts, and any other code or I/O error yields false.
   */
  private boolean existsOnServer(AppConfig appConfig) {
    if (appConfig.getApp().equals(appName)) {
      return false;
    }
    String downloadUrl = appConfig.getBaseUrl() + "/rest/groups/" + appConfig.getGroup() + "/apps/" + appName + "/data";
    HttpURLConnection conn = null;
    try {
      URL url = new URL(downloadUrl);
      
      conn = (HttpURLConnection) url.openConnection();
      conn.addRequestProperty("Accept", "application/json");

      Header authHeader = appConfig.getAuthHeaderNonPreemptive();
      conn.addRequestProperty(authHeader.getName(), authHeader.getValue());
      
      Header installationHeader = appConfig.getInstallationHeader();
      conn.addRequestProperty(installationHeader.getName(), installationHeader.getValue());
      
      return conn.getResponseCode() == HttpStatus.SC_OK;
    } catch (MalformedURLException e) {
      Log.e(tag, "Could not create url for new app", e);
    } catch (IOException e) {
      Log.e(tag, "Could not open connection", e);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    
    return false;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    onSwitchFinished(result);
  }

  @Override
  protected void onPreExecute() {
    showWaitDialog();
  }
  
  /**
   * With data already in place the root.json broadcast runs now, before the sync; either way the
   * dialog stays open until onStatusChanged. On failure it closes here.
   */
  protected void onSwitchFinished(Boolean success) {
    if (success) {
      if (!needsDownload) {
        startSync();
      }
      SyncScheduler.requestSyncWithCallback(context, this);
    } else {
      hideWaitDialog();
    }
  }
  
  /**
   * Shown only when the context is a FragmentActivity, under the tag "dialog" that hideWaitDialog
   * looks up.
   */
  private void showWaitDialog() {
    if (context instanceof FragmentActivity) {
      ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(context.getString(R.string.switch_app_wait_message));
      fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
    }
  }
  
  private void hideWaitDialog() {
    if (context instanceof FragmentActivity) {
      Fragment f = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("dialog");
      if (f != null && f instanceof DialogFragment) {
        ((DialogFragment) f).getDialog().dismiss();
      }
    }
  }

  @Override
  public void onStatusChanged(int status, String message) {
    // Any reported status closes the dialog; the deferred broadcast for an app without local data
    // runs only here.
    hideWaitDialog();
    if (needsDownload) {
      startSync();
    }
  }
  
  /**
   * Clears the FCM registered flag, matching the unregister done in the background, and broadcasts
   * root.json as the sole changed file with an empty second list.
   */
  private void startSync() {
    FcmRegistration.setRegistered(context, false);
    String[] changedFiles = {"root.json"};
    GroupChangeRegistry.broadcastChanges(context, changedFiles, new String[0]);
  }
}
