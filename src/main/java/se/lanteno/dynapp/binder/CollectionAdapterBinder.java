/*
 * Binds a collection source to a DetachAwareRecyclerView. The first bind creates the view's
 * CollectionAdapter, and every later bind pushes freshly resolved data into that same adapter. The
 * adapter config is read only when the adapter is created. Any other view type is rejected with a
 * RuntimeException.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionAdapter;
import se.lanteno.dynapp.cell.dynamic.collection.DetachAwareRecyclerView;
import se.lanteno.dynapp.content.ContentNode;

public class CollectionAdapterBinder implements ViewBinder {
    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        if (target instanceof DetachAwareRecyclerView) {
            JSONObject sourceObj = viewAction.getSource();
            if (sourceObj != null) {
                DetachAwareRecyclerView collectionView = (DetachAwareRecyclerView) target;
                Object data = null;
                // Data is resolved only when the source declares a type; otherwise the adapter
                // receives null as its content.
                if (sourceObj.has("type")) {
                    data = BindingResolver.resolveValue(context, sourceObj, content);
                }
                // Config is taken once, here: a plain string is used as is, while an object is
                // first resolved against the content.
                if (collectionView.getAdapter() == null) {
                    String config;
                    JSONObject configObj = sourceObj.optJSONObject("config");
                    if (configObj == null) {
                        config = sourceObj.optString("config");
                    } else {
                        config = BindingResolver.resolveString(context, configObj, content);
                    }
                    CollectionAdapter adapter = new CollectionAdapter(context, config, data);
                    collectionView.setAdapter(adapter);
                } else {
                    // The existing adapter is assumed to be a CollectionAdapter, and a changed
                    // config has no effect after the first bind.
                    CollectionAdapter currentAdapter = (CollectionAdapter) collectionView.getAdapter();
                    currentAdapter.setContent(data);
                }
            }
        } else {
            throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + target);
        }
        return null;
    }
}
