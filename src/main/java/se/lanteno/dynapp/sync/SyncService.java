/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread; the extras
 * choose between fetching one item, fetching a named set, checking for remote changes, or a full
 * sync. A full sync fetches the remote manifest with the stored etag, picks changed items, and
 * downloads them by category on a four-thread pool. The fetchers report back through onItem, which
 * fills completedItems and advances the byte counters that drive the progress broadcast and
 * notification. Items that did not complete are retried one by one, names the server no longer
 * lists are dropped, and the manifest is saved. Outcomes go back through SyncResultReceiver result
 * codes, and changed or removed names go out through GroupChangeRegistry broadcasts.
 */
package se.lanteno.dynapp.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.lanteno.common.Texts.StringResources;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.helpers.FormatUtils;
import se.lanteno.dynapp.local.DownloadTransaction;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.statistics.ActionPayload;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.store.DocumentStoreSyncService;

/**
 * SyncService updates local data with data from a remote server based on differences
 * between the local and remote manifest.
 */
public final class SyncService extends IntentService implements ItemCallback {
    private static final String  logTag                 = SyncService.class.getSimpleName();
    /**
     * One client is shared by the manifest, item and statistics requests of this service instance.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Loaded at the start of every onHandleIntent; every download and upload method reads it, so
     * it must be set before they run.
     */
    private AppConfig appConfig;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Reset at the start of each full sync and increased only in reportProgress; together with
     * totalBytes it sets the notification text and percentage.
     */
    private long downloadedBytes = 0;
    private long totalBytes = 0;
    /**
     * Remote items whose names match any of these patterns are never selected for download or
     * counted as changed.
     */
    private final Pattern[] excludePatterns = new Pattern[] {
            Pattern.compile("\\.caf$")
    };
    /**
     * Filled by onItem from fetcher threads and cleared at the start of every full sync.
     */
    private final List<SyncItem> completedItems = new ArrayList<>();

    /**
     * Create a new SyncService instance, it does NOT perform the manifest
     * update as construction instances it but
     * {@link #onHandleIntent(Intent)} does the synchronization.
     */
    public SyncService() {
        // IntentService uses this name for its worker thread.
        super(SyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long timeStarted = System.currentTimeMillis();
        try {
            appConfig = AppConfig.getInstance(SyncService.this);
        } catch (IOException e) {
            Log.e(logTag, "Failed to read configuration: " + e);
            SyncResultReceiver.sendResult(-1, intent);
            return;
        }

        // The branches are checked in a fixed order: a non-empty "item" wins over "items", and
        // both win over "report". Only an intent with none of the three runs a full sync.
        if(!TextUtils.isEmpty(intent.getStringExtra("item"))) {
            syncItem(intent);
        } else if(intent.hasExtra("items")) {
            syncItems(intent);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("report"))) {
            // A "report" value other than "sync" does nothing and sends no result.
            if ("sync".equals(intent.getStringExtra("report"))) {
                checkForUpdates(intent);
            }
        } else {
            // A foreground start happens only on API 26 and later when asked for. It uses the same
            // notification id as the progress notification, so later progress updates replace this
            // notification.
            if (intent.getBooleanExtra("foreground", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            try {
                Log.i(logTag, "Starting remote update.");
                long startTime = System.currentTimeMillis();
                updateManifest();
                long finishTime = System.currentTimeMillis();
                Log.d(logTag, "Remote update took (ms): " + (finishTime - startTime));
            } catch (IOException e) {
                Log.i(logTag, "Failed to update manifest remotely: " + e);
                SyncResultReceiver.sendResult(-1, intent);
                return;
            } catch (IllegalArgumentException e) {
                Log.i(logTag, "Failed to update manifest remotely: " + e);
                SyncResultReceiver.sendResult(-1, intent);
                return;
            } catch (SyncException e) {
                Log.i(logTag, "Manifest not modified, already up to date.");
                SyncResultReceiver.sendResult(0, intent);
                return;
            }
            // Success is reported before statistics are uploaded, so a statistics failure, which
            // is only logged, cannot change the result the caller sees.
            SyncResultReceiver.sendResult(1, intent);
            try {
                uploadStatistics();
            } catch (Exception e) {
                Log.e(logTag, "Failed to post statistics", e);
            }
            // The document store sync is started only after a full sync that downloaded a new
            // manifest.
            startService(new Intent(this, DocumentStoreSyncService.class));
            // The elapsed time is measured from the start of onHandleIntent, so it includes
            // loading the configuration.
            SyncBroadcasts.broadcastCompleted(this, System.currentTimeMillis() - timeStarted);
        }
    }

    /**
     * Downloads the named item without comparing etags. The SyncItem gets the local etag and the
     * TRANSACTION default, and fetchItemData replaces the etag with the one the server sends.
     * Sends 1 on success and -1 on an IO or argument failure.
     */
    private void syncItem(Intent intent) {
        String name = intent.getStringExtra("item");
        try {
            LocalManifest localManifest = LocalManifest.load(this);
            SyncItem item = new SyncItem(name, localManifest.getItemEtag(name));
            downloadItem(localManifest, item);
            SyncResultReceiver.sendResult(1, intent);
            Log.d(logTag, "Updated single item: " + name);
        } catch (IOException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Log.e(logTag, "Failed to update single item: " + name, e);
        } catch (IllegalArgumentException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Log.e(logTag, "Failed to update single item: " + name, e);
        }
    }

    private void syncItems(Intent intent) {
        String[] names = intent.getStringArrayExtra("items");
        LocalManifest localManifest;
        try {
            localManifest = LocalManifest.load(this);
        } catch (IOException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Log.e(logTag, "Failed to update set of data items, no local manifest.");
            return;
        }

        // Since SyncItem compares by identity, duplicate names in the array give separate items.
        // For example, {"a", "a"} fetches "a" twice.
        Set<SyncItem> syncItems = new HashSet<>();
        for (String name : names) {
            syncItems.add(new SyncItem(name, localManifest.getItemEtag(name)));
        }
        try {
            // Sends 1 only if every item was fetched. The first IOException stops the loop and
            // sends -1.
            downloadSelectedItems(localManifest, syncItems);
            SyncResultReceiver.sendResult(1, intent);
            Log.d(logTag, "Updated items: " + Arrays.toString(names));
        } catch (IOException e) {
            SyncResultReceiver.sendResult(-1, intent);
            Log.e(logTag, "Failed to update items: " + Arrays.toString(names), e);
        }
    }

    /**
     * Compares manifests without downloading anything. It sends 0 when the server answers 304, and
     * -1 as soon as any remote item has a different etag and is not excluded. It sends 1 when no
     * remote item differs, and -1 when either manifest cannot be loaded. Local items missing from
     * the remote manifest are not considered.
     */
    private void checkForUpdates(Intent intent) {
        LocalManifest localManifest;
        try {
            localManifest = LocalManifest.load(this);
        } catch (IOException e1) {
            Log.e(logTag, "Could not load local manifest");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        }
        LocalManifest remoteManifest = null;
        try {
            remoteManifest = fetchManifest(localManifest.getEtag());
        } catch (IOException e) {
            Log.e(logTag, "Could not load remote manifest");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "Could not load remote manifest (IllegalArgument)");
            SyncResultReceiver.sendResult(-1, intent);
            return;
        } catch (SyncException e) {
            Log.i(logTag, "Manifest not modified, already up to date.");
            SyncResultReceiver.sendResult(0, intent);
            return;
        }

        for (SyncItem added : remoteManifest.getItems()) {
            String localValue = localManifest.getItemEtag(added.getName());
            if(!added.getEtag().equals(localValue) && !isExcluded(added.getName())) {
                switch (added.getCategory()) {
                    case VOLATILE:
                    case TRANSACTION:
                    case BULK:
                }
                SyncResultReceiver.sendResult(-1, intent);
                return;
            }
        }
        SyncResultReceiver.sendResult(1, intent);
    }

    /**
     * Uploads the collected statistics, responses outside 2xx are only logged.
     *
     * @throws IOException  error
     */
    private void uploadStatistics() throws IOException {
        // Flushes batched statistics before exporting, so the payload includes them. A null
        // payload means nothing is sent. clearSent runs only on a 2xx reply, so a rejected payload
        // stays stored. Any exception here is caught by onHandleIntent.
        StatisticsTracker tracker = StatisticsTracker.getInstance(this);
        //first, let's make sure all batched statistics are flushed
        tracker.flush();
        ActionPayload payload = tracker.exportActions();
        // if no payload then do nothing
        JSONObject data = payload.buildPayload(this);
        if (data != null) {
            //make post request
            String statisticsUrl = appConfig.getStatisticsUrl();
            HttpPost req = new HttpPost(statisticsUrl);
            SyncService.addDynappHeaders(req);
            req.setHeader("Content-Type", "application/json");
            req.addHeader(appConfig.getAuthHeaderNonPreemptive());
            req.addHeader(appConfig.getInstallationHeader());
            req.setEntity(new StringEntity(data.toString(), "UTF-8"));

            HttpResponse resp = appConfig.createRequestProcessor()
                .execute(httpClient, req);

            //check response
            int status = resp.getStatusLine().getStatusCode();
            // Accepts codes 200 to 299; HTTP_MULT_CHOICE is 300 and is excluded.
            if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                Log.d(logTag, "Statistics uploaded");
                //all clear, then remove all that have been cleared
                tracker.clearSent(payload);
            } else {
                Log.i(logTag, "Could not upload statistics response: " + status);
            }
        }
    }

    /**
     * Throws SyncException on a 304 before anything is downloaded or changed. Every other failure
     * surfaces as an IOException or an IllegalArgumentException for onHandleIntent to report.
     */
    private void updateManifest() throws IOException, SyncException {
        LocalManifest localManifest = LocalManifest.load(this);
        LocalManifest remoteManifest = fetchManifest(localManifest.getEtag());

        // Select which items to download based on etag, category and status
        // that is defined by current manifest comparison 
        List<SyncItem> volatiles = new ArrayList<SyncItem>();
        List<SyncItem> transactions = new ArrayList<SyncItem>();
        List<SyncItem> bulk = new ArrayList<SyncItem>();
        for (SyncItem item : remoteManifest.getItems()) {
            String localValue = localManifest.getItemEtag(item.getName());
            // A local etag that differs from the remote one selects the item, and so does a
            // missing local etag, which marks an item new to this device. For example, local "a1"
            // against remote "a2" selects the item, as does a name with no local entry.
            if (!item.getEtag().equals(localValue) && !isExcluded(item.getName())) {
                switch (item.getCategory()) {
                    case VOLATILE:
                        volatiles.add(item);
                        break;
                    case BULK:
                        bulk.add(item);
                        break;
                    case TRANSACTION:
                    // Any category other than VOLATILE or BULK is downloaded with the transaction
                    // items.
                    default:
                        transactions.add(item);
                }
            }
        }
        // Holds every selected item in download order, so the items the batches did not finish can
        // be retried afterwards.
        List<SyncItem> selectedItems = new ArrayList<>();
        selectedItems.addAll(volatiles);
        selectedItems.addAll(transactions);
        selectedItems.addAll(bulk);
        Log.d(logTag, "These " + (volatiles.size() + transactions.size() + bulk
            .size()) + " items will be updated: "
            + "{\"volatile\":" + volatiles + ", \"transaction\":" + transactions + ", \"bulk\": " + bulk + "}");

        // The counters and completedItems carry over between intents, so they are reset here
        // before any batch starts.
        downloadedBytes = 0;
        completedItems.clear();
        totalBytes = totalSize(volatiles) + totalSize(transactions) + totalSize(bulk);
        // The progress notification appears only when the selected items declare a size.
        boolean doNotificationProgress = totalBytes != 0;
        if (doNotificationProgress) {
            showNotification();
        }
        try {
            // Download in priority order: volatile, transaction, then bulk.
            if (volatiles.size() > 0) {
                Log.d(logTag, "Downloading " + volatiles.size() + " volatile (" + formattedSize(volatiles) + ")");
                downloadBatch(localManifest, volatiles);
            }
            if (transactions.size() > 0) {
                Log.d(logTag, "Downloading " + transactions.size() + " transaction (" + formattedSize(transactions) + ")");
                downloadBatch(localManifest, transactions);
            }
            if (bulk.size() > 0) {
                Log.d(logTag, "Downloading " + bulk.size() + " low priority (" + formattedSize(bulk) + ")");
                downloadBatch(localManifest, bulk);
            }
            // Names held locally but absent from the remote manifest are obsolete. They leave the
            // manifest here, and their data is deleted only after the manifest has been saved.
            List<String> selectedNames = new ArrayList<>(localManifest.getNames());
            selectedNames.removeAll(remoteManifest.getNames());
            localManifest.remove(selectedNames);
            // Removal compares by identity, so only the same SyncItem objects that the fetchers
            // reported through onItem count as done. The rest are retried one at a time.
            selectedItems.removeAll(completedItems);
            if (selectedItems.size() > 0) {
                // A single failed retry keeps the manifest etag from moving forward. The next sync
                // then sends the old etag, gets a full manifest back, and selects the missing
                // items again.
                boolean ok = true;
                for (SyncItem selectedItem : selectedItems) {
                    try {
                        downloadItem(localManifest, selectedItem);
                    } catch (IOException ex) {
                        Log.w(logTag, "Retry of data item: " + selectedItem.getName() + " failed.");
                        ok = false;
                    }
                }
                if (ok) {
                    commitManifest(localManifest, remoteManifest);
                } else {
                    // TODO The manifest etag will not be updated when any item is not fetched.
                    localManifest.save(this);
                }
            } else {
                commitManifest(localManifest, remoteManifest);
            }

            removeObsolete(selectedNames);
            if (selectedNames.size() > 0) {
                // Removed names are broadcast with an empty changed list, so group receivers learn
                // of deletions.
                GroupChangeRegistry.broadcastChanges(this, new String[0], selectedNames.toArray(new String[selectedNames.size()]));
            }
        } finally {
            // The notification is cancelled even when a download or save throws.
            if (doNotificationProgress) {
                cancelNotification();
            }
        }
    }

    /**
     * Copying the remote etag marks the local manifest as matching the server, so the next
     * fetchManifest can get a 304.
     */
    private void commitManifest(LocalManifest localManifest, LocalManifest remoteManifest) throws IOException {
        localManifest.setEtag(remoteManifest.getEtag());
        localManifest.save(this, true);
    }

    /**
     * Shared by the foreground notification and the progress notification.
     */
    private static final int NOTIFICATION_ID = 63746;

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        // Dropping the builder makes the next sync build a fresh notification.
        notificationBuilder = null;
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification();
        // A failure to post is only logged, so the sync goes on without a visible notification.
        try {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "Failed to show notification", e);
        }
    }

    private Notification buildNotification() {
        // The builder is created once per sync and reused for each progress update; afterwards
        // only the text and the progress bar change.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "sync");
            String title = getString(getApplicationInfo().labelRes);
            notificationBuilder.setContentTitle((CharSequence) title);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setOngoing(true);
            String contentText = LocalizationManager.getInstance().getString(StringResources.loading_content);
            notificationBuilder.setSubText(contentText);
            // Set a launch intent
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                PendingIntent li = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(li);
            }
        }
        String format = LocalizationManager.getInstance().getString(StringResources.loading_content_format);
        String downloaded = FormatUtils.formatBytes(downloadedBytes);
        String total = FormatUtils.formatBytes(totalBytes);
        notificationBuilder.setContentText(String.format(format, downloaded, total));

        int max = 100;
        // Gives a percentage. For example, 2,500,000 of 10,000,000 bytes gives 25. With totalBytes
        // 0, as on a foreground start before sizes are known, the result is NaN, and the int cast
        // turns that into 0.
        int progress = (int) (downloadedBytes * (100.0 / totalBytes));
        notificationBuilder.setProgress(max, progress, false);
        return notificationBuilder.build();
    }

    /**
     * Called only from onItem, so the counter update runs under the service's lock. The broadcast
     * is always sent, but the notification is refreshed only when a total is known.
     */
    private void reportProgress(SyncItem item) {
        downloadedBytes += item.getSize();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent progressIntent = new Intent("se.lanteno.dynapp.sync.SyncService.PROGRESS");
        progressIntent.putExtra("downloaded", downloadedBytes);
        progressIntent.putExtra("total", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
        if (totalBytes != 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Runs one ItemFetcher per item on four threads, with this service as both context and
     * callback. All fetchers stage into one transaction, and signatures are stored in batch mode.
     * The batch waits up to 30 minutes, then interrupts the fetchers and waits one more minute.
     * Signatures are flushed and the transaction committed whether or not every item finished.
     */
    private void downloadBatch(LocalManifest manifest, List<SyncItem> items) throws IOException {
        ExecutorService fetcherExecutor = Executors.newFixedThreadPool(4);
        DownloadTransaction transaction = new DownloadTransaction(this);
        SignatureStore signatures = SignatureStore.getInstance(this);
        signatures.beginBatch();
        try {
            for (SyncItem item : items) {
                fetcherExecutor.execute(new ItemFetcher(this, this, item, transaction, appConfig));
            }
            // Signatures are flushed once the whole batch has finished.
            fetcherExecutor.shutdown();
            boolean ok;
            try {
                ok = fetcherExecutor.awaitTermination(30, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                ok = false;
                Log.d(logTag, "SyncExecutorService was interrupted");
            }
            if (!ok) {
                fetcherExecutor.shutdownNow();
                try {
                    fetcherExecutor.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.d(logTag, "SyncExecutorService was interrupted");
                }
            }
            signatures.flush();
            transaction.commit();
        } finally {
            // Batch mode ends even if the flush or the commit throws.
            signatures.endBatch();
        }
        List<String> changed = new ArrayList<String>();
        for (SyncItem item : completedItems) {
            // completedItems also holds items finished in earlier batches of the same sync. Only
            // this batch's items are added to the manifest and broadcast, matched by identity.
            if (!items.contains(item)) continue;
            manifest.put(item);
            changed.add(item.getName());
        }
        manifest.save(this);
        GroupChangeRegistry.broadcastChanges(this, changed.toArray(new String[changed.size()]), new String[0]);
    }

    /**
     * Data is committed before the signature and manifest entry are written, so a failed fetch or
     * commit leaves the manifest unchanged for this item.
     */
    private void downloadItem(LocalManifest manifest, SyncItem item) throws IOException {
        DownloadTransaction transaction = new DownloadTransaction(this);
        String signature = fetchItemData(transaction, item);
        transaction.commit();
        SignatureStore.getInstance(this).storeSignature(item.getName(), signature);
        manifest.put(item);
        manifest.save(this);
        GroupChangeRegistry.broadcastChanges(this, new String[] {item.getName() }, new String[0]);
    }

    /**
     * Each item gets its own transaction and manifest save, so items fetched before a failure stay
     * saved. The change broadcast is sent only if every item succeeds.
     */
    private void downloadSelectedItems(LocalManifest manifest, Set<SyncItem> items) throws IOException {
        Set<String> names = new HashSet<String>();
        for (SyncItem item : items) {
            DownloadTransaction transaction = new DownloadTransaction(this);
            String signature = fetchItemData(transaction, item);
            transaction.commit();
            SignatureStore.getInstance(this).storeSignature(item.getName(), signature);
            names.add(item.getName());
            manifest.put(item);
            manifest.save(this);
        }
        GroupChangeRegistry.broadcastChanges(this, names.toArray(new String[names.size()]), new String[0]);
    }

    private boolean isExcluded(String name) {
        boolean exclude = false;
        for (Pattern excludePattern : excludePatterns) {
            // Uses find with an end anchor, so "sounds/alert.caf" is excluded while "x.cafe" is
            // not.
            if (excludePattern.matcher(name).find()) {
                exclude = true;
                break;
            }
        }
        return exclude;
    }

    /**
     * Fetches an item represented by a name and etag. The data is stored in a
     * transaction element so all items can be committed at the same time.
     *
     * @param transaction the currently open download transaction
     * @param item        the item to be fetched
     * @throws IOException in case of network error etc
     */
    private String fetchItemData(DownloadTransaction transaction, SyncItem item) throws IOException {
        // Form encoding turns "/" into "%2F" and a space into "+"; for example, "img/a b.png"
        // becomes "img%2Fa+b.png".
        String url = appConfig.getDataUrl(URLEncoder.encode(item.getName(), "UTF-8"));
        HttpGet request = new HttpGet(url);
        addDynappHeaders(request);
        request.addHeader(appConfig.getAuthHeaderNonPreemptive());
        request.addHeader(appConfig.getInstallationHeader());

        HttpResponse response = appConfig.createRequestProcessor().execute(httpClient, request);

        int respCode = response.getStatusLine().getStatusCode();
        // Only 200 is accepted; any other code, including 304, fails the item.
        if (respCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("Failed to fetch data \"%s\", got response code %s", item, respCode));
        }

        Header etag = response.getFirstHeader("Etag");
        if (etag != null && !TextUtils.isEmpty(etag.getValue())) {
            // The server's etag replaces the item's after its quotes are stripped, so "\"abc\""
            // becomes abc. Without the header, the item keeps its current etag.
            item.setEtag(etag.getValue().replace("\"", ""));
        }
        // Store data in transaction
        InputStream contentStream = null;
        try {
            HttpEntity entity = response.getEntity();
            contentStream = entity.getContent();
            transaction.stage(item.getName(), contentStream);
        } finally {
            // The content stream is closed even if staging throws.
            IoUtils.closeQuietly(contentStream);
        }
        // The signature is null when the server sends no signature header.
        return getContentSignature(response);
    }

    /**
     * Fetches x-content-signature header for received data.
     *
     * @param response response to get data from
     * @return the signature, when signing is not enabled will be null
     */
    public static String getContentSignature(HttpResponse response) {
        Header sigheader = response.getFirstHeader("X-Content-Signature");
        return sigheader != null ? sigheader.getValue() : null;
    }

    /**
     * Fetches a new manifest from the remote server, it contains information about
     * the available items in the remote repository.
     *
     * @param etag to identify current cache status
     * @return a new manifest, if there are updated items
     * @throws IOException
     *             if not 200 (or 304) as return code
     * @throws SyncException
     *             if manifest has not been modified.
     */
    private LocalManifest fetchManifest(String etag) throws IOException, SyncException {
        // An empty name gives the manifest address.
        String url = appConfig.getDataUrl("");
        HttpGet request = new HttpGet(url);
        addDynappHeaders(request);
        request.setHeader("Accept", "application/json");
        request.addHeader(appConfig.getAuthHeaderNonPreemptive());
        request.addHeader(appConfig.getInstallationHeader());
        // Sending the current etag lets the server reply 304 when nothing has changed.
        LocalManifest.addIfNoneMatch(request, etag);

        HttpResponse response = appConfig.createRequestProcessor().execute(httpClient, request);

        int respCode = response.getStatusLine().getStatusCode();
        if (respCode == HttpURLConnection.HTTP_OK) {
            LocalManifest manifest = new LocalManifest();
            manifest.parseJson(EntityUtils.toString(response.getEntity()));
            // The new manifest takes its etag from the response, and commitManifest later copies
            // it into the local manifest.
            manifest.setEtag(LocalManifest.getEtag(response));
            return manifest;
        } else if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new SyncException("Manifest up to date, received: " + respCode);
        } else {
            throw new IOException("Failed to fetch manifest, not 200 Ok: " + respCode + " using url: " + appConfig.getDataUrl(""));
        }
    }

    /**
     * Removes obsolete data items, call this after new manifest has been stored
     * to ensure data is current.
     *
     * @param obsoleteNames
     *            names of items to remove
     */
    private void removeObsolete(List<String> obsoleteNames) {
        // Each deletion failure is logged, and the loop goes on to the remaining names.
        for (String obsoleteName : obsoleteNames) {
            try {
                LocalCacheFactory.getInstance(this).delete(this, obsoleteName);
            } catch (IOException e) {
                Log.e(logTag, "Failed to remove obsolete item: " + obsoleteName, e);
            }
        }
    }

    private long totalSize(List<SyncItem> items) {
        long sum = 0;
        for (SyncItem item : items) { sum += item.getSize(); }
        return sum;
    }

    private String formattedSize(List<SyncItem> items) {
        return FormatUtils.formatBytes(totalSize(items));
    }

    /**
     * Helper function to add dynapp related HTTP headers
     * @param req  request to add additional headers on
     */
    public static void addDynappHeaders(AbstractHttpMessage req) {
        // Every request built here carries the platform name and a fixed version string.
        req.addHeader("x-dynapp-platform", ActionPayload.platform());
        req.addHeader("x-dynapp-version", "4.16.1");
    }

    /**
     * Synchronized because fetcher threads call it concurrently, and both completedItems and the
     * byte counter are unsynchronized otherwise.
     */
    @Override
    public synchronized void onItem(SyncItem item) {
        completedItems.add(item);
        reportProgress(item);
    }
}
