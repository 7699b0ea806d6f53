/*
 * Starts a content refresh for an activity, shows a progress dialog while it runs, and hides the
 * dialog when the sync reports back through onStatusChanged. The constructor works out what to
 * refresh from one string. refresh then starts either a batch sync of an item set, a full sync, or
 * a single-item sync.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.dialog.ProgressDialogManager;
import se.lanteno.dynapp.sync.SyncResultReceiver;
import se.lanteno.dynapp.helpers.JsonUtils;

public class RefreshController implements StatusListener {
    private static final String TAG = RefreshController.class.getSimpleName();

    private final FragmentActivity activity;
    private final String requestId;
    private String dataItem;
    private Set<String> items;

    public RefreshController(FragmentActivity activity, String item) {
        this.activity = activity;
        // A random id ties this controller's show and dismiss calls to its own dialog in
        // ProgressDialogManager.
        requestId = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(item)) {
            try {
                // Parsing order: a JSON object must contain data-item, so {"data-item":"news"}
                // gives "news". Any other input is tried as a JSON array of item ids. If both
                // fail, dataItem stays null and the raw string is used as one item id, so plain
                // "news" also refreshes item news.
                JSONObject itemObj = new JSONObject(item);
                this.dataItem = itemObj.getString("data-item");
            } catch (JSONException e) {
                try {
                    this.items = JsonUtils.toStringSet(new JSONArray(item));
                } catch (JSONException e1) {
                    Log.d(TAG, "Could not resolve items to refresh from parameter: " + item);
                }
            }
        } else {
            this.dataItem = "all";
        }
        if (this.dataItem == null) {
            this.dataItem = item;
        }
    }

    public void refresh() {
        if (items != null) {
            showLoading();
            Intent intent = SyncResultReceiver.createBatchIntent(activity, items, this);
            activity.startService(intent);
        } else if ("all".equals(dataItem)) {
            showLoading();
            SyncScheduler.requestSyncWithCallback(activity, this);
        } else {
            showLoading();
            Intent intent = SyncResultReceiver.createItemIntent(activity, dataItem, this);
            activity.startService(intent);
        }
    }
    
    protected void showLoading() {
        ProgressDialogManager.getInstance().show(activity, requestId, "Loading...");
    }
    
    protected void hideLoading() {
        ProgressDialogManager.getInstance().dismiss(activity, requestId);
    }

    @Override
    public void onStatusChanged(int resultCode, String message) {
        hideLoading();
        // Codes 1 and 0 both count as success; any other code shows a failure toast.
        switch (resultCode) {
            case 1:
                Log.d(TAG, "Refresh completed.");
                break;
            case 0:
                Log.d(TAG, "Manifest up to date.");
                break;
            default:
                Log.d(TAG, "Refresh failed");
                Toast.makeText(activity, "Failed to refresh", Toast.LENGTH_LONG).show();
        }
    }

}
