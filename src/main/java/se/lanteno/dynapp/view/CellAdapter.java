/*
 * Shows the items of a ContentArray as list or grid cells whose layout, bindings, badges and click
 * actions come from a JSON widget config. The constructor reads that config once into fields and
 * computes one LayoutParams that every cell shares. getView builds a cell for the item's resolved
 * cell key, optionally wraps it in a badge container, then applies the badge and a ViewBinder
 * chosen per item. Clicks build an Action from the detail fields resolved against the clicked
 * item, and long clicks build one from the longpressaction JSON. ViewBinders are cached by their
 * resolved bindings key.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BadgeUtils;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;
import se.lanteno.dynapp.cell.dynamic.DynamicException;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * An adapter which displays model items in a list or grid using custom cell layouts
 * and bindings.
 * 
 * <p>
 * In addition to model items, an adapter is further configured by some aspects of widget
 * configuration. These include:
 * <ul>
 * <li><em>layout</em>: Layout of item cells. Includes keys <em>height</em>, <em>width</em>,
 * <em>relativeheight</em>, <em>columns</em>, <em>horizontalspacing</em>, <em>sizetofit</em>,
 * <em>cell</em>, <em>cellconfig</em> and <em>badgecell</em>.</li>
 * <li><em>longpressaction</em>: Parameters for the action initiated upon long pressing
 * items. See {@link se.lanteno.dynapp.Action.Builder#applyJson(android.content.Context, JSONObject, ContentNode)}.</li>
 * <li><em>detailaction</em>: Action initiated when items are selected, constructed from
 * the following configuration items:
 * <ul>
 * <li><em>detailaction</em></li>
 * <li><em>detailparameter</em></li>
 * <li><em>detailconfirm</em></li>
 * <li><em>detailconfig</em></li>
 * <li><em>detailcontent</em> or <em>forwardcontent</em></li>
 * <li><em>detailaffinity</em></li>
 * <li><em>detailtitle</em></li>
 * <li><em>detailtarget</em></li>
 * <li><em>detailstatistics</em></li>
 * </ul>
 * </li>
 * <li><em>itembadge</em>: Badge <em>type</em>, <em>value</em> and <em>override</em> shown on items.</li>
 * </ul>
 * 
 * <p>
 * Some aspects of item configuration need to be resolved using each ContentNode instance,
 * these include {@link #getView(int, View, ViewGroup)} and all parameters to
 * {@link #onItemClick(AdapterView, View, int, long)}. For instance, data bindings are
 * resolved for each ContentNode as follows:
 * 
 * <em>itembindingskey</em>: JSON path to configuration for item bindings, each item value is applied to a
 * view (ie a grid cell or a list row) via this key. See {@link ViewBinder}. If this key is unset the
 * itembindings key is used.
 */
public class CellAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = CellAdapter.class.getSimpleName();

	private final Context context;

	private final ContentArray dataSource;

	private final JSONObject config;

	/**
	 * Computed once in the constructor and set on every top-level cell view, whether a bare cell
	 * or a badge wrapper.
	 */
	private final ViewGroup.LayoutParams layoutParams;

	private JSONObject longPressAction;

	private String detailAction;

	private String detailParameter;

	private String detailConfirm;

	private String detailConfig;

	private String detailContent;

	private String badgeCellKey;

	private boolean forwardContent;

	private String detailAffinity;

	private String detailTitle;

	private String detailTarget;
	
	private String detailStatistics;

	/**
	 * Passed to every ViewBinder created in getBindings via setState.
	 */
	private final ScreenType bindingsContext;

	/**
	 * Maps a resolved bindings key to its ViewBinder; keys whose bindings are missing from the
	 * config are never stored, so they are looked up again on each call.
	 */
	private Map<String, ViewBinder> bindingsCache = new HashMap<String, ViewBinder>();

	private JSONObject bindingsKey, cellTemplate, cellConfig, itemBadge;

	private int horizontalSpacing;

	/**
	 * Distinct cell keys in first-seen order; a key's index is its view type, so the order must
	 * stay stable while the adapter is in use.
	 */
	private List<String> viewTypes = new ArrayList<String>();

	@Override
	public Object getItem(int position) {
		return getItemData(position);
	}

	/**
	 * A null config leaves every detail field, the badge, the cell template and the bindings key
	 * unset, and the size falls back to the pane-relative height below.
	 */
	public CellAdapter(Context context, DynappDataStore dataStore, JSONObject config, ContentArray dataSource,
			Point paneSize, ScreenType affinity) {
		this.config = config;
		bindingsContext = affinity;
		this.context = context;
		this.dataSource = dataSource;

		// Defaults used when the config has no layout section: a relative height of 320 and one
		// column.
		double fallbackHeight = 320.0;
		double height = 0;
		double width = 0;
		int columnProperty = 1;
		boolean fitToPane = false;
		if (config != null) {
			longPressAction = config.optJSONObject("longpressaction");
			detailAction = config.optString("detailaction");
			detailParameter = config.optString("detailparameter");
			detailConfirm = config.optString("detailconfirm");
			detailConfig = config.optString("detailconfig", null);
			detailContent = config.optString("detailcontent", null);
			forwardContent = config.optBoolean("forwardcontent", false);
			detailAffinity = config.optString("detailaffinity", null);
			detailTitle = config.optString("detailtitle", null);
			detailTarget = config.optString("detailtarget", null);
			detailStatistics = config.optString("detailstatistics", null);
			itemBadge = config.optJSONObject("itembadge");
			if (config.has("layout")) {
				JSONObject layout = config.optJSONObject("layout");
				if (layout != null) {
					// Cell keys are resolved from the data up front so that getViewTypeCount knows
					// every type before the first getView.
					List<String> keys = CellConfigUtils.resolveItemLabels(context, dataSource,
							layout, "cell");

					addViewTypes(keys);
					badgeCellKey = layout.optString("badgecell", null);
					cellTemplate = BindingResolver.parseSource(layout.optString("cell"));
					horizontalSpacing = ViewUtils.dpToPx(context,
							layout.optInt("horizontalspacing"));
					// Must run before the first getView, because cellConfig is passed to every
					// createView call.
					loadCellConfig(dataStore, layout.optString("cellconfig", null));

					// optInt returns 0 for a missing key, so a missing or non-positive column
					// count becomes 1.
					columnProperty = layout.optInt("columns");
					if (columnProperty < 1) {
						columnProperty = 1;
					}
					// A relativeheight that is missing or 0 becomes 320 again.
					fallbackHeight = layout.optDouble("relativeheight", 0);
					height = layout.optDouble("height", 0);
					width = layout.optDouble("width", 0);
					fitToPane = layout.optBoolean("sizetofit", false);
					if (fallbackHeight == 0) {
						fallbackHeight = 320.0;
					}
				}
			}
			// itembindingskey names the config path of the bindings; when it is absent the literal
			// path itembindings is used.
			bindingsKey = BindingResolver.parseSource(config.optString("itembindingskey",
					"itembindings"));
		}

		int layoutHeight;
		int layoutWidth;
		// Fixed cell size is used only when both height and width are non-zero; the width is
		// capped at the pane width.
		if (height != 0 && width != 0) {
			layoutHeight = ViewUtils.dpToPx(context, (int) height);
			layoutWidth = Math.min(ViewUtils.dpToPx(context, (int) width), paneSize.x);
			// The same factor scales both sides, so the aspect ratio set by height and width is
			// kept; the factor also accounts for horizontal spacing when that is positive.
			if (fitToPane) {
				final double scale;
				if (horizontalSpacing > 0) {
					scale = ViewUtils.computeScaleFactor(paneSize, layoutWidth, horizontalSpacing);
				} else {
					scale = ViewUtils.computeFitScale(paneSize, layoutWidth);
				}				

				layoutHeight = (int) (scale * layoutHeight);
				layoutWidth = (int) (layoutWidth * scale);
			}
		} else {
		    // Height follows the pane width relative to a 320 dp reference, divided by the column
		    // count. For example, a reference of 960 px and a pane 1080 px wide give a scale of
		    // 1.125, and a relativeheight of 320 over 2 columns gives 180, which is rounded up and
		    // passed through dpToPx. The width then fills the parent.
		    final int referenceWidth = ViewUtils.dpToPx(context, 320);
			final double scale = (float) paneSize.x / referenceWidth;
			final double desiredHeight = (fallbackHeight * scale) / columnProperty;
            layoutHeight = ViewUtils.dpToPx(context, (int) Math.ceil(desiredHeight));
            layoutWidth = AbsListView.LayoutParams.MATCH_PARENT;
		}

		// Picks the LayoutParams class by API level: plain ViewGroup params from Lollipop on,
		// AbsListView params below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layoutParams = new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
		} else {
			layoutParams = new AbsListView.LayoutParams(layoutWidth, layoutHeight);
		}
	}

	/**
	 * Duplicates are skipped, so each key keeps the index it got when first added; a null list
	 * adds nothing.
	 */
	private void addViewTypes(List<String> cellLabels) {

		if (cellLabels != null) {
			for (String key : cellLabels) {
				if (!viewTypes.contains(key)) {
					viewTypes.add(key);
				}
			}
		}
	}

	/**
	 * An unknown or null key maps to type 0. For example, with types [a, b], key b gives 1 and key
	 * c gives 0, sharing views with a.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = viewTypes.indexOf(getCellKey(position));

		return (type == -1) ? 0 : type;
	}

	/**
	 * Returns at least 1 even when no cell keys were resolved.
	 */
	@Override
	public int getViewTypeCount() {
		return viewTypes.size() > 0 ? viewTypes.size() : 1;
	}

	/**
	 * The key is first treated as a data store key; if nothing is stored under it locally, the key
	 * itself is parsed as inline JSON. A read or parse failure is logged and leaves cellConfig
	 * null, and an empty or null key does nothing.
	 */
	private void loadCellConfig(DynappDataStore dataStore, String key) {
		if (!TextUtils.isEmpty(key)) {
			if (dataStore.existsLocally(key)) {
				try {
					cellConfig = new JSONObject(dataStore.readVerifiedString(key));
				} catch (IOException e) {
					Log.e(TAG, "Could not load cell config", e);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse cell config", e);
				}
			} else {
				try {
					cellConfig = new JSONObject(key);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse inline cell config", e);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return dataSource != null ? dataSource.size() : 0;
	}

	/**
	 * Returns dataSource.getItem directly, with no null check on the data source, unlike getCount.
	 */
	public ContentNode getItemData(int position) {
		return dataSource.getItem(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable across data changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * New views are built only when there is no reusable view; binding below runs for new and
	 * recycled views alike.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		final int typeCount = getViewTypeCount();
		// With more than one view type before Lollipop, the recycled view is dropped, so every
		// call builds a new cell.
		if (typeCount > 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			view = null;
		}

		/*
		 * Items with a badge are wrapped in a badge container view.
		 */
		if (view == null) {
			String key = getCellKey(position);
			// The cell is built for the item's resolved key together with a layout id and the cell
			// config loaded in the constructor.
			View cellView = UIBuilderFactory.getActionHandler(context).createView(context, parent, key,
					LayoutIds.gridcellimagetitle, null, null, cellConfig);

			if (this.itemBadge != null) {
				FrameLayout bw = null; 
				CellHost cellHost = DynamicCells.getCellHost(context);
				// A dynamic badge wrapper is used only when badgecell is set and the cell host
				// knows that cell; otherwise, or if creating it throws, the bundled wrapper layout
				// is inflated and themed.
				boolean dynamicBadge = !TextUtils.isEmpty(badgeCellKey)
						&& cellHost.hasCell(badgeCellKey);
				if (dynamicBadge) {
					try {
						bw = (FrameLayout) cellHost.createCell(context, badgeCellKey, parent);
					} catch (CellException e) {
						Log.e(TAG, "Invalid badge configuration", e);
					} catch (DynamicException e) {
						Log.e(TAG, "No configuration for badge", e);
					}
				}
				if (bw == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(context);
					bw = (FrameLayout) layoutInflater.inflate(LayoutIds.grid_badge_wrapper, parent,
							false);
					BadgeUtils.setupMenuBadge(bw, ThemeManager.getTheme(context));
				}
				// The cell fills the wrapper and is inserted at index 0, so the wrapper's own
				// children draw on top of it.
				cellView.setLayoutParams(new FrameLayout.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				bw.addView(cellView, 0);
				view = bw;
				view.setLayoutParams(layoutParams);
			} else {
				cellView.setLayoutParams(layoutParams);
				view = cellView;
			}
		}

		// The item is fetched by position again here, so a recycled view is rebound to the current
		// item.
		final ContentNode item = getItemData(position);
		if (this.itemBadge != null) {
			bindItemBadge(view, item);
		}
		final ViewBinder bindings = getBindings(item);
		bindings.applyBindings(context, view, item);
		return view;
	}

	/**
	 * The type, value and override strings are each resolved against the item before populating
	 * the badge inside the view.
	 */
	private void bindItemBadge(View view, ContentNode item) {
		final BadgeType type = BadgeType.fromString(BindingResolver.resolveString(context,
				this.itemBadge.optString("type"), item));
		final String value = BindingResolver.resolveString(context,
				this.itemBadge.optString("value"), item);
		final String override = BindingResolver.resolveString(context,
				this.itemBadge.optString("override"), item);
		BadgeUtils.populateBadge(view, type, value, override);
	}

	/**
	 * An item is enabled only when detailaction is non-empty, the item exists, and the dispatcher
	 * can handle the action key resolved for that item.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (this.detailAction != null && this.detailAction.length() > 0
				&& getItemData(position) != null) {
			final String action = BindingResolver.resolveString(context, this.detailAction,
					getItemData(position));
			return ActionDispatcherFactory.getActionHandler(context).canHandleKey(context, action);
		} else {
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		// The item is read through the list view rather than from dataSource, so the position is
		// interpreted by whatever adapter the list actually holds.
		ContentNode item = (ContentNode) listView.getItemAtPosition(position);
		Action.Builder builder = new Action.Builder();

		// With forwardcontent the whole data source is passed on; otherwise detailcontent is
		// resolved against the item.
		if (this.forwardContent) {
			builder.setContent(this.dataSource);
		} else {
			builder.setContent(context, this.detailContent, item);
		}
		
	    // A title bound for the item wins; only when it resolves empty is detailtitle resolved
	    // against the item and used instead.
	    ViewBinder binder = getBindings(item);
        String actionTitle = binder.resolveValue(context, "title", item);
		if (TextUtils.isEmpty(actionTitle)) {
		    actionTitle = this.detailTitle;
		    builder.setTitle(context, actionTitle, item);
		} else {
		    builder.setTitle(actionTitle);
		}

		// Every detail field is resolved against the clicked item, and the item itself is set as
		// the selection.
		builder.setAction(context, this.detailAction, item)
				.setParameter(context, this.detailParameter, item)
				.setConfirm(context, this.detailConfirm, item)
				.setConfiguration(context, this.detailConfig, item).setSelection(item)
				.setAffinity(context, this.detailAffinity, item).setTarget(context, this.detailTarget, item)
				.setStatistics(context, detailStatistics, item);

		builder.buildAndPerform(context);
	}

	/**
	 * Returns false when there is no longpressaction, so the long press is not consumed; otherwise
	 * it returns whatever buildAndPerform reports.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
		boolean result = false;
		if (longPressAction != null) {
			ContentNode item = (ContentNode) listView.getItemAtPosition(position);
			result = new Action.Builder()
					.applyJson(context, longPressAction, item).buildAndPerform(context);
		}
		return result;
	}

	public ContentArray getDataSource() {
		return dataSource;
	}

    /**
     * The bindings key is resolved per item, so different items can use different binding sets
     * from the config. An empty key or a missing JSON path yields ViewBinder.EMPTY with a warning.
     */
    protected ViewBinder getBindings(ContentNode item) {
        final String key = BindingResolver.resolveString(context, bindingsKey, item);
        final ViewBinder result;
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "No item bindings key for item " + item);
            result = ViewBinder.EMPTY;
        } else {
            ViewBinder bindings = bindingsCache.get(key);
            if (bindings == null) {
                final JSONArray bindingsDesc = JsonUtils.getJsonArrayByPath(this.config, key);
                if (bindingsDesc == null) {
                    Log.w(TAG, "No item bindings for item " + item);
                    result = ViewBinder.EMPTY;
                } else {
                    result = new ViewBinder(bindingsDesc);
                    result.setState(this.bindingsContext);
                    bindingsCache.put(key, result);
                }
            } else {
                result = bindings;
            }
        }
        return result;
    }	

	/**
	 * The cell template is resolved against the item at this position; the result selects both the
	 * view type and the layout built in getView.
	 */
	private String getCellKey(int position) {
		String val = BindingResolver.resolveString(context, cellTemplate, getItemData(position));
		return val;
	}
}
