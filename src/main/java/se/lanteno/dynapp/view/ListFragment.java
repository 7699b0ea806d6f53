/*
 * Shows a configurable list screen whose items come from the superclass content or, failing that,
 * from an array inside the action's selection JSON, rendered through a CellListAdapter that may be
 * wrapped by an animation adapter. refreshList is the central rebuild path; it runs on view
 * creation, theme updates, cell changes and badge changes when the adapter is not a BaseAdapter.
 * Without a context it only sets pendingRefresh, which onStart consumes. A floating section header
 * sits over the list and is repositioned on every scroll and parallax offset change; item view
 * type 0 marks section rows. Selected and expanded positions survive recreation through the saved
 * Bundle and are handed to the next adapter.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.BadgeReceiver;
import se.lanteno.dynapp.DelegatingListAdapter;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.adapter.ContentLifecycle;
import se.lanteno.dynapp.adapter.Lifecycle;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.parallax.ParallaxListView;
import se.lanteno.dynapp.parallax.ParallaxListener;

public class ListFragment
        extends SearchableFragment
        implements AbsListView.OnScrollListener, DynamicCell.CellListener, ParallaxListener {
    private static final String TAG = ListFragment.class.getSimpleName();
    /**
     * Bundle keys that onCreate reads and onSaveInstanceState writes; both must match.
     */
    private static final String SAVED_LIST_STATE_CELLS_SELECTED = "listStateCellsSelected";
    private static final String SAVED_LIST_STATE_CELLS_EXPANDED = "listStateCellsExpanded";

    /**
     * Screen provider that builds this fragment with its Action attached and reports it as a
     * MASTER screen.
     */
    public static class Factory implements ScreenProvider {

        @Override
        public android.support.v4.app.Fragment createFragment(Action action) {
            return createFragment14(action);
        }

        public ListFragment createFragment14(Action action) {
            return (ListFragment) DynappBaseFragment.attachAction(new ListFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.MASTER;
        }
    }

    private ListView listView;
    private FrameLayout listContainer;
    private TextView emptyView;
    /**
     * Fallback item source for getItemsContent when the superclass returns no content.
     */
    private JSONObject pageJson;

    /**
     * Set when refreshList runs before a context exists; onStart then does a full rebuild instead
     * of restarting the adapter.
     */
    private boolean pendingRefresh;
    /**
     * Receives cell definitions on every refresh; initialized in onCreateView and released in
     * onDestroy.
     */
    private DynamicCell cellManager;
    private SectionHeaderView sectionHeader;
    /**
     * Starting at -1 makes the first updateSectionHeader call take the recompute branch; since
     * INVALID_POSITION is also -1, a list with no section row above the first visible item leaves
     * the title unset.
     */
    private int lastFirstVisible = -1;
    private int lastSectionIndex = -1;
    /**
     * Restored from saved state and may stay null; passed as-is to each new CellListAdapter.
     */
    private ArrayList<Integer> selectedCells;
    private ArrayList<Integer> expandedCells;

    /**
     * Registered in onCreateView and unregistered in onDestroy; every change callback ends in
     * refreshBadges.
     */
    private BadgeReceiver dataListener = new BadgeReceiver() {
        @Override
        public void onUnreadKeysChanged(Set<String> keys) {
            refreshBadges();
        }

        @Override
        public void onItemKeyChanged(String key) {
            refreshBadges();
        }

        @Override
        public void onItemKeysChanged(Set<String> keys) {
            refreshBadges();
        }

        // A BaseAdapter only needs its rows rebound to show new badges; any other adapter gets a
        // full list rebuild.
        private void refreshBadges() {
            ListAdapter adapter = getListView().getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            } else {
                refreshList();
            }
        }
    };

    @Override
    public void onCellChanged() {
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; later refreshes reuse the same JSON object.
        pageJson = getAction().getSelectionJson();
        cellManager = new DynamicCell(getContext(), this);
        // Null on first creation; each key may be absent when the adapter was not a
        // CellListAdapter at save time.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_LIST_STATE_CELLS_SELECTED)) {
                selectedCells = savedInstanceState.getIntegerArrayList(SAVED_LIST_STATE_CELLS_SELECTED);
            }
            if (savedInstanceState.containsKey(SAVED_LIST_STATE_CELLS_EXPANDED)) {
                expandedCells = savedInstanceState.getIntegerArrayList(SAVED_LIST_STATE_CELLS_EXPANDED);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataListener.unregister(getContext());
        cellManager.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot true, inflate returns the content container itself, so the lookups
        // below search that container.
        View content = inflater.inflate(AppResources.LayoutIds.list, (ViewGroup) rootView.findViewById(AppResources.IdRes.content), true);

        listContainer = (FrameLayout) content.findViewById(AppResources.IdRes.list_container);
        listView = (ListView) content.findViewById(android.R.id.list);
        applyInset(listView);
        emptyView = (TextView) content.findViewById(android.R.id.empty);
        listView.setOnScrollListener(this);
        applyPadding(content);

        // The listener is registered and the cells initialized before refreshList, which relies on
        // both through updateBadges and setCells.
        dataListener.register(getContext());
        cellManager.initialize();
        refreshList();
        return configureContainer(rootView);
    }


    /**
     * Applies the theme's "emptyMessage" text style to the empty-state TextView.
     */
    private void applyPadding(View contentFrameLayout) {
        new ThemeViewStyler(getContext(), getBindingHelper(), contentFrameLayout).
                setTextViewStyle(android.R.id.empty, "emptyMessage");
    }

    @Override
    public void onStart() {
        super.onStart();
        // A deferred refresh builds a fresh adapter; otherwise the existing adapter is restarted.
        if (pendingRefresh) {
            refreshList();
            pendingRefresh = false;
        } else {
            // Restarts the adapter stopped in onStop.
            if (listView.getAdapter() instanceof Lifecycle) {
                ((Lifecycle) listView.getAdapter()).start();
            }
        }
    }

    /**
     * Rebuilds the adapter from current content and config, keeping the scroll position, section
     * header, badges and click handling in step with the new data.
     */
    private void refreshList() {
        if (getContext() == null) {
            this.pendingRefresh = true;
        } else {
            if (getConfig() != null) {
                String emptyText = BindingResolver.resolveString(getContext(), getConfig().optString("emptymessage"), getContentList());
                emptyView.setText(emptyText);
                listView.setEmptyView(emptyView);
            }
            JSONObject layoutConfig = getLayoutConfig();
            if (listView.getAdapter() instanceof ContentLifecycle) {
                ((ContentLifecycle) listView.getAdapter()).unbindContent();
            }
            // Scroll state is captured before setAdapter resets the list and is restored after the
            // new adapter is set.
            Parcelable savedState = listView.onSaveInstanceState();
            ContentArray content = getItemsContent();

            // The normal, alternate and badge cell configs are each resolved against the items and
            // handed to cellManager in this order.
            cellManager.setCells(CellConfigUtils.resolveItemLabels(getContext(), content, layoutConfig, "cell"));
            cellManager.setCells(CellConfigUtils.resolveItemLabels(getContext(), content, layoutConfig, "cellalternate"));
            cellManager.setCells(CellConfigUtils.resolveItemLabels(getContext(), content, layoutConfig, "badgecell"));
            CellListAdapter cellAdapter = new CellListAdapter(getContext(), getConfig(), content, getDisplayMode(), selectedCells, expandedCells);

            // The header is created once and kept across refreshes while config has "section" or
            // "sectionkey", and removed once it has neither.
            boolean hasHeader = getConfig() != null && (getConfig().has("section") || getConfig().has("sectionkey"));
            if (sectionHeader == null && hasHeader) {
                // Created with no convertView and an empty title; updateSectionHeader fills in the
                // title later.
                sectionHeader = (SectionHeaderView) cellAdapter.getSectionHeaderView(null, listContainer, LayoutInflater.from(getActivity()), getBindingHelper(), "");
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                listContainer.addView(sectionHeader, lp);

            } else if (sectionHeader != null && !hasHeader) {
                listContainer.removeView(sectionHeader);
                sectionHeader = null;
            }

            BaseAdapter adapter = ViewUtils.withAnimation(cellAdapter, getConfigString("animation"), listView);
            final ListAdapter finalAdapter;
            // The animation result is used directly when it is the cell adapter itself or is
            // Filterable; otherwise it is paired with cellAdapter in a DelegatingListAdapter.
            if(adapter == cellAdapter || adapter instanceof Filterable){
                finalAdapter = adapter;
            }else{
                finalAdapter = new DelegatingListAdapter(adapter, cellAdapter);
            }
            listView.setAdapter(finalAdapter);

            attachSearchFilter(listView);
            updateBadges(content);


            // Click handling always goes to cellAdapter, even when the list shows a wrapping
            // adapter.
            listView.setOnItemClickListener(cellAdapter);
            listView.setOnItemLongClickListener(cellAdapter);

            // restore the scroll position
            listView.onRestoreInstanceState(savedState);
            // -1 means no boundary position; otherwise scrolling there overrides the restored
            // scroll state.
            int pos = cellAdapter.getBoundaryPosition();
            if (pos != -1) {
                se.lanteno.dynapp.ViewUtils.scrollToPosition(listView, pos);
            }
            // Pairs with the unbindContent call on the old adapter at the start of the refresh.
            if (listView.getAdapter() instanceof ContentLifecycle) {
                ((ContentLifecycle) listView.getAdapter()).bindContent(getContentList());
            }

            applySeparators(listView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an unwrapped CellListAdapter is saved; with an animation or delegating wrapper
        // nothing is written.
        if (listView != null && listView.getAdapter() instanceof CellListAdapter) {
            CellListAdapter adapter = (CellListAdapter) listView.getAdapter();
            outState.putIntegerArrayList(SAVED_LIST_STATE_CELLS_SELECTED, adapter.getSelectedPositions());
            outState.putIntegerArrayList(SAVED_LIST_STATE_CELLS_EXPANDED, adapter.getCellSelections());
        }
    }

    private void updateBadges(ContentArray items) {
        // Old keys are cleared first so badges of items no longer listed do not linger.
        dataListener.clearKeys();
        dataListener.updateItemBadges(getContext(), getConfig(), items);
    }

    @Override
    public ContentArray getItemsContent() {
        ContentArray content = super.getItemsContent();

        if (content == null) {
            if (pageJson != null) {
                JsonContent listRoot = new JsonContent(pageJson);
                try {
                    // A missing key is logged and yields null, which refreshList passes on to the
                    // adapter.
                    content = listRoot.getArray(getItemContentKey());
                } catch (ContentNotFoundException e) {
                    content = null;
                    Log.w(TAG, "Could not find values", e);
                }
            }
        }
        return content;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the start call in onStart.
        if (listView.getAdapter() instanceof Lifecycle) {
            ((Lifecycle) listView.getAdapter()).stop();
        }
    }

    @Override
    public void onThemeUpdated(String themeName) {
        super.onThemeUpdated(themeName);
        // A full rebuild applies the new theme to cells, header and empty text.
        refreshList();
    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onOffsetChanged(int offset) {
        updateSectionHeader();
    }

    /**
     * If the first visible row has not changed, this only slides the header up as the next section
     * row approaches. If it has changed, it finds the enclosing section, shows or hides the header
     * and updates the title when the section differs.
     */
    private void updateSectionHeader() {
        if (sectionHeader != null && listView.getAdapter() instanceof CellListAdapter) {
            int offset = 0;
            // In a parallax list the list view itself moves vertically, so the header follows its
            // Y.
            if (listView instanceof ParallaxListView) {
                offset = (int) listView.getY();
            }
            sectionHeader.setTranslationY(offset);

            CellListAdapter adapter = (CellListAdapter) listView.getAdapter();
            int firstVisible = listView.getFirstVisiblePosition();
            if (firstVisible == lastFirstVisible) {
                int nextView = getNextItemViewType(firstVisible, adapter);
                // Type 0 marks a section row; the push-up needs a second child to measure against.
                if (nextView == 0 && listView.getChildCount() > 1) {
                    // check if close enough to next section to scroll the current one away
                    View child = listView.getChildAt(1);
                    if (child.getTop() < sectionHeader.getMeasuredHeight()) {
                        // Example: child top 30, header height 48, offset 0 gives delta -18, moving
                        // the header 18 px up.
                        final int delta = child.getTop()
                                - sectionHeader.getMeasuredHeight() + offset;
                        sectionHeader.setTranslationY(delta);
                    }
                }
            } else {
                lastFirstVisible = firstVisible;
                int sectionIndex = findSectionPosition(lastFirstVisible, adapter);
                // No section row at or above the first visible item, so there is no header to
                // show.
                if (sectionIndex == ListView.INVALID_POSITION) {
                    sectionHeader.setVisibility(View.GONE);
                } else {
                    if (sectionHeader.getVisibility() == View.GONE) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                }
                // The title changes only when the enclosing section changes, not on every scroll
                // step.
                if (sectionIndex != lastSectionIndex) {
                    String title = getSectionTitle(sectionIndex, adapter);
                    sectionHeader.setTitle(title);
                    lastSectionIndex = sectionIndex;
                }
            }
        }
    }

    private int getNextItemViewType(int pos, CellListAdapter adapter) {
        // Returns -1 past the last item, which never matches the section type 0.
        int nextPos = pos + 1;
        return nextPos >= adapter.getCount() ? -1 : adapter.getItemViewType(nextPos);
    }

    private String getSectionTitle(int sectionIndex, CellListAdapter adapter) {
        // Stays empty unless the position is a section row whose item is a String.
        String title = "";
        if (adapter.getItemViewType(sectionIndex) == 0) {
            Object item = adapter.getItem(sectionIndex);
            if (item instanceof String) {
                title = (String) item;
            }
        }
        return title;
    }

    /**
     * @param pos     Position of list view to start searching from.
     * @param adapter Adapter whose item view types mark the section headers.
     * @return The position of the first section header at or above position pos
     */
    private int findSectionPosition(int pos, CellListAdapter adapter) {
        // Walks upward one row at a time; with view types 0,1,1,0,1, pos 4 gives 3 and pos 2 gives
        // 0, and with no type-0 row it gives INVALID_POSITION.
        int sectionPos = ListView.INVALID_POSITION;
        while (pos >= 0) {
            if (adapter.getItemViewType(pos) == 0) {
                sectionPos = pos;
                break;
            }
            pos--;
        }
        return sectionPos;
    }

    @Override
    public void onZoomStart() {
        // The header is hidden while zooming and shown again in onZoomEnd.
        if (sectionHeader != null) {
            sectionHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onZoomEnd() {
        if (sectionHeader != null) {
            sectionHeader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Every scroll callback recomputes the header position and title.
        updateSectionHeader();
    }

    @Override
    protected void afterInsetChanged() {
        applyInset(listView);
    }
}
