/*
 * Downloads an APK for a requested version in a background IntentService and offers it for
 * installation. onHandleIntent reads the version extra; if a file for that version already exists,
 * it only posts the install notification. Otherwise it shows an ongoing progress notification and
 * streams the file over HTTP, sending local progress broadcasts and refreshing the notification
 * after each chunk. It then keeps only the newest downloaded path in shared preferences and
 * broadcasts UpgradeAvailable, while failures broadcast UpgradeFailed with a message. The static
 * upgrading flag is true while an intent is being handled.
 */
package se.lanteno.dynapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import se.lanteno.dynapp.helpers.FormatUtils;
import se.lanteno.resources.AppResources;

public class UpgradeService extends IntentService {
    private static final String TAG = UpgradeService.class.getSimpleName();

    /**
     * Set true at the start of onHandleIntent and false on each of its exit paths; other classes
     * in the package can read it.
     */
    protected static boolean upgrading;
    /**
     * Created lazily by buildProgressNotification, reused for every progress update, and cleared
     * by dismissProgress so the next download starts with a fresh builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    public UpgradeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        upgrading = true;

        Uri uri = intent.getData();

        String apkId = intent.getStringExtra("se.lanteno.dynapp.version");
        if (apkId == null) {
            Log.e(TAG, "No version of file to download");
            broadcastEvent("se.lanteno.dynapp.UpgradeFailed", "No version supplied to UpgradeService");
            upgrading = false;
            return;
        }

        // A file already present for this version is treated as downloaded; download deletes its
        // partial file when an IOException occurs.
        File apkFile = UpgradeHelper.getApkFile(this, apkId);
        if (apkFile.exists()) {
            // When the forced-upgrade screen is in front, no notification is posted for the
            // existing file.
            if (!ForceUpgradeActivity.isActivityResumed) {
                UpgradeHelper.showInstallNotification(this, apkFile);
            }
            upgrading = false;
        }
        else {
            showProgressNotification();
            download(uri, apkFile);
            // The progress notification is cancelled after every download outcome, including
            // download's early returns.
            upgrading = false;
            dismissProgress();
        }
    }



    /**
     * A null URI returns with no broadcast. URL, connection and transfer failures each broadcast
     * UpgradeFailed, and only a completed transfer reaches the UpgradeAvailable broadcast.
     */
    private void download(Uri uri, File file) {
        if (uri == null) {
            return;
        }

        int progress = 0;

        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            broadcastEvent("se.lanteno.dynapp.UpgradeFailed", "Could not parse download url");
            Log.e(TAG, "Error converting Uri to URL", e);
            return;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "Could not open connection: "  + url, e);
            broadcastEvent("se.lanteno.dynapp.UpgradeFailed", "Could not open connection");
            return;
        }

        InputStream input = null;
        OutputStream output = null;
        try {


            // A non-200 response is turned into an IOException so it takes the same cleanup path:
            // the partial file is deleted and failure is broadcast.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }
            // This is -1 when the header is missing, which makes the notification show an
            // indeterminate bar.
            int contentLength = conn.getHeaderFieldInt("Content-Length", -1);

            input = new BufferedInputStream(conn.getInputStream());
            output = new FileOutputStream(file);

            // Reads 16 KiB at a time; each chunk triggers a local broadcast and a notification
            // rebuild.
            byte[] data = new byte[16384];
            int total;
            while ((total = input.read(data, 0, data.length)) != -1) {
                output.write(data, 0, total);
                progress += total;
                broadcastProgress(progress, contentLength);
            }
            output.close();

            // Only one downloaded APK path is remembered. For example, with ".../a.apk" stored and
            // ".../b.apk" just written, a is deleted and b recorded; re-downloading the same path
            // deletes nothing.
            SharedPreferences prefs = getSharedPreferences("dynapp_upgrade", MODE_PRIVATE);
            String newName = file.getAbsolutePath();
            String existingName = prefs.getString("downloadedFile", "");
            if (!existingName.equals(newName)) {
                if (!TextUtils.isEmpty(existingName)) {
                    File f = new File(existingName);
                    if(f.exists()) {
                        if (!f.delete()) {
                            Log.e(TAG, "File not deleted!" + existingName);
                        }
                    }
                }
                prefs.edit().putString("downloadedFile", newName).commit();
            }

        } catch (IOException e) {
            file.delete();

            Log.e(TAG, "Could not download file", e);
            broadcastEvent("se.lanteno.dynapp.UpgradeFailed", "Failed to download upgrade: " + e.getMessage());
            return;
        } finally {
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
            conn.disconnect();
        }
        // UpgradeAvailable is broadcast either way; an install notification is added only when the
        // forced-upgrade screen is not resumed.
        if (ForceUpgradeActivity.isActivityResumed) {
            broadcastEvent("se.lanteno.dynapp.UpgradeAvailable", null);
        } else {
            UpgradeHelper.showInstallNotification(this, file);
            broadcastEvent("se.lanteno.dynapp.UpgradeAvailable", null);
        }


    }

    /**
     * Uses the same notification id as the show and update calls, so it removes the ongoing
     * progress entry.
     */
    private void dismissProgress() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(211323);
        notificationBuilder = null;
    }

    private void showProgressNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = buildProgressNotification(0, 1);

        try {
            nm.notify(211323, notification);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to show notification", e);
        }
    }

    /**
     * Title, icon, subtext and the launch intent are set once on the cached builder; each call
     * only updates the text and the bar.
     */
    private Notification buildProgressNotification(int progress, int total) {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "sync");
            String appName = getString(getApplicationInfo().labelRes);
            notificationBuilder.setContentTitle(appName);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSubText(LocalizationManager.getInstance().getString2(AppResources.StringResources.loading_content));

            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (notificationIntent != null) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pi);
            }
        }

        String format = LocalizationManager.getInstance().getString2(AppResources.StringResources.loading_content_format);
        if (total > 0) {
            notificationBuilder.setContentText(String.format(format, FormatUtils.formatBytes(progress), FormatUtils.formatBytes(total)));
            // Scales the bytes to a percentage: 512 of 2048 bytes gives 100.0 / 2048 * 512 = 25.
            double percentage = 100.0 / total;
            notificationBuilder.setProgress(100, (int) (progress * percentage), false);
        } else {
            // Without a Content-Length only the size downloaded so far is known.
            notificationBuilder.setContentText(FormatUtils.formatBytes(progress));
            notificationBuilder.setProgress(0, 0, true);
        }
        return notificationBuilder.build();
    }

    /**
     * The total may be -1 when the server sent no Content-Length; receivers get it unchanged.
     */
    private void broadcastProgress(int progress, int contentLength) {
        Intent intent = new Intent();
        intent.setAction("se.lanteno.dynapp.DownloadingUpgrade");
        intent.putExtra("se.lanteno.dynapp.progress", progress);
        intent.putExtra("se.lanteno.dynapp.total", contentLength);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(211323, buildProgressNotification(progress, contentLength));
    }

    /**
     * The message extra is added only when the text is non-empty, so UpgradeAvailable broadcasts
     * carry none.
     */
    private void broadcastEvent(String action, String message) {
        Intent intent = new Intent();
        intent.setAction(action);
        if(!TextUtils.isEmpty(message)) {
            intent.putExtra("se.lanteno.dynapp.message", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
