/*
 * Shows a tooltip in a container. The background step loads the tooltip's content and picks an
 * item index, storing both in fields. onPostExecute then runs on the main thread, builds the cell
 * view, binds it and hands it to Tooltips for setup and display. Only the first configuration
 * passed to execute is used.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.host.Tooltips;

public class TooltipTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private Context context;
    private DynappDataStore adapter;
    private FrameLayout container;
    private ContentArray contentSource;
    private int position;

    @Override
    protected JSONObject doInBackground(JSONObject... config) {
        return resolveItemBindings(config);
    }

    @Override
    protected void onPostExecute(JSONObject config) {
        showTooltip(config);
    }

    TooltipTask(Context context, DynappDataStore adapter, FrameLayout container) {
        this.adapter = adapter;
        this.context = context;
        this.container = container;
    }

    /**
     * Returns the config unchanged so onPostExecute receives it. Without content, the index is
     * chosen from a size of zero.
     */
    protected JSONObject resolveItemBindings(JSONObject[] config) {
        if (config.length > 0) {
            contentSource = Tooltips.loadContent(config[0], adapter);
            position = Tooltips.chooseIndex(context, config[0], contentSource != null ? contentSource.size() : 0);
            return config[0];
        } else {
            return null;
        }
    }

    protected void showTooltip(final JSONObject config) {

        // Height is MATCH_PARENT without a layout, WRAP_CONTENT when the layout gives none, and
        // otherwise the configured dp converted to pixels. A configured -2 equals WRAP_CONTENT and
        // is left unconverted.
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        String cell = null;
        final JSONObject layout = config.optJSONObject("layout");
        if (layout != null) {
            cell = layout.optString("cell");
            height = layout.optInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
            if (height != ViewGroup.LayoutParams.WRAP_CONTENT) height = ViewUtils.dpToPx(context, height);
        }

        // Content is null when nothing was loaded or the chosen index is out of range.
        final ContentNode content = (contentSource != null && position < contentSource.size()) ? contentSource.getItem(position) : null;
        final ViewBinder binding;

        // Only the default tooltip cell without an icon counts as icon-less
        final boolean iconMissing;
        if (TextUtils.isEmpty(cell)) {
            cell = "cell-tooltip-default";
            final String icon = config.optString("icon");
            iconMissing = TextUtils.isEmpty(icon);
            binding = Tooltips.createBinding(context, content, config, iconMissing, icon);
        } else {
            // A custom cell takes its bindings from the config's itembindings array.
            binding = new ViewBinder(JsonUtils.getJsonArrayByPath(config, "itembindings"));
            iconMissing = false;
        }

        // Inflate view from layout
        container.removeAllViews();
        // The container is cleared and made visible but fully transparent before the new view is
        // added.
        container.setVisibility(View.VISIBLE);
        container.setAlpha(0);

        final View content2 = UIBuilderFactory.getActionHandler(context).createView(context, container, cell, AppResources.LayoutIds.tooltip_default, binding, content, null);
        container.addView(content2);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Tooltips.getGravity(config));
        container.setLayoutParams(lp);

        Tooltips.setupTooltip(context, config, content, iconMissing, content2, container);


        // Posted to the container's queue, so display runs after this method returns, with the new
        // child and layout params already set.
        container.post(new Runnable() {
            @Override
            public void run() {
                Tooltips.showTooltip(container, config);
            }
        });
    }
}
