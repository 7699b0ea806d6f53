/*
 * Builds a fragment's content at run time from a JSON layout in which the "children" are columns
 * and each column's "views" list gives rows. Each row becomes either a child fragment or a plain
 * view through the activity's action handler. The summed minimum column size plus margins is
 * compared with the display along the main axis. If it fits, columns sit side by side in one
 * linear container, each in its own scroll view; otherwise all rows are flattened into a single
 * scrolling container sorted by priority. The config's orientation flags decide which axis is
 * width and which is height, and the content is rebuilt on view creation and on every theme
 * change.
 */
package se.lanteno.dynapp.view.layout;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.DynappBaseFragment;

/**
 * Fragment that builds its views from a layout config. In landscape the
 * "layoutland" object is used when present, otherwise "layout".
 *
 */
public class LayoutView extends DynappBaseFragment {

    public static class LayoutViewFactory implements ScreenProvider {

        @Override
        public ScreenType getScreenType() {
            return ScreenType.FULLSCREEN;
        }

        @Override
        public Fragment createFragment(Action action) {
            return createLayoutView(action);
        }

        public LayoutView createLayoutView(Action action) {
            Fragment fragment = DynappBaseFragment.attachAction(new LayoutView(), action);
            return (LayoutView) fragment;
        }

    }

    private static final String TAG = LayoutView.class.getSimpleName();

    private FrameLayout contentFrame;

    @Override
    protected JSONObject getLayoutConfig() {
        // In landscape, getJSONObject throws when layoutland is missing or not an object, and the
        // catch falls back to layout; a missing layout key returns null.
        JSONObject config = getConfig();
        JSONObject layout;
        if (config != null) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                try {
                    layout = config.getJSONObject("layoutland");
                } catch (JSONException ignore) {
                    layout = config.optJSONObject("layout");
                }
            } else {
                layout = config.optJSONObject("layout");
            }
        } else {
            layout = new JSONObject();
        }
        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The base fragment's view must contain this content frame; every rebuild clears and
        // refills it.
        contentFrame = (FrameLayout) root.findViewById(AppResources.IdRes.content);
        isDirty();
        return configureContainer(root);
    }

    private void isDirty() {
        contentFrame.removeAllViews();
        // Any JSONException while building, such as a row without a view key, clears what was
        // added so far and leaves the frame empty.
        try {
            buildLayout(contentFrame);
        } catch (JSONException e) {
            contentFrame.removeAllViews();
            Log.e(TAG, "Could not construct view from layout");
        }
    }

    private void buildLayout(FrameLayout contentFrame)
        throws JSONException {

        if (getConfig() != null) {
            JSONArray columns = new JSONArray();
            JSONObject layout = getLayoutConfig();
            if (layout != null) {
                // getJSONArray throws rather than returning null when children is missing, so that
                // case ends in the catch in isDirty.
                if (layout.getJSONArray("children") != null) {
                    columns = layout.getJSONArray("children");
                }
            }

            // "viewmargin" is in dp and converted to pixels with the total below; it defaults to 0.
            int margin = getConfig().optInt("viewmargin", 0);
            Point displaySize = ViewUtils.getDisplaySize(getActivity());
            // When the vertical flag is HORIZONTAL, columns are laid along the width, so the
            // display width is the limit; otherwise the height is.
            int sizeLimit = CellConfigUtils.parseVerticalFlag(getConfig()) == LinearLayout.HORIZONTAL ?
                    displaySize.x : displaySize.y;
            int contentSize = measureTotalSize(columns, margin);
            // The content size is in dp and converted once before the comparison; for example,
            // three columns of minimum width 100, 200 and 150 with margin 8 give 4 × 8 + 450 = 482
            // dp, and the flat layout is chosen only if the display is strictly larger than that
            // in pixels.
            if (sizeLimit > ViewUtils.dpToPx(getActivity(), contentSize)) {
                buildFlatLayout(contentFrame, columns);
            } else {
                buildScrollLayout(contentFrame, columns);
            }
        }
    }

    private void buildScrollLayout(FrameLayout contentFrame, JSONArray columns) throws JSONException {

        // Sort children
        try {
            // A failed sort is logged and the unsorted columns are used.
            columns = JsonUtils.sortJsonArrayByKey(columns, "priority");
        } catch (JSONException e) {
            Log.e(TAG, "Could not sort", e);
        }

        FrameLayout scrollContainer;
        int orientation = CellConfigUtils.parseVerticalFlag(getConfig());
        // Columns laid out horizontally scroll vertically and vice versa, and the inner container
        // stacks rows perpendicular to the column axis.
        if (orientation == LinearLayout.HORIZONTAL) {
            ScrollView scrollContainerV =
                    new ScrollView(getActivity());
            scrollContainer = scrollContainerV;
            scrollContainerV.setFillViewport(true);
        } else {
            HorizontalScrollView scrollContainerH =
                    new HorizontalScrollView(getActivity());
            scrollContainer = scrollContainerH;
            scrollContainerH.setFillViewport(true);
        }
        scrollContainer.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        LinearLayout frameContainer = new LinearLayout(getActivity());
        frameContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        frameContainer.setOrientation(orientation == HORIZONTAL ? VERTICAL : HORIZONTAL);
        frameContainer.setGravity(Gravity.TOP);

        scrollContainer.addView(frameContainer);
        contentFrame.addView(scrollContainer);

        // Run through desired containers
        for (int c = 0; c < columns.length(); c++) {
            // In this mode column boundaries vanish: every row of every column goes into the one
            // container in priority order, without margins.
            JSONArray arr = columns.getJSONObject(c).optJSONArray("views");
            if (arr != null) {
                for (int r = 0; r < arr.length(); r++) {

                    JSONObject rowDef = arr.getJSONObject(r);
                    ViewElement el = createElement(frameContainer, rowDef);
                    if (el != null) {
                        LinearLayout.LayoutParams rowParams = makeRowParams(rowDef);
                        el.addToGroup(frameContainer, rowParams);
                    }
                }
            }
        }
    }

    private void buildFlatLayout(FrameLayout contentFrame, JSONArray columns)
        throws JSONException {

        LinearLayout mainContainer = new LinearLayout(getActivity());
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mainContainer.setOrientation(CellConfigUtils.parseVerticalFlag(getConfig()));
        mainContainer.setGravity(CellConfigUtils.parseGravity(getConfig()));

        contentFrame.addView(mainContainer);

        // Converted to pixels once here; only the first column also gets the leading margin.
        int margin = ViewUtils.dpToPx(getActivity(), getConfig().optInt("viewmargin", 0));

        // Run through desired columns and add to main container
        for (int c = 0; c < columns.length(); c++) {
            JSONObject column = columns.getJSONObject(c);
            addColumn(mainContainer, column, margin, c == 0);
        }
    }

    private void addColumn(LinearLayout mainContainer, JSONObject column,
        int viewmargin, boolean first)
        throws JSONException {

        LinearLayout columnContainer = new LinearLayout(getActivity());
        columnContainer.setOrientation(CellConfigUtils.parseHorizontalFlag(getConfig()));
        columnContainer.setGravity(CellConfigUtils.parseGravity(column));
        // These params carry the column's size and weight and end up on the scroll view wrapping
        // the column, not on the column container itself.
        LinearLayout.LayoutParams columnParams = resolveHeight(column);

        int orientation = CellConfigUtils.parseVerticalFlag(getConfig());
        // The column container fills the scroll view across the scroll axis and wraps its content
        // along it.
        LayoutParams scrollParams = new FrameLayout.LayoutParams(
                orientation == HORIZONTAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                orientation == HORIZONTAL ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT
                );
        applyMargins(orientation, viewmargin, first, columnParams);
        columnContainer.setLayoutParams(scrollParams);
        columnContainer.setMinimumWidth(column.optInt("minwidth", 0));

        if (orientation == HORIZONTAL) {
            ScrollView cv = new ScrollView(getActivity());
            cv.setLayoutParams(columnParams);
            cv.addView(columnContainer);
            cv.setFillViewport(true);
            mainContainer.addView(cv);
        } else {
            HorizontalScrollView cv = new HorizontalScrollView(getActivity());
            cv.setLayoutParams(columnParams);
            cv.addView(columnContainer);
            cv.setFillViewport(true);
            mainContainer.addView(cv);
        }

        // Run through desired rows
        JSONArray rows = column.optJSONArray("views");
        if (rows != null) {
            // Row margins come from the column's own viewmargin, separate from the margin between
            // columns.
            int rowMargin = column.optInt("viewmargin", 0);
            for (int r = 0; r < rows.length(); r++) {

                JSONObject rowDef = rows.getJSONObject(r);
                ViewElement el = createElement(columnContainer, rowDef);
                if (el != null) {
                    LinearLayout.LayoutParams rowParams = makeRowParams(rowDef);
                    applyMargins(CellConfigUtils.parseHorizontalFlag(getConfig()), rowMargin, r == 0, rowParams);
                    el.addToGroup(columnContainer, rowParams);
                }
            }
        }
    }

    private void applyMargins(int orientation, int viewmargin, boolean first,
            ViewGroup.MarginLayoutParams rowParams) {
        // Every element gets the trailing margin and only the first also gets the leading one, so
        // with margin 8 and three items the gaps are 8 at both ends and 8 between each pair.
        if (orientation == LinearLayout.HORIZONTAL) {
            rowParams.setMargins(first ? viewmargin : 0, 0, viewmargin, 0);
        } else {
            rowParams.setMargins(0, first ? viewmargin : 0, 0, viewmargin);
        }
    }

    private ViewElement createElement(ViewGroup columnContainer, JSONObject rowDef)
        throws JSONException {

        ViewElement ve = null;
        String view = rowDef.getString("view");
        JSONObject cellconfig = CellConfigUtils.loadCellConfig(getPageContext(),
                rowDef.optString("config"));
        ActionHandler handler = UIBuilderFactory.getActionHandler(getActivity());
        // Names starting with "view-" are embedded as child fragments; anything else is created as
        // a plain view.
        if (view.startsWith("view-")) {

            // The size key follows the horizontal flag, width when rows run horizontally and
            // height otherwise; a row without it is skipped by returning null.
            int dim = rowDef.optInt(
                CellConfigUtils.parseHorizontalFlag(getConfig()) == LinearLayout.HORIZONTAL ? "width" : "height",
                -1
                );
            // Skip if not configured with size
            if (dim == -1) {
                return ve;
            }

            String tag = rowDef.optString("tag", null);
            // Try to get existing fragment
            Fragment row = null;
            if (tag != null) {
                // Looking up an existing fragment by tag lets a rebuild, such as after a theme
                // change, keep that fragment instead of creating a new one.
                row = getChildFragmentManager().findFragmentByTag(tag);
            }
            // Create row and add to configured position
            if (row == null) {
                row = handler.createDialogFragment(view,
                        rowDef.optString("config"),
                        null,
                        ScreenType.CONTAINED);
                // The handler may return no fragment for this name, and the row is then skipped.
                if (row == null) {
                    return ve;
                }
            } else {
                // The old fragment is removed and the transaction executed at once, so it is
                // detached from its previous container before FragmentViewElement adds it again.
                getChildFragmentManager().beginTransaction().remove(row).commit();
                getChildFragmentManager().executePendingTransactions();
            }
            ve = new FragmentViewElement(getChildFragmentManager(), row, tag);
        } else {
            // Names the handler cannot create are logged and skipped.
            if (!handler.canHandle(getActivity(), view)) {
                Log.w(TAG, "Could not create view: " + rowDef);
            } else {
                View child = handler.createView(getActivity(),
                        columnContainer, view, AppResources.LayoutIds.celldefault, null, null, cellconfig);
                ve = new WrappedViewElement(child);
            }
        }

        return ve;
    }

    private LinearLayout.LayoutParams resolveHeight(JSONObject column) {
        boolean verticalHeight = CellConfigUtils.parseVerticalFlag(getConfig()) == LinearLayout.HORIZONTAL;
        // Width comes from the column's width in dp only when columns run horizontally, otherwise
        // it matches the parent, and height the reverse; for example, width 0 with weight 1 lets
        // the column take its share of leftover space.
        int width = verticalHeight ? ViewUtils.dpToPx(getActivity(), column.optInt(
            "width",
            0
            )) : LayoutParams.MATCH_PARENT;
        int height = verticalHeight ? LayoutParams.MATCH_PARENT
            : ViewUtils.dpToPx(getActivity(), column.optInt("height", 0));
        int weight = column.optInt("weight", 0);
        LinearLayout.LayoutParams columnParams =
            new LinearLayout.LayoutParams(width, height, weight);
        return columnParams;
    }

    private LinearLayout.LayoutParams makeRowParams(JSONObject rowDef) {
        boolean wrapHeight = CellConfigUtils.parseHorizontalFlag(getConfig()) == LinearLayout.HORIZONTAL;
        int width = wrapHeight ? readDimen(rowDef, "width", LayoutParams.WRAP_CONTENT)
            : LayoutParams.MATCH_PARENT;
        int height = wrapHeight ? LayoutParams.MATCH_PARENT
                : readDimen(rowDef, "height", LayoutParams.WRAP_CONTENT);
        int weight = rowDef.optInt("weight", 0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(width, height, weight);
        return rowParams;
    }

    private int readDimen(JSONObject rowDef, String key, int defval) {
        int dimen = rowDef.optInt(key, defval);
        // The default is returned unconverted so WRAP_CONTENT stays a flag; any configured value
        // is treated as dp, so width 120 becomes dpToPx(120).
        return (dimen != defval) ? ViewUtils.dpToPx(getActivity(), dimen) : dimen;
    }

    private int measureTotalSize(JSONArray cols, int viewmargin) throws JSONException {
        int minsize = 0;
        String param = CellConfigUtils.parseVerticalFlag(getConfig()) == LinearLayout.HORIZONTAL ? "width" : "height";
        for (int i = 0; i < cols.length(); i++) {
            JSONObject col = cols.getJSONObject(i);
            // A positive min size wins; otherwise the plain size is used, and optInt gives 0 when
            // that is missing too.
            int size = col.optInt("min" + param, 0);
            if (size == 0) {
                size = col.optInt(param);
            }
            minsize += size;
        }
        // One margin per gap plus both ends: n columns get n + 1 margins.
        return ((cols.length() + 1) * viewmargin) + minsize;
    }

    // ====================================================================
    // Theme updates
    // ====================================================================

    @Override
    public void onThemeUpdated(String theme) {
        // Rebuilds the whole content so the new theme reaches freshly created views and
        // backgrounds.
        super.onThemeUpdated(theme);
        // rebuild view
        isDirty();
    }

}
