/*
 * Shows a list of content items as swipeable pages, with one card per item. onCreate reads any
 * item to preselect and the current theme. onCreateView inflates the pager and its index widgets
 * and then runs loadConfig. loadConfig parses the cell layout, builds a fresh ItemPagerAdapter,
 * chooses between a dot indicator and a text label, and selects the first page to show. loadConfig
 * runs again on theme updates and cell changes, and keeps the current page across these rebuilds.
 * The inner adapter resolves each item's layout key and binding set from the fragment's
 * configuration, and caches one ViewBinder per bindings key.
 */
package se.lanteno.dynapp.view;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

public class PagerFragment extends DynappBaseFragment implements ViewPager.OnPageChangeListener, DynamicCell.CellListener {
    private static final String TAG = PagerFragment.class.getSimpleName();
    protected float centerX;
    protected float centerY;
    private JSONObject pendingSelection = null;
    private DynamicCell dynamicCells;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private TextView pageLabel;
    private TextView emptyView;
    private ViewPager.OnPageChangeListener pageListener;
    private JSONObject layout;
    private ThemeResources styles;
    private int itemCount;
    private int pageIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This selection is consumed by the first loadConfig that finds items, and it takes
        // priority over a restored page index.
        pendingSelection = getAction().getSelectionJson();
        styles = ThemeManager.getTheme(getActivity());

        // Determine middle of screen.
        final Point display = ViewUtils.getDisplaySize(getActivity());
        // For example, a 1080 by 1920 display gives a center of 540, 960.
        centerX = (float) display.x / 2.0f;
        centerY = (float) display.y / 2.0f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup contentArea = (ViewGroup) view.findViewById(AppResources.IdRes.content);
        final View page = inflater.inflate(AppResources.LayoutIds.page, contentArea, true);
        viewPager = (ViewPager) page.findViewById(AppResources.IdRes.viewPager);
        // -1 means there is no page to restore. loadConfig applies a restored value only if it
        // falls within the item count.
        pageIndex = savedInstanceState != null ? savedInstanceState.getInt("pageIndex", -1) : -1;

        // The fragment registers itself as the cell listener, so cell changes reach onCellChanged
        // and rebuild the pages.
        dynamicCells = new DynamicCell(getActivity(), this);
        dynamicCells.initialize();

        // Initialize index UI.
        pageIndicator = (CirclePageIndicator) page.findViewById(AppResources.IdRes.pageIndicator);
        pageLabel = (TextView) page.findViewById(AppResources.IdRes.pageLabel);

        emptyView = (TextView) page.findViewById(AppResources.IdRes.emptymessage);

        // Apply additional styling.
        applyPadding(page);

        // Runs last because it needs the pager, indicator, label and empty view found above.
        loadConfig();

        return configureContainer(view);
    }

    /**
     * Must run after pageIndicator and pageLabel are assigned, because it styles both. The
     * indicator radius is 4 dp converted to pixels.
     */
    private void applyPadding(View view) {
        final ThemeViewStyler styler = new ThemeViewStyler(getActivity(), getBindingHelper(), view);
        styler.setTextViewStyle(AppResources.IdRes.emptymessage, "emptyMessage");

        pageIndicator.setFillColor(styles.getColorOrDefault("pageControlSelected"));
        pageIndicator.setPageColor(styles.getColorOrDefault("pageControl"));
        pageIndicator.setRadius(ViewUtils.dpToPx(getContext(), 4));
        pageIndicator.setStrokeWidth(0.0f);

        pageLabel.setTextColor(styles.getColorOrDefault("pageControl"));
    }

    @Override
    public void onPageScrolled(int page, float pageOffsetPercent, int pageOffsetPx) {
    }

    @Override
    public void onPageSelected(int page) {
        // Update page index UI.
        String text = (page + 1) + " / " + itemCount;
        pageLabel.setText(text);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dynamicCells.release();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves only once the pager has created page views. Otherwise nothing is stored and the
        // restored index stays -1.
        if(viewPager != null && viewPager.getChildCount() > 0) {
            state.putInt("pageIndex", viewPager.getCurrentItem());
        }

        super.onSaveInstanceState(state);
    }

    /**
     * Configures the page index UI from itemCount, so itemCount must be set before this call. The
     * old listener is removed first because loadConfig can run many times, and listeners would
     * otherwise pile up on the pager.
     */
    private void getStateJson() {
        if(pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }

        // Up to 20 items use the dot indicator. With 21 or more, the view switches to the "n /
        // total" label.
        if(itemCount <= 20) {
            pageIndicator.setVisibility(View.VISIBLE);
            pageLabel.setVisibility(View.GONE);

            // Remembered so that the next call can detach it from the pager.
            pageListener = pageIndicator;
            pageIndicator.setViewPager(viewPager);
        } else {
            pageIndicator.setVisibility(View.GONE);
            pageLabel.setVisibility(View.VISIBLE);

            pageListener = this;
            // The listener only reports later page changes, so the label is set right away from
            // the current item.
            viewPager.addOnPageChangeListener(this);

            // Update the label for the current page.
            onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void loadConfig() {
        final ContentArray items = getItemsContent();

        if(getConfig() != null) {
            final JSONObject layoutSrc = getConfig().optJSONObject("layout");
            // The cell layout and cell labels are set only when the config has a layout with a
            // "cell" entry. Otherwise layout keeps its earlier value.
            if(layoutSrc != null && layoutSrc.has("cell")) {
                try {
                    layout = BindingResolver.parseSource(layoutSrc.getString("cell"));
                    dynamicCells.setCells(CellConfigUtils.resolveItemLabels(getActivity(), items, layoutSrc, "cell"));
                } catch(JSONException e) {
                    Log.e(TAG, "Could not parse layout.");
                }
            }
        }

        final ItemPagerAdapter pagerAdapter = new ItemPagerAdapter(items);

        // Must be read before setAdapter replaces the adapter. On a rebuild this keeps the page
        // the user is on, while on the first load the restored index is used.
        pageIndex = (viewPager.getAdapter() != null) ? viewPager.getCurrentItem() : pageIndex;
        viewPager.setAdapter(pagerAdapter);

        // A null items array counts as zero items, which shows the empty message.
        itemCount = ((items != null) ? items.size() : 0);
        getStateJson();

        if(itemCount == 0) {
            final String emptyMessage = BindingResolver.resolveString(getActivity(), (getConfig() != null) ? getConfig().optString("emptymessage") : "", getContentList());
            emptyView.setText(emptyMessage);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            // Select specified item.
            if(pendingSelection != null) {
                // The selection is cleared whether or not it matched, so a missing item never
                // blocks later restores.
                int foundIndex = pagerAdapter.indexOf(pendingSelection);
                if(foundIndex > -1) {
                    viewPager.setCurrentItem(foundIndex);
                }
                pendingSelection = null;
            } else if(pageIndex != -1 && pagerAdapter.getCount() > pageIndex) {
                // Only an index inside the new item count is restored. For example, index 5 with 3
                // items is ignored, and the pager stays where setAdapter left it.
                viewPager.setCurrentItem(pageIndex);
            }
        }
    }

    @Override
    public void onThemeUpdated(String theme) {
        super.onThemeUpdated(theme);
        // Rebuilds the pages so the new theme reaches every card.
        loadConfig();
    }

    @Override
    public void onCellChanged() {
        loadConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(viewPager != null) {
            // Detaching the adapter lets the pager drop its page views.
            viewPager.setAdapter(null);
            viewPager = null;
        }
    }

    /**
     * A new adapter is built by each loadConfig, so its bindings cache is discarded whenever the
     * configuration is reloaded.
     */
    private class ItemPagerAdapter extends android.support.v4.view.PagerAdapter {
        private ContentArray items = null;
        private JSONObject itemBindings = null;
        private Map<String, ViewBinder> bindingsCache = new HashMap<String, ViewBinder>();

        ItemPagerAdapter(ContentArray items) {
            this.items = items;
            if(getConfig() != null) {
                // The bindings key source defaults to "itembindings" when the config gives no
                // "itembindingskey".
                this.itemBindings = BindingResolver.parseSource(getConfig().optString("itembindingskey", "itembindings"));
            }

            // Fail gracefully if array is missing.
            if(this.items == null) {
                // An empty array lets getCount return zero and keeps later lookups free of null
                // checks.
                this.items = new JsonContentArray(new JSONArray());
            }
        }

        /**
         * Returns the position of the first item that equals the given JSON, or -1 for null input
         * or no match.
         */
        public int indexOf(JSONObject item) {
            if(item != null && items != null) {
                for(int i = 0; i < items.size(); i++) {
                    try {
                        final JSONObject currentItem = items.getItem(i).toJson();
                        // NON_EXTENSIBLE mode passes only when both objects carry the same fields
                        // with equal values. Array contents may come in any order.
                        if(org.skyscreamer.jsonassert.JSONCompare.compareJSON(currentItem, item, org.skyscreamer.jsonassert.JSONCompareMode.NON_EXTENSIBLE).passed()) {
                            return i;
                        }
                    } catch(JSONException e) {
                        Log.d(TAG, "Could not parse item", e);
                    }
                }
            }
            return -1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ContentNode currentItem = items.getItem(position);
            // Resolving the layout template against each item lets different items use different
            // card layouts.
            final String layoutKey = BindingResolver.resolveString(PagerFragment.this.getActivity(), layout, currentItem);
            final View view = UIBuilderFactory.getActionHandler(PagerFragment.this.getActivity()).createView(PagerFragment.this.getActivity(), container, layoutKey, AppResources.LayoutIds.page_card, bindingsFor(currentItem), currentItem, null);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return (items != null ? items.size() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // is enough to match them.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View view = (View) object;
            // Recycles the view's resources before removing the view from the pager.
            ViewUtils.recycleView(view);
            System.gc();
            container.removeView(view);
        }

        private ViewBinder bindingsFor(final ContentNode item) {
            final String bindingsKey = BindingResolver.resolveString(PagerFragment.this.getActivity(), itemBindings, item);
            ViewBinder bindings;

            // A missing key or a missing bindings array gives EMPTY. EMPTY is not cached, so the
            // lookup is repeated for every such item.
            if(TextUtils.isEmpty(bindingsKey)) {
                Log.w(TAG, "No item bindings key for item " + item);
                bindings = ViewBinder.EMPTY;
            } else {
                bindings = bindingsCache.get(bindingsKey);

                if(bindings == null) {
                    final JSONArray bindingsJson = JsonUtils.getJsonArrayByPath(getConfig(), bindingsKey);
                    if(bindingsJson == null) {
                        Log.w(TAG, "No item bindings for item " + item);
                        bindings = ViewBinder.EMPTY;
                    } else {
                        bindings = new ViewBinder(bindingsJson);
                        // The display mode is captured when a binder is first cached. Later cards
                        // with the same key reuse that state.
                        bindings.setState(getDisplayMode());
                        bindingsCache.put(bindingsKey, bindings);
                    }
                }
            }

            return bindings;
        }
    }

    /**
     * Registers pager screens as detail screens and attaches the Action that supplies the content
     * and any selection.
     */
    public static class PagerFragmentFactory implements ScreenProvider {
        @Override
        public android.support.v4.app.Fragment createFragment(Action action) {
            return newFragment(action);
        }

        public PagerFragment newFragment(final Action action) {
            return (PagerFragment) DynappBaseFragment.attachAction(new PagerFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
}
