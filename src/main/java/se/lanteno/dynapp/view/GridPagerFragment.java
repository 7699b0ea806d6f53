/*
 * Lays out the configured item list as a paged grid, where each ViewPager page holds up to rows ×
 * columns cells. GridPagerAdapter builds those cells from the items content and item bindings, and
 * a circle indicator under the pager appears only when there is more than one page. onCreateView
 * inflates the page, restores the saved page index, builds the adapter and styles the indicator,
 * and onThemeUpdated rebuilds the adapter. rows, columns, spacing and cellName are fragment fields
 * shared with the adapter, whose constructor overwrites rows and columns from the "layout" config
 * before any page is built. Tapping a cell runs the config's detail action for that item.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class GridPagerFragment extends DynappBaseFragment {
	private static final String TAG = GridPagerFragment.class.getSimpleName();
	
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	/**
	 * Default grid size, replaced from the "layout" config in the adapter constructor; rows *
	 * columns is the page size used both for paging and for the indicator check.
	 */
	private int rows = 2;
	private int columns = 2;
	/**
	 * Gap in pixels between pages and between cells; at 0 no cell or row margins are added.
	 */
	private int spacing = 0;
	/**
	 * Name handed to the view factory for each cell; it keeps its earlier value until a layout
	 * config with "cell" is read.
	 */
	private String cellName;
	/**
	 * Page to reopen after recreation, or -1 for none.
	 */
	private int initialIndex;
	
	/**
	 * Saves the current page under "index" only once the pager has pages. Otherwise nothing is
	 * stored and onCreateView(...) falls back to -1.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (pager != null && pager.getChildCount() > 0) {
			savedInstanceState.putInt("index", pager.getCurrentItem());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createdView = super.onCreateView(inflater, container, savedInstanceState);
		// With attachToRoot set, inflate returns the content container itself, so parent is that
		// container and lookups search the inflated grid inside it.
		View parent = inflater.inflate(AppResources.LayoutIds.grid_page, (ViewGroup) createdView.findViewById(AppResources.IdRes.content), true);
		pager = (ViewPager) parent.findViewById(AppResources.IdRes.viewPager);
		applyInset(pager);
		// Read before setupAdapter, which uses it to restore the page.
		initialIndex = savedInstanceState !=null ? savedInstanceState.getInt("index", -1) : -1;
		
		// pageIndicator is still null on first creation, so the updatePageIndicator call inside
		// setupAdapter does nothing here.
		setupAdapter();

		// Configure page indicator
		pageIndicator = (CirclePageIndicator) parent.findViewById(AppResources.IdRes.pageIndicator);
		ThemeResources t = getBindingHelper();
		pageIndicator.setFillColor(t.getColorOrDefault("pageControlSelected"));
		pageIndicator.setPageColor(t.getColorOrDefault("pageControl"));
		pageIndicator.setViewPager(pager);
		pageIndicator.setRadius(ViewUtils.dpToPx(getContext(), 4));
		pageIndicator.setStrokeWidth(0);
		
		// The indicator now exists, so this call sets its visibility for the content just loaded.
		updatePageIndicator();

		return configureContainer(createdView);
	}

	private void setupAdapter() {
		// Without config the adapter gets no content and reports zero pages, and spacing, cell
		// name and page restore are all skipped.
		if (getConfig() == null) {
			pager.setAdapter(new GridPagerAdapter());
		} else {
			JSONObject layoutJson = getLayoutConfig();
			// Spacing comes in dp from the layout config and defaults to 0.
			spacing = ViewUtils.dpToPxScaled(getActivity(), layoutJson.optDouble("spacing", 0));
			pager.setPageMargin(spacing);
			
			if (layoutJson.has("cell")) {
				try {
					cellName = layoutJson.getString("cell");
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse layout.");
				}
			}
			
			GridPagerAdapter pagerAdapter = new GridPagerAdapter();
			pager.setAdapter(pagerAdapter);
			// Restores the saved page only if it still exists; e.g. 9 items on a 2x2 grid give 3
			// pages, so a saved index of 3 is ignored.
			if (initialIndex != -1 && pagerAdapter.getCount() > initialIndex) {
				pager.setCurrentItem(initialIndex);
			}
			
			updatePageIndicator();
		}
	}
	
	private void updatePageIndicator() {
		// Hide page indicator if there is only one page
		if (pageIndicator != null) {
			ContentArray c = getItemsContent();
			// E.g. on a 2x2 grid 4 items fit on one page and the indicator is hidden, while 5
			// items need two pages and it is shown.
			if (c != null && c.size() > rows*columns) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds an Action from the config's detail action, parameter and confirm keys, each resolved
	 * against the tapped item, and titles it with the item's bound "title" value; without config
	 * nothing happens.
	 */
	private void openDetail(ViewBinder bindings, ContentNode item) {
		JSONObject config = getConfig();
		if (config != null) {
			new Action.Builder()
			.setAction(getActivity(), config.optString("detailaction"), item)
			.setParameter(getActivity(), config.optString("detailparameter"), item)
			.setConfirm(getActivity(), config.optString("detailconfirm"), item)
			.setContent(item)
			.setTitle(bindings.resolveValue(getActivity(), "title", item))
			.buildAndPerform(getActivity());
		}
	}

	@Override
	public void onThemeUpdated(String contentKey) {
		super.onThemeUpdated(contentKey);
		// A new adapter re-reads config, content and layout, so every page is rebuilt.
		setupAdapter();
	}

	@Override
	protected void afterInsetChanged() {
		// Keeps the pager's inset in step with the base fragment's inset changes.
		applyInset(pager);
	}
	
	/**
	 * Creates grid screens as detail screens with the action attached.
	 */
	public static class GridFragmentFactory implements ScreenProvider {
		public GridPagerFragment create(Action action) {
			return (GridPagerFragment) attachAction(new GridPagerFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
		
		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}
	}

	/**
	 * Builds page views on demand from the items content and bindings captured in its constructor.
	 */
	private class GridPagerAdapter extends android.support.v4.view.PagerAdapter {
		/**
		 * When true, trailing empty rows and cells are left out so the present cells stretch; when
		 * false, blank views keep every page a full grid.
		 */
		private boolean fillCells = true;

		private ContentArray content = null;
		private ViewBinder bindings;

		/**
		 * content stays null when "itembindings" is missing or invalid, so getCount() reports zero pages.
		 * A layout parse failure resets both rows and columns to 2, even if one of them had
		 * parsed.
		 */
		GridPagerAdapter() {
			JSONObject config = getConfig();
			if (config != null) {
				content = getItemsContent();
				if (content != null) {
					try {
						bindings = new ViewBinder(getConfig().getJSONArray("itembindings"));
						bindings.setState(getDisplayMode());
					} catch (JSONException e) {
						content = null;
						return;
					}
				
					try {
						JSONObject layoutConfig = config.getJSONObject("layout");
						fillCells = layoutConfig.optBoolean("fill", true);
						rows = layoutConfig.getInt("rows");
						columns = layoutConfig.getInt("columns");
					} catch (JSONException e) {
						rows = 2;
						columns = 2;
					}
				}
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LinearLayout pagelayout = new LinearLayout(GridPagerFragment.this.getActivity());
			pagelayout.setOrientation(LinearLayout.VERTICAL);
			pagelayout.setLayoutParams(new ViewPager.LayoutParams());
			// Index of the first item on this page
			int itemIndex = columns * (rows * position);
			// Example for a 2x2 grid with 5 items and fill on: page 1 starts at index 4, row 0
			// gets that one item in a full-width cell, and row 1 is skipped since index 5 is past
			// the end.
			for (int row = 0; row < rows; row++) {
				// content is non-null here, since getCount() reports no pages otherwise. With fill on,
				// rows after the last item are left out so the remaining rows stretch over the
				// page. The same goes for missing cells in the last row.
				if (!fillCells || content.size() - 1 >= itemIndex) {
					LinearLayout rowLayout = new LinearLayout(GridPagerFragment.this.getActivity());
					// Zero height with equal weight makes the added rows share the page height
					// evenly.
					rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
					pagelayout.addView(rowLayout);
					for (int column = 0; column < columns; column++) {
						View cell = null;
						if (content.size() > itemIndex) {
							final ContentNode item = content.getItem(itemIndex);
							// The view factory builds and binds the cell for this item, using
							// cellName and the grid cell image-title layout id.
							cell = UIBuilderFactory.getActionHandler(GridPagerFragment.this.getActivity())
									.createView(GridPagerFragment.this.getActivity(), container, cellName, AppResources.LayoutIds.gridcellimagetitle, bindings, item, null);
							cell.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openDetail(bindings, item);
								}
							});
							// Advances only for real items, so after the loop it points at the
							// next item not yet placed.
							itemIndex++;
						} else if (!fillCells) {
							// Empty placeholder keeps the grid aligned
							cell = new View(GridPagerFragment.this.getActivity());
						}
						if (cell != null) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
							// itemIndex has already moved past this cell, so the right margin is
							// added only between cells while more items follow; the last filled
							// cell gets none.
							if (spacing > 0 && content.size() > itemIndex && column < columns - 1) {
								params.rightMargin = spacing;
							}
							cell.setLayoutParams(params);
							rowLayout.addView(cell);
						}
					}
					// A bottom margin goes only on rows that are not last and only while items
					// remain for later rows.
					if (spacing > 0 && content.size() > itemIndex && row < rows - 1) {
						LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) rowLayout.getLayoutParams();
						rowParams.bottomMargin = spacing;
						rowLayout.setLayoutParams(rowParams);
					}
				}
			}
				
			container.addView(pagelayout);
			
			return pagelayout;
		}

		@Override
		public int getCount() {
			if (content == null) {
				return 0;
			} else {
				// Ceiling division: 9 items on a 2x2 grid give 2 full pages plus 1 for the
				// leftover item, so 3.
				int pageCount = content.size() / (rows * columns);
				if (content.size() % (rows * columns) > 0) {
					pageCount++;
				}
				return pageCount;
			}
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity comparison
			// matches them.
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			// The page's views go through ViewUtils.recycleView before the page is removed from
			// the pager.
			ViewUtils.recycleView(view);
			System.gc();
			container.removeView(view);
		}
	}
}
