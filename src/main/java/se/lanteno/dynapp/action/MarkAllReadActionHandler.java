/*
 * Handles mark-all-read by collecting item ids from an array in some content and passing them as
 * one set to ReadStateManager. The content is the selection or the action's loaded content,
 * replaced by what a provider loads when the configuration names a "content" path;
 * "itemcontentkey" and "itemkey" choose the array and the per-item id binding. Without a
 * configuration nothing is marked.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ReadStateManager;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.helpers.SetUtils;

public class MarkAllReadActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("mark-all-read");

    @Override
    protected boolean handleAction(Context context, Action action) {
        DynappDataStore store = new DynappDataStore(context);
        JSONObject config = action.getConfiguration(store);
        if (config != null) {
            ContentNode model = action.getSelectionContent();
            if (model == null) {
                model = action.loadContent(context);
            }
            // A loaded ContentNode replaces the model; an IOException or a result of another type
            // keeps the earlier model.
            if (config.has("content")) {
                String path = BindingResolver.resolveString(context, config.optString("content"), model);
                try {
                    Object content = ContentProviderFactory.createProviderForUri(context, path).load(path);
                    if (content instanceof ContentNode) {
                        model = (ContentNode) content;
                    }
                } catch (IOException e) {
                    Timber.e(e, "Could not read content for content key: " + path);
                }
            }
            // The model is null only when there was no selection, no loaded content and no usable
            // content path.
            if (model == null) {
                return false;
            }
            // The array key defaults to "items" and is itself resolved against the model before
            // lookup.
            String itemcontentkey = BindingResolver.resolveString(context, config.optString("itemcontentkey", "items"), model);
            try {
                ContentArray items = model.getArray(itemcontentkey);
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < items.size(); i++) {
                    ContentNode item = items.getItem(i);
                    // Empty ids are dropped and the set collapses duplicates, so each id reaches
                    // markItemsRead once; an empty array still returns true with an empty set.
                    String id = BindingResolver.resolveString(context, config.optString("itemkey"), item);
                    if (!TextUtils.isEmpty(id)) {
                        ids.add(id);
                    }
                }
                ReadStateManager.getInstance(context).markItemsRead(ids);
                return true;
            } catch (ContentNotFoundException ex) {
                Timber.e(ex, "No items to mark read.");
            }
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
