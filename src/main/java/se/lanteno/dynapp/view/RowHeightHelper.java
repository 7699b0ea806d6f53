/*
 * Works out row heights from configured templates and handles expand/collapse of rows. setConfig
 * must run before wrapRowView or bindExpandButton, since both read the templates and
 * expandedPositions. A template is resolved against the row's content: "wrap" gives WRAP_CONTENT,
 * a number is treated as dp and scaled to pixels, and anything else keeps the default. Rows whose
 * expanded height is positive are put in a FrameLayout wrapper whose height toggles on each click.
 * The expanded positions live in the list given to setConfig, the same object that
 * getExpandedPositions returns.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class RowHeightHelper {
    private static final String TAG = RowHeightHelper.class.getSimpleName();
    private final Context context;
    private Drawable collapseIcon;
    private Drawable expandIcon;
    private String expandedRowHeightTemplate;
    /**
     * Positions currently expanded; clicks add and remove entries and binding reads them.
     */
    private ArrayList<Integer> expandedPositions;
    private String rowHeightTemplate;
    /**
     * Theme's listPreferredItemHeight in pixels, or WRAP_CONTENT when the theme does not define
     * it.
     */
    private final int defaultRowHeight;

    public RowHeightHelper(Context context) {
        this.context = context;
        loadIcons();
        defaultRowHeight = readDefaultRowHeight();
    }

    private int readDefaultRowHeight() {
        int[] attrs = new int[] { android.R.attr.listPreferredItemHeight  };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        int defaultValue = ta.getDimensionPixelSize(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ta.recycle();
        return defaultValue;
    }

    private void loadIcons() {
        // The expand icon marks a collapsed row and the collapse icon an expanded one.
        expandIcon = android.support.graphics.drawable.VectorDrawableCompat.create(context.getResources(), AppResources.DrawableRes.ic_expand_more, null);
        collapseIcon = android.support.graphics.drawable.VectorDrawableCompat.create(context.getResources(), AppResources.DrawableRes.ic_expand_less, null);
    }

    public void setConfig(JSONObject config, ArrayList<Integer> expandedCells) {
        // When a list is given, the same object is kept, so toggles change the caller's list.
        expandedPositions = expandedCells != null ? expandedCells : new ArrayList<Integer>();
        // A missing key yields an empty template, so resolveHeight falls back to its default.
        rowHeightTemplate = config.optString("rowheight");
        expandedRowHeightTemplate = config.optString("expandedrowheight");
    }

    public View wrapRowView(View rowView, ViewGroup parent, ContentNode content) {
        View view;
        int height = getCollapsedHeight(content);
        // Only a positive height is applied; WRAP_CONTENT (-2) or an unresolved default leaves the
        // row's own layout height.
        if (height > 0) {
            // use positive configured row height
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            params.height = height;
            rowView.setLayoutParams(params);
        }

        // A row is expandable only when its expanded height resolves positive; "wrap" gives -2 and
        // so is not expandable.
        if (getExpandedHeight(content) > 0) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.list_expandable_row_wrapper, parent, false);
            // wrapper takes the row height, row fills the wrapper
            FrameLayout wrapper = (FrameLayout) view;
            ViewGroup.LayoutParams wrapperParams = wrapper.getLayoutParams();
            ViewGroup.LayoutParams rowParams = rowView.getLayoutParams();
            // The wrapper takes the row's current layout height, which is the configured height
            // when one was applied above.
            wrapperParams.height = rowParams.height;
            rowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Index 0 puts the row beneath any children the wrapper layout already has.
            wrapper.addView(rowView, 0);
        } else {
            view = rowView;
        }
        return view;
    }

    /**
     * Expects the view returned by wrapRowView; does nothing when it has no expand_image view.
     */
    public void bindExpandButton(View view, final ContentNode content, final int position) {
        // bind the expand button
        ImageView expandView = (ImageView) view.findViewById(AppResources.IdRes.expand_image);
        if (expandView != null) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the button's direct parent being the wrapper whose height toggles.
                    View wrapper = (View) v.getParent();
                    if (expandedPositions.contains(position)) {
                        ViewGroup.LayoutParams wrapperParams = wrapper.getLayoutParams();
                        wrapperParams.height = getCollapsedHeight(content);
                        wrapper.setLayoutParams(wrapperParams);
                        ((ImageView) v).setImageDrawable(expandIcon);
                        // The value's index is removed because remove(position) with an int would
                        // treat position as an index.
                        expandedPositions.remove(expandedPositions.indexOf(position));
                    } else {
                        ViewGroup.LayoutParams wrapperParams = wrapper.getLayoutParams();
                        wrapperParams.height = getExpandedHeight(content);
                        wrapper.setLayoutParams(wrapperParams);
                        ((ImageView) v).setImageDrawable(collapseIcon);
                        expandedPositions.add(position);
                    }
                }
            };
            expandView.setOnClickListener(clickListener);

            // set the expand button and adjust the height of the wrapper to reflect the view state
            ViewGroup.LayoutParams wrapperParams = view.getLayoutParams();
            // On every bind, including recycled views, the icon and wrapper height are set from
            // the stored state.
            if (expandedPositions.contains(position)) {
                expandView.setImageDrawable(collapseIcon);
                wrapperParams.height = getExpandedHeight(content);
            } else {
                expandView.setImageDrawable(expandIcon);
                wrapperParams.height = getCollapsedHeight(content);
            }
            view.setLayoutParams(wrapperParams);
        }
    }

    private int getCollapsedHeight(ContentNode content) {
        return resolveHeight(content, rowHeightTemplate, defaultRowHeight);
    }

    private int getExpandedHeight(ContentNode content) {
        // A default of 0 means a row with no expanded height template is not expandable.
        return resolveHeight(content, expandedRowHeightTemplate, 0);
    }

    /**
     * Example: "48" becomes dpToPxScaled(48.0); "abc" is logged and keeps the default; an empty
     * result keeps the default.
     */
    private int resolveHeight(ContentNode content, String heightTemplate, int defaultHeight){
        int height = defaultHeight;
        String heightString = BindingResolver.resolveString(context, heightTemplate, content);
        if (!TextUtils.isEmpty(heightString)) {
            if ("wrap".equals(heightString)) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                try {
                    height = ViewUtils.dpToPxScaled(context, Double.parseDouble(heightString));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not resolve row height");
                }
            }
        }
        return height;
    }

    public ArrayList<Integer> getExpandedPositions() {
        return expandedPositions;
    }
}
