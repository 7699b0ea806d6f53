/*
 * Lays out content items as configurable cells in a grid or in flowing lines, with optional header
 * and footer cells, all driven by a JSON configuration that is either passed inline or read from
 * the data store under a "config-" name. Configuration changes go through updateContentLoader and
 * loadContent. The ContentLoader callback onLoaded, cell loads, badge key changes and theme
 * updates all lead to renderCells, which removes every child and rebuilds the header, the item
 * cells (optionally wrapped in badges), their click actions and the event bus subscriptions.
 * onMeasure then sizes the children and stores each item cell's offset in cellPositions, which
 * onLayout reads, so layout relies on a measure pass over the same cellViews. Detaching closes the
 * content provider, releases the cell loader and drops the event bus subscriptions.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.BadgeReceiver;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BadgeUtils;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.adapter.ActionSubscriber;
import se.lanteno.dynapp.adapter.CollectionSubscriber;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusException;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.ViewCollectionHandler;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;
import se.lanteno.dynapp.cell.dynamic.DynamicException;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * View component that presents the items of its content as configurable cells
 * laid out in rows and columns, optionally with a header and a footer cell.
 * The appearance of the cells is defined by the JSON configuration, hence the
 * CollectionView itself has no knowledge of what it presents.
 */
public class CollectionView extends ViewGroup implements ThemeUpdateListener, DynamicCell.CellListener, ContentLoader.ContentCallback {
	private static final String LOG_TAG = CollectionView.class.getSimpleName();
	/**
	 * Orientation values: with HORIZONTAL the column index advances first and wraps to the next
	 * row; with VERTICAL the row index advances first and wraps to the next column.
	 */
	private static final int HORIZONTAL = 0;
	private static final int VERTICAL = 1;

	/**
	 * A value of zero or less makes this dimension unbounded; placeCell only logs an error when
	 * both columns and rows are zero or less.
	 */
	private int columns;
	private int rows;
	private int orientation;
	/**
	 * verticalSpacing is the gap added between columns (along x) and horizontalSpacing the gap
	 * added between rows (along y), as used in computeGridExtent and onLayout.
	 */
	private int verticalSpacing;
	private int horizontalSpacing;
	/**
	 * Handed to the content helper in loadContent; when null it is filled once from the
	 * configuration's "content" entry and then kept across configuration reloads.
	 */
	private String content;
	private String configName;
	private JSONObject configuration;
	/**
	 * True only when the configuration came from the data store, so that onDetachedFromWindow
	 * calls syncKey for this instance id.
	 */
	private boolean configFromResource = false;
	private ViewBinder bindings;
	private List<ActionSubscriber> eventListeners;
	private List<CollectionSubscriber> itemEventListeners;
	private ViewCollectionHandler collectionEvent;
	/**
	 * Item cells (or the empty message) in child order, without the header and footer; index i
	 * here matches cellPositions[i].
	 */
	private ArrayList<View> cellViews;

	/**
	 * Filled by onMeasure with each item cell's pixel offset relative to the content origin below
	 * the header, or (-1,-1) for cells that do not fit; onLayout hides those and any null entry.
	 */
	private Point[] cellPositions;
	private ScreenType originAffinity;
	/**
	 * The provider is built from contentKey, which is parsed from the configuration and compared
	 * on each change so the provider is only replaced when the key differs.
	 */
	private ContentSource contentLoader;
	private String contentKey;
	/**
	 * ViewBinder per resolved item bindings key; cleared in reloadConfig because the keys are
	 * paths into the previous configuration.
	 */
	private Map<String, ViewBinder> bindingsCache;
	private JSONObject itemBindingsKey;
	private String detailContent;
	private String detailAffinity;
	private String detailTitle;
	private String detailTarget;
	private String detailStatistics;
	private String detailAction;
	private String detailParameter;
	private String detailConfig;
	private String detailConfirm;
	private boolean forwardContent;
	private JSONObject longPressAction;
	private JSONObject itemBadge;
	/**
	 * Any change of badge keys rebuilds every cell, because badges are applied while cells are
	 * created in renderCells.
	 */
	private BadgeReceiver changeListener = new BadgeReceiver() {
		@Override
		public void onItemKeyChanged(String value) {
			renderCells();
		}

		@Override
		public void onItemKeysChanged(Set<String> keys) {
			renderCells();
		}

		@Override
		public void onUnreadKeysChanged(Set<String> keys) {
			renderCells();
		}
	};

	private View headerView;
	private View footerView;
	private ContentLoader contentHelper;
	private DynamicCell cellLoader;
    /**
     * Random id per view instance; it scopes this view's data store entries and is compared with
     * the path in onThemeUpdated to detect a change of this view's own configuration.
     */
    private final String instanceId = UUID.randomUUID().toString();

    public CollectionView(Context c) {
		super(c);
		// Listener lists and the cache must exist before any setter or attach callback uses them.
		initialize();
	}

	private void initialize() {
		bindingsCache = new HashMap<>();
		itemEventListeners = new ArrayList<>();
		eventListeners = new ArrayList<>();
		setContentHelper(new ContentLoader());
	}

	/**
	 * Lets a subclass replace the ContentLoader; it must be set before content is loaded, because
	 * renderCells and the listeners read the list from it.
	 */
	protected void setContentHelper(ContentLoader helper) {
		contentHelper = helper;
	}

	public void setOriginAffinity(ScreenType affinity) {
		originAffinity = affinity;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setVerticalspacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	/**
	 * Sets the content for this CollectionView. It is used when the content is loaded,
	 * unless it is taken from the "content" entry of the configuration.
	 *
	 * @param content The content for this CollectionView.
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Sets the initial configuration JSON model for this
	 * CollectionView. This can either be a resource key string or a JSONObject string.
	 * <br/><br/>
	 * The JSON configuration in this structure will define how the content will be shown.
     * <br/>
	 * If the config string starts with "config-", the configuration is read from the
	 * data store.
	 *
	 * @param config The configuration for this collection
	 */
	public void setConfig(String config) {
        // A null config leaves any current configuration in place; in every case the method ends
        // with a non-null configuration.
        if (config != null) {
            if (config.startsWith("config-")) {
                // Links this instance id to the config name in the data store and then reads the
                // configuration through reloadConfig, which also renders at once.
                configName = config;
                DynappDataStore.syncItem(getContext(), this, instanceId);
                DynappDataStore.syncKeyValue(getContext(), instanceId, config);
                configFromResource = true;
                reloadConfig();
            } else {
                // The inline branch does not call renderCells itself; cells appear when the
                // content helper calls back through onLoaded.
                try {
                    this.configuration = new JSONObject(config);
                    updateContentLoader();
                    loadContent();
                } catch (JSONException e) {
                    // On invalid JSON the previous configuration is kept, or an empty one is set
                    // below.
                    Log.e(LOG_TAG, "Configuration not a valid JSONObject", e);
                }
            }
        }
        // reloadConfig sets configuration to null when reading fails; the empty object keeps later
        // optX calls working.
        if (configuration == null) {
            configuration = new JSONObject();
        }
	}

	/**
	 * Re-creates the subscriptions dropped in onDetachedFromWindow; item listeners are only
	 * re-created when renderCells has already built collectionEvent.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        subscribeEventListeners();
        subscribeItemListeners();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        // Order matters: the data store link and the content provider go first, then the cell
        // loader, then the event bus subscriptions, then the badge receiver.
        if (configFromResource) {
            DynappDataStore.syncKey(getContext(), instanceId);
        }
        if (contentLoader != null) {
            contentLoader.close();
            // Clearing the key, even though the provider reference stays, makes
            // updateContentLoader build a fresh provider on the next configuration change.
            contentKey = null;
        }
        // release the cell loader which unregisters the loaded cells as well
        if (cellLoader != null) {
            cellLoader.release();
            cellLoader = null;
        }

        unsubscribeItemListeners();
		unsubscribeEventListeners();

        changeListener.unregister(getContext());
	}

	private void loadContent() {
		// Content set through setContent takes precedence over the configuration's "content"
		// entry.
		if (configuration != null && content == null) {
			content = configuration.optString("content", null);
		}

		// The content helper sets the content model from the content string
		// and reports back when it has been loaded
		contentHelper.loadString(getContext(), content, contentLoader, configuration, this);
	}

	/**
	 * Builds the collection of cells. This method must be called after the content and configuration
	 * model has been set or changed. The cells are inflated as described by the configuration
	 * model.
	 */
	protected void renderCells() {
		// Header and footer are reset first so onMeasure and onLayout never use views from the
		// previous build.
		headerView = null;
		footerView = null;
		// recreate the array with views so that child classes can access it
		cellViews = new ArrayList<>();
		// Created lazily and released on detach or configuration reload, so cell types are
		// registered again against the current configuration.
		if (cellLoader == null) {
			cellLoader = new DynamicCell(getContext(), this);
			cellLoader.initialize();
		}

		this.removeAllViews();

		if (configuration != null) {
			// Clear the old bindings
			JSONArray bindingsJS = configuration.optJSONArray("bindings");
			// Collection-level bindings are used only for the header and footer cells; items use
			// getItemBindings.
			bindings = null;
			if (bindingsJS != null) {
				bindings = new ViewBinder(bindingsJS);
			}

			// Subscribers hold the previous collectionEvent and list, so they are removed before
			// createCollectionEvent builds a new handler for the current list.
			unsubscribeItemListeners();
			unsubscribeEventListeners();

			// Create the endpoint handler
			createCollectionEvent();

			// Now subscribe to both the itemEventListeners and the eventListeners
			subscribeItemListeners();
			subscribeEventListeners();

			if (configuration != null) {
				itemBindingsKey = BindingResolver.parseSource(configuration.optString("itembindingskey", "itembindings"));
				detailAction = configuration.optString("detailaction");
				detailParameter = configuration.optString("detailparameter");
				detailConfig = configuration.optString("detailconfig");
				detailConfirm = configuration.optString("detailconfirm");
				detailContent = configuration.optString("detailcontent");
				detailAffinity = configuration.optString("detailaffinity");
				detailTitle = configuration.optString("detailtitle");
				detailTarget = configuration.optString("detailtarget");
				detailStatistics = configuration.optString("detailstatistics");
				forwardContent = configuration.optBoolean("forwardcontent");
				longPressAction = configuration.optJSONObject("longpressaction");
				itemBadge = configuration.optJSONObject("itembadge");

				// check if the configuration contains header or footer views
				if (configuration.has("header")) {
					// Header and footer become children before the item cells but are kept out of
					// cellViews; they are measured and placed separately.
					headerView = addConfiguredView("header");
				}

				if (configuration.has("footer")) {
					footerView = addConfiguredView("footer");
				}
			}

			// Example: rows 2, columns 3 and itemlimit 10 or missing gives 6; itemlimit 4 stays 4;
			// with rows 0 the itemlimit value is kept unchanged.
			int tempLimit = configuration.optInt("itemlimit", -1);
			if (rows > 0 && columns > 0 && (rows * columns < tempLimit || tempLimit == -1)) {
				tempLimit = rows * columns;
			}
			// Cells and badge keys are built only for a non-empty list; otherwise only the empty
			// message may be shown.
			if (configuration != null && contentHelper.getList() != null && contentHelper.getList().size() > 0) {
				// Renew listeners
				resubscribeListeners(configuration, contentHelper.getList());

				// Caps the limit at the list size, e.g. a limit of 6 with 3 items gives 3; -1 is
				// never larger than the size and passes through.
				if (tempLimit > contentHelper.getList().size()) {
					tempLimit = contentHelper.getList().size();
				}
				// -1 means no limit from either the configuration or the grid, so every item is
				// shown; an itemlimit of 0 shows no cells.
				int limit = tempLimit == -1 ? contentHelper.getList().size() : tempLimit;

				// built the content views and add those to the ViewGroup
				JSONObject layout = configuration.optJSONObject("layout");
				// Without a "layout" object no item cells are created even when content exists.
				if (layout != null) {
					String badgeCell = layout.optString("badgecell", null);
					for (int i = 0; i < limit; i++) {
						ContentNode item = contentHelper.getList().getItem(i);
						// The cell type is resolved per item, so items of one collection can use
						// different cells.
						String cellType = BindingResolver.resolveString(getContext(), layout.optString("cell"), item);
						cellLoader.registerCellType(cellType);
						// The item index is passed along so the created cell knows its position in
						// the list.
						View v = UIBuilderFactory.getActionHandler(getContext()).createViewWithExtra(getContext(), this, cellType,
								R.layout.celldefault, getItemBindings(item), item, null, i);

						if (!TextUtils.isEmpty(detailAction)) {
							setItemClickListener(item, v);
						}
						if (longPressAction != null) {
							setItemLongClickListener(item, v);
						}

						View wrapper = v;

						// A configured "badgecell" is tried first; the default badge layout is the
						// fallback when it is missing, unknown or fails to build.
						if (itemBadge != null) {
							CellHost host = DynamicCells.getCellHost(getContext());

                            // try to inflate a cell configuration
                            FrameLayout badge = null;
                            if (!TextUtils.isEmpty(badgeCell) && host.hasCell(badgeCell)) {
                                try {
                                    badge = (FrameLayout) host.createCell(getContext(), badgeCell, this);
                                } catch (DynamicException e) {
                                    Log.i(LOG_TAG, "No cell configuration for badge", e);
                                } catch (CellException e) {
                                    Log.i(LOG_TAG, "Invalid badge configuration", e);
                                }
                            }
                            // fallback to default resource if there is no configuration
                            if (badge == null) {
                                badge = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.grid_badge_wrapper, this, false);
                                BadgeUtils.setupMenuBadge(badge, ThemeManager.getTheme(getContext()));
                            }

							// The badge takes over the cell's margins and the cell fills the
							// badge, so the badge wrapper is the view that is measured and placed.
							wrapper = badge;
							// Set the cell margin
							badge.setLayoutParams((ViewGroup.MarginLayoutParams)v.getLayoutParams());
							// Prepare the child view
							v.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							// Add child view to the badge wrapper
							badge.addView(v, 0);
							applyBadge(wrapper, item);
						}

						// The wrapper, not the inner cell, goes into cellViews so measurement and
						// positions refer to the outermost view.
						this.addView(wrapper);
						cellViews.add(wrapper);
					}
				}
			} else if (configuration != null && configuration.has("emptymessage")) {
				// The empty message is a TextView added as the only entry of cellViews, so it is
				// measured and placed as cell 0.
				addEmptyMessage();
			}
			// Children changed without a new measure request from this method; invalidate triggers
			// a redraw.
			this.invalidate();
		}
	}

	/**
	 * The parameter and the list are resolved once when the listener is set; the detail fields and
	 * forwardContent are read from this view when the click happens, so a later renderCells
	 * changes what an older listener does.
	 */
	private void setItemClickListener(final ContentNode item, View v) {
		final Context context = getContext();
		final String parameter = BindingResolver.resolveString(context, detailParameter, item);
		final ContentArray items = contentHelper.getList();
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Action.Builder builder = new Action.Builder()
						.setAffinity(context, detailAffinity, item)
						.setContent(context, detailContent, item)
						.setConfirm(context, detailConfirm, item)
						.setConfiguration(context, detailConfig, item)
						.setAction(context, detailAction, item)
						.setTarget(context, detailTarget, item)
						.setStatistics(context, detailStatistics, item)
						.setParameter(parameter)
						.setSelection(item)
						.setFallbackAffinity(originAffinity);

				// an item specific title takes precedence over the configured detail title
				String title = getItemBindings(item).resolveValue(context, "title", item);
				if (TextUtils.isEmpty(title)) {
					builder.setTitle(context, detailTitle, item);
				} else {
					builder.setTitle(title);
				}

				// With forwardcontent the whole list captured at bind time replaces the single
				// detail content.
				if (forwardContent) {
					builder.setContent(items);
				}
				builder.buildAndPerform(context);
			}
		});
	}

	private void setItemLongClickListener(final ContentNode item, View v) {
		v.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				new Action.Builder()
						.applyJson(getContext(), longPressAction, item)
						.buildAndPerform(getContext());

				// Returning true marks the long press as consumed, so the plain click listener
				// does not fire as well.
				return true;
			}
		});
	}

	private void addEmptyMessage() {
		final TextView emptyMessageView = new TextView(getContext());
		emptyMessageView.setId(R.id.emptymessage);

		// The content string is used as a binding model only when it parses as JSON; otherwise the
		// message is resolved with a null model.
		JsonContent itemModel = null;
		try {
			itemModel = content != null ? new JsonContent(content) : null;
		} catch (JSONException e) {
			// the message is shown without content
		}

		// The text is always resolved from the whole entry; when the entry is itself a JSON object
		// it also becomes the action performed on tap.
		String emptyMessage = configuration.optString("emptymessage");
		emptyMessageView.setText(BindingResolver.resolveString(getContext(), emptyMessage, itemModel));
		if (emptyMessage != null) {
			final JSONObject json;
			try {
				json = new JSONObject(emptyMessage);
				emptyMessageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new Action.Builder()
							.applyJson(getContext(), json, null)
							.setFallbackAffinity(originAffinity)
							.buildAndPerform(getContext());
					}
				});
			} catch (JSONException e1) {
				// the empty message is plain text, not an action
			}
		}

		// Styling is applied after the view is added, looked up by the id set above.
		this.addView(emptyMessageView);
		cellViews.add(emptyMessageView);
		ThemeResources theme = ThemeManager.getTheme(getContext());
		ThemeViewStyler styler = new ThemeViewStyler(getContext(), theme, emptyMessageView);
		styler.setTextViewStyle(R.id.emptymessage, "emptyMessage");
	}

	/**
	 * Event when configuration or content has been updated. Via ContentLoader.ContentCallback
	 */
	@Override
	public void onLoaded() {
		// Each load rebuilds every cell from scratch.
		renderCells();
	}

	/**
	 * Event when a cell has been loaded. Note that it can be called several times. Via CellListener.
	 */
	@Override
	public void onCellChanged() {
		// May run once for each cell type that finishes loading, and each call rebuilds every
		// cell.
		renderCells();
	}

	private View addConfiguredView(String position) {
		// The entry may be an object with a "cell" name and an optional "action", or a plain
		// string naming the cell; both are resolved against the current item of the content
		// helper.
		JSONObject view = configuration.optJSONObject(position);
		String cellName;
		if (view != null && view.has("cell")) {
			cellName = BindingResolver.resolveString(getContext(), view.optString("cell"), contentHelper.getItem());
		} else {
			cellName = BindingResolver.resolveString(getContext(), configuration.optString(position), contentHelper.getItem());
		}
		cellLoader.registerCellType(cellName);

		// Header and footer use the collection-level bindings set in renderCells, so bindings must
		// be rebuilt before this is called.
		View cellView = UIBuilderFactory.getActionHandler(getContext()).createView(getContext(), this, cellName,
				R.layout.celldefault, bindings, contentHelper.getItem(), null);

		setActionListener(cellView, view);

		this.addView(cellView);
		return cellView;
	}

	private void setActionListener(View v, final JSONObject action) {
		// Only object entries with an "action" key become clickable; the item is resolved at click
		// time from the content helper.
		if (action != null && action.has("action")) {
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Action.Builder builder = new Action.Builder()
						.applyJson(getContext(), action, contentHelper.getItem());

					if (forwardContent) {
						builder.setContent(contentHelper.getList());
					}
					builder.buildAndPerform(getContext());
				}
			});
		}
	}

	private void resubscribeListeners(JSONObject configuration, ContentArray model) {
		// Drops the keys from the previous build before registering those of the current model, so
		// badge keys of removed items no longer trigger renders.
		changeListener.clearKeys();
		changeListener.updateItemBadges(getContext(), configuration, model);
	}

	/**
	 * Type, value and override are each resolved against the item, so every entry in itembadge can
	 * be a binding.
	 */
	private void applyBadge(View wrapper, ContentNode item) {
		// find the type from the type binding
		BadgeType type = BadgeType.fromString(BindingResolver.resolveString(getContext(), itemBadge.optString("type"), item));
		// compute the real badge text
		String text = BindingResolver.resolveString(getContext(), itemBadge.optString("value"), item);
		// compute the real override
		String override = BindingResolver.resolveString(getContext(), itemBadge.optString("override"), item);
		// apply to the view
		BadgeUtils.populateBadge(wrapper, type, text, override);
	}

	private void unsubscribeEventListeners() {
		// Removes listeners one at a time; one that fails to unsubscribe stays in the list, so the
		// next call retries it.
		Iterator<ActionSubscriber> it = eventListeners.iterator();
		while (it.hasNext()) {
			ActionSubscriber listener = it.next();
			try {
				getEventBus().unsubscribe(listener);
				it.remove();
			} catch (EventBusException e) {
				Log.e(LOG_TAG, "", e);
			}
		}
	}

	private void unsubscribeItemListeners() {
		// Stops at the first failure; that listener and any after it stay in the list.
		try {
			Iterator<CollectionSubscriber> it = itemEventListeners.iterator();
			while (it.hasNext()) {
				CollectionSubscriber listener = it.next();
				getEventBus().unsubscribe(listener);
				it.remove();
			}
		} catch (EventBusException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	private void createCollectionEvent() {
		try {
			// The view tag must be a String naming the cell; without it collectionEvent stays null
			// and no item listeners are subscribed.
			Object tag = getTag();
			if (!(tag instanceof String)) {
				Log.e(LOG_TAG, "TAG not a String:" + tag);
				collectionEvent = null;
				return;
			}
			String cellTag = (String) tag;
			collectionEvent = new ViewCollectionHandler(getContext(), cellTag, contentHelper.getList());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Can not read content, no collection event", e);
			collectionEvent = null;
		}

	}

	// For each subscriber, subscribe to subscription topics
	private void subscribeEventListeners() {
		// Appends to eventListeners; renderCells and onDetachedFromWindow unsubscribe first, so
		// the list holds only the current subscriptions.
		if (configuration != null && configuration.has("eventlisteners")) {
			try {
				JSONArray listenerArray = configuration.getJSONArray("eventlisteners");
				for (int i = 0; i < listenerArray.length(); i++) {
					// A bad entry or bus error skips only that listener and the loop continues.
					try {
						ActionSubscriber listener = ActionSubscriber.create(getContext(), listenerArray.getJSONObject(i), contentHelper.getItem());
						getEventBus().subscribe(listener, listener.getTopic());
						eventListeners.add(listener);
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Could not create event listener", e);
					} catch (EventBusException e) {
						Log.e(LOG_TAG, "", e);
					}
				}
			} catch (JSONException e1) {
				Log.e(LOG_TAG, "Invalid eventlisteners configuration", e1);
			}
		}
	}

	private void subscribeItemListeners() {
		try {
			// Unlike event listeners, one invalid entry or bus error here ends the loop, so later
			// item listeners are not subscribed.
			if (collectionEvent != null) {
				if (configuration != null && configuration.has("itemeventlisteners")) {
					try {
						JSONArray listenerArray = configuration.getJSONArray("itemeventlisteners");
						for (int i = 0; i < listenerArray.length(); i++) {
							CollectionSubscriber listener = CollectionSubscriber.create(getContext(), listenerArray.getJSONObject(i), contentHelper.getList(), collectionEvent);
							getEventBus().subscribe(listener, listener.getTopic());
							itemEventListeners.add(listener);
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Invalid eventlisteners configuration", e);
					}
				}
			}
		} catch (EventBusException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	private EventBus getEventBus() throws EventBusException {
		// The hosting Context must implement EventBusProvider; otherwise every subscribe and
		// unsubscribe call logs this exception.
		if (!(getContext() instanceof EventBusProvider)) {
			throw new EventBusException("Context not EventBusProvider in collectionview");
		}
		return ((EventBusProvider)getContext()).getEventBus();
	}

	private ViewBinder getItemBindings(ContentNode data) {
		ViewBinder binder = null;
		// The key is resolved per item and read as a path into the configuration; with the default
		// "itembindings" it looks up the array under that name.
		String key = BindingResolver.resolveString(getContext(), itemBindingsKey, data);
		if (TextUtils.isEmpty(key)) {
			Log.w(LOG_TAG, "No item bindings key for item " + data);
			binder = ViewBinder.EMPTY;
		} else {
			binder = bindingsCache.get(key);
			// not cached yet, build it from the configuration
			if (binder == null) {
				JSONArray itemBindings = JsonUtils.getJsonArrayByPath(configuration, key);
				// Missing bindings are not cached, so the lookup is repeated for each item that
				// resolves to this key.
				if (itemBindings == null) {
					Log.w(LOG_TAG, "No item bindings for item " + data);
					binder = ViewBinder.EMPTY;
				} else {
					binder = new ViewBinder(itemBindings);
					// The state is fixed when the binder is cached; a later setOriginAffinity does
					// not reach cached binders until reloadConfig clears the cache.
					binder.setState(originAffinity);
					bindingsCache.put(key, binder);
				}
			}
		}
		return binder;
	}

    private void reloadConfig() {
        JSONObject newConfiguration = null;

        // read the configuration from the data store of this instance
        DynappDataStore datastore = new DynappDataStore(getContext(), instanceId);
        try {
            String input = datastore.readVerifiedString(configName);
            newConfiguration = new JSONObject(input);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not get hold of resource", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not get valid JSON configuration", e);
        }

        // The cell loader is released so cell types are registered again against the new
        // configuration.
        if (cellLoader != null) {
            cellLoader.release();
            cellLoader = null;
        }

        // On read or parse failure this sets configuration to null; when called from setConfig it
        // is then replaced by an empty object.
        this.configuration = newConfiguration;
		bindingsCache.clear();
        // Registers for badge key changes; the keys themselves are set in resubscribeListeners
        // during rendering.
        changeListener.register(getContext());
        updateContentLoader();
        loadContent();

        // Renders at once with whatever list the content helper holds, and again when onLoaded
        // reports the load.
        renderCells();
    }

    /**
     * Updates the content loader after a configuration change.
     */
    private void updateContentLoader() {
        // Example: if the new configuration names the same provider as before, the open provider
        // is kept; a null key, as after detach, always builds a new one.
        if (contentKey == null || !contentKey.equals(CellConfigUtils.parseContentProvider(configuration))) {
            if (contentLoader != null) {
                contentLoader.close();
                contentLoader = null;
            }
            contentKey = CellConfigUtils.parseContentProvider(configuration);
            contentLoader = ContentProviderFactory.createProvider(getContext(), contentKey);
			// This view becomes the provider's listener, so provider events reach it.
			contentLoader.setListener(this);
        }
    }

    /**
	 * Helper routine for computing one of the cells (header, footer or content cell).
	 * @param vspec   width measured spec
	 * @param hspec   height measured spec
	 * @param child   the view to measure
	 * @return  A point object if size of this view (x width, y height plus
	 * margins).
	 */
	private Point measureSlot(int vspec, int hspec, View child) {
		// A missing or non-visible view yields (0,0), so an absent header or footer adds nothing.
		Point cell = new Point(0, 0);

		if (child != null && child.getVisibility() == View.VISIBLE) {
            int vmargin = 0;
            int hmargin = 0;
            LayoutParams childLayout = child.getLayoutParams();
            if (childLayout instanceof MarginLayoutParams) {
                MarginLayoutParams cellLayout = (MarginLayoutParams) childLayout;
				vmargin = cellLayout.topMargin + cellLayout.bottomMargin;
				hmargin = cellLayout.leftMargin + cellLayout.rightMargin;
				measureChildWithMargins(child, vspec, 0, hspec, 0);
			} else {
				measureChild(child, vspec, hspec);
			}
			// The row gap horizontalSpacing is counted into the height, so the header or footer
			// carries the space between it and the cells.
			cell.y = child.getMeasuredHeight() + vmargin + horizontalSpacing;
			cell.x = child.getMeasuredWidth() + hmargin;
		}

		return cell;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every item cell is measured with one shared cell size derived from the parent size, then
		// placed by placeCell into a row or column structure, and computeGridExtent turns that
		// into pixel positions and the total grid size.
		int childCount = 0;
		if (cellViews != null) {
			childCount = cellViews.size();
		}
		Extent total = new Extent();
		int cellWidth;
		int cellHeight;

		boolean widthIsDynamic = false;
		boolean heightIsDynamic = false;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		/**************************************************
		 * Measure objects
		 **************************************************/

		// first measure header and footer
		Point header = measureSlot(widthMeasureSpec, heightMeasureSpec, headerView);
		Point footer = measureSlot(widthMeasureSpec, heightMeasureSpec, footerView);

		/**
		 * compute the size of a column
		 */
		if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
			widthSize = Integer.MAX_VALUE;
			cellWidth = Integer.MAX_VALUE;
		} else {
			cellWidth = computeColumnWidth(widthSize);
		}

		/**
		 * Compute the size of a row
		 */
		if (heightMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.EXACTLY) {
			cellHeight = Integer.MAX_VALUE;
			heightSize = Integer.MAX_VALUE;
		} else {
			// The row height is derived from the space left after header and footer.
			cellHeight = computeRowHeight(heightSize, header, footer);
		}

		// Reallocated on every measure so its length matches the current cellViews.
		cellPositions = new Point[childCount];

		/**************************************************
		 * Setup algorithm
		 **************************************************/
		GridLineLayout algorithm = new GridLineLayout();
		// Both arrays and the algorithm's line storage must be allocated before placeCell writes
		// into them.
		int[] rowSizes = createRowSizes(algorithm);
		int[] columnSizes = createColumnSizes(algorithm);

		try {
			for (int i = 0; i < childCount; i++) {
				View currentChild = viewAt(i);

				// The child gets the parent's mode with the per-cell size, so an EXACTLY parent
				// forces each cell to exactly the computed cell size.
				int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, widthMode);
				int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, heightMode);
				int vmargin = 0;
				int hmargin = 0;

				LayoutParams childLayout = currentChild.getLayoutParams();
				if (childLayout instanceof MarginLayoutParams) {
					MarginLayoutParams cellLayout = (MarginLayoutParams) childLayout;
					hmargin = cellLayout.leftMargin + cellLayout.rightMargin;
					vmargin = cellLayout.topMargin + cellLayout.bottomMargin;
					measureChildWithMargins(currentChild, childWidthSpec, 0, childHeightSpec, 0);
				} else {
					measureChild(currentChild, childWidthSpec, childHeightSpec);
				}

				// Any MATCH_PARENT child lets an AT_MOST parent size fill the available space
				// below.
				if (childLayout.height == LayoutParams.MATCH_PARENT) {
					heightIsDynamic = true;
				}

				if (childLayout.width == LayoutParams.MATCH_PARENT) {
					widthIsDynamic = true;
				}

				placeCell(currentChild, i, widthSize, heightSize, algorithm, rowSizes, columnSizes, hmargin, vmargin);
			} // cell positioning

			// use algorithm
			computeGridExtent(childCount, total, algorithm, rowSizes, columnSizes);

		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "This should not happen, error in algorithm or wrong number of views", e);
		}

		// Header and footer stack vertically around the grid, so their heights are added, while
		// the width takes the widest of grid, header and footer.
		total.height = total.height + header.y + footer.y + getPaddingTop() + getPaddingBottom();

		if (headerView != null && total.width < header.x) {
			total.width = header.x;
		}

		if (footerView != null && total.width < footer.x) {
			total.width = footer.x;
		}

		total.width = total.width + getPaddingLeft() + getPaddingRight();

		/**************************************************
		 * Measurer done, apply the measurements for this element
		 **************************************************/

		// make sure we have the maximum possible area set when we needed to
		widthIsDynamic = (MeasureSpec.AT_MOST == widthMode && widthIsDynamic) || MeasureSpec.EXACTLY == widthMode;
		heightIsDynamic = (MeasureSpec.AT_MOST == heightMode && heightIsDynamic) || MeasureSpec.EXACTLY == heightMode;

		/**************************************************
		 * Handle extra cell spacing for filling out width/height
		 **************************************************/
		// ensure some effect on the use of the spacing sizes
		spanCells(childCount, widthIsDynamic ? widthSize : total.width, total.width, heightIsDynamic ? heightSize : total.height, total.height);

		if (!widthIsDynamic) {
			widthSize = total.width;
		}

		if (!heightIsDynamic) {
			heightSize = total.height;
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	private int computeColumnWidth(int widthSize) {
		// Example: width 1000, 3 columns, spacing 20, padding 16 on each side: (1000-2*20)/3 =
		// 320, plus ceil(2*32/3) = 22, gives 342.
		if (columns > 0) {
			int sizeAvailable = widthSize - (columns - 1) * verticalSpacing;
			widthSize = sizeAvailable / columns + (int)Math.ceil((double) (columns - 1) * (getPaddingLeft() + getPaddingRight()) / columns );
		} else if (columns == 0 && rows > 0) {
			   int actualCells = (int)Math.ceil((double)(cellViews != null ? cellViews.size() : 0) / rows);
			   if (actualCells > 0) {
				   int sizeAvailable = widthSize - (actualCells - 1) * verticalSpacing;
				   widthSize = sizeAvailable / actualCells + (int)Math.ceil((double) (actualCells - 1) * (getPaddingLeft() + getPaddingRight()) / actualCells );
			   }
		   }
		return widthSize;
	}

	private int computeRowHeight(int heightSize, Point header, Point footer) {
		// Example: height 800, header 100, no footer, 2 rows, spacing 10: (700-10)/2 = 345.
		int rowHeight = heightSize - header.y - footer.y;
		if (rows > 0) {
			int sizeAvailable = rowHeight - (rows - 1) * horizontalSpacing;
			rowHeight = sizeAvailable / rows;
		} else if (rows == 0 && columns > 0) {
			// This branch starts from the full heightSize rather than the size left after header
			// and footer, with the row count computed as cells divided by columns rounded up.
			int actualCells = (int)Math.ceil((double)(cellViews != null ? cellViews.size() : 0) / columns);
			if (actualCells > 0) {
				int sizeAvailable = heightSize - (actualCells - 1) * horizontalSpacing;
				rowHeight = sizeAvailable / actualCells + (int)Math.ceil((double) (actualCells - 1) * (getPaddingTop() + getPaddingBottom()) / actualCells );
			}
		}
		return rowHeight;
	}
	private void placeCell(View child, int cellNumber, int widthSize, int heightSize,
			GridLineLayout algorithm, int[] rowSizes, int[] columnSizes, int hmargin, int vmargin) {

		// layout
		if (orientation == HORIZONTAL) {
			// Fixed grid filled row by row: the child's height is recorded against the current row
			// and its width against the current column; positions are assigned later in
			// computeGridExtent.
			if (rows > 0) { // grid from the top
				if (columns > 0) {
					algorithm.updateLineMax(algorithm.getRowIndex(), child.getMeasuredHeight() + vmargin);
					algorithm.updateLineSize(algorithm.getColumnIndex(), child.getMeasuredWidth() + hmargin);
					algorithm.nextColumn();
					if (algorithm.getColumnIndex() >= columns) {
						algorithm.setColumnIndex(0);
						algorithm.nextRow();
					}
				} else {
					// Rows are fixed but columns are not: items flow along a line limited by the
					// width, and an item landing beyond the last row gets (-1,-1) and is hidden.
					algorithm.addItem(child.getMeasuredHeight() + vmargin, child.getMeasuredWidth() + hmargin, verticalSpacing, widthSize);
					if (algorithm.getLine() < rows) {
						if (rowSizes[algorithm.getLine()] < child.getMeasuredHeight() + vmargin) {
							rowSizes[algorithm.getLine()] = child.getMeasuredHeight() + vmargin;
						}
						// x holds the pixel offset within the line and y the row index, which
						// computeGridExtent turns into a pixel offset.
						cellPositions[cellNumber] = new Point(algorithm.getLineOffset(), algorithm.getLine());
					} else {
						cellPositions[cellNumber] = new Point(-1, -1);
					}
				}
			} else { // fixed number of columns, unbounded number of rows
				if (columns > 0) {
					// Columns are fixed with unbounded rows: the line offset serves as the column
					// index into columnSizes and the line as the y pixel offset, which
					// computeGridExtent converts the other way round.
					algorithm.placeItem(child.getMeasuredHeight() + vmargin, horizontalSpacing);
					if (columnSizes[algorithm.getLineOffset()] < child.getMeasuredWidth()
							+ hmargin) {
						columnSizes[algorithm.getLineOffset()] = child.getMeasuredWidth()
						+ hmargin;
					}
					cellPositions[cellNumber] = new Point(algorithm.getLineOffset(),
							algorithm.getLine());
				} else {
					// Its cellPositions entry stays null, so onLayout hides the cell.
					Log.e(LOG_TAG, "This case should not occur, something may appear in the future");
				}
			}
		} else {
			// Mirror of the HORIZONTAL case with rows and columns swapped: the fixed grid is
			// filled column by column, the width is recorded against the current column and the
			// height against the current row.
			if (columns > 0) { // grid from left to the right
				if (rows > 0) {
					algorithm.updateLineSize(algorithm.getRowIndex(), child.getMeasuredHeight() + vmargin);
					algorithm.updateLineMax(algorithm.getColumnIndex(), child.getMeasuredWidth() + hmargin);
					algorithm.nextRow();
					if (algorithm.getRowIndex() >= rows) {
						algorithm.setRowIndex(0);
						algorithm.nextColumn();
					}
				} else {
					// Items flow down a line limited by the height; any beyond the last column get
					// (-1,-1) and are hidden.
					algorithm.addItem(child.getMeasuredWidth() + hmargin, child.getMeasuredHeight() + vmargin, horizontalSpacing, heightSize);
					if (algorithm.getLine() < columns) {
						// now measure add sizes to columns
						if (columnSizes[algorithm.getLine()] < child.getMeasuredWidth() + hmargin) {
							columnSizes[algorithm.getLine()] = child.getMeasuredWidth() + hmargin;
						}
						cellPositions[cellNumber] = new Point(algorithm.getLine(), algorithm.getLineOffset());
					} else {
						cellPositions[cellNumber] = new Point(-1, -1);
					}
				}
			} else { // fixed number of rows, unbounded number of columns
				if (rows > 0) {
					// Rows fixed with unbounded columns: the line offset is used as the row index
					// and the line as the x pixel offset.
					algorithm.placeItem(child.getMeasuredWidth() + hmargin, verticalSpacing);
					if (rowSizes[algorithm.getLineOffset()] < child.getMeasuredHeight() + vmargin) {
						rowSizes[algorithm.getLineOffset()] = child.getMeasuredHeight() + vmargin;
					}
					algorithm.updateLineSize(algorithm.getLineOffset(), child.getMeasuredHeight() + vmargin);
					cellPositions[cellNumber] = new Point(algorithm.getLine(), algorithm.getLineOffset());
				} else {
					Log.e(LOG_TAG, "This case should not occur, something may appear in the future");
				}
			}
		}
	}

	private void computeGridExtent(int cellCount, Extent total, GridLineLayout algorithm, int[] rowSizes, int[] columnSizes) {
		// Example for rows: heights 100 and 120 with spacing 10 give offsets 0 and 110 and a total
		// height of 230, the trailing spacing being removed.
		if (rows > 0 && columns > 0) {
			int[] rowOffsets; // the topmost coordinate of each row
			rowOffsets = new int[rows];
			int currentOffset = 0;

			for (int i = 0; i < rows; i++) {
				rowOffsets[i] = currentOffset;
				// In HORIZONTAL mode rows use the per-line maximum and columns the per-line size
				// recorded by placeCell; VERTICAL swaps the two.
				currentOffset += orientation == HORIZONTAL ? algorithm.getLineMax(i) : algorithm.getLineSize(i);
				currentOffset += horizontalSpacing;
			}
			// set the total height
			total.height = currentOffset - horizontalSpacing;

			int[] columnOffsets; // the leftmost coordinate of each column
			columnOffsets = new int[columns];
			currentOffset = 0;

			for (int i = 0; i < columns; i++) {
				columnOffsets[i] = currentOffset;
				currentOffset += orientation == HORIZONTAL ? algorithm.getLineSize(i) : algorithm.getLineMax(i);
				currentOffset += verticalSpacing;
			}

			// set the total width
			total.width = currentOffset - verticalSpacing;

			// place cells
			algorithm.setColumnIndex(0);
			algorithm.setRowIndex(0);
			for (int i = 0; i < cellCount; i++) {
				cellPositions[i] = new Point(columnOffsets[algorithm.getColumnIndex()],
						rowOffsets[algorithm.getRowIndex()]);

				if (orientation == HORIZONTAL) {
					algorithm.nextColumn();
					if (algorithm.getColumnIndex() >= columns) {
						algorithm.setColumnIndex(0);
						algorithm.nextRow();
					}
				} else {
					algorithm.nextRow();
					if (algorithm.getRowIndex() >= rows) {
						algorithm.setRowIndex(0);
						algorithm.nextColumn();
					}
				}
				// find extent
				if (cellPositions[i].y + viewAt(i).getMeasuredHeight() > total.height) {
					total.height = cellPositions[i].y + viewAt(i).getMeasuredHeight();
				}
				if (cellPositions[i].x + viewAt(i).getMeasuredWidth() > total.width) {
					total.width = cellPositions[i].x + viewAt(i).getMeasuredWidth();
				}
			} // end cell
		} else if (rows > 0) {
			int[] rowOffsets; // the topmost coordinate of each row
			rowOffsets = new int[rows];
			int currentOffset = 0;

			for (int i = 0; i < rows; i++) {
				rowOffsets[i] = currentOffset;
				// Rows that received no cell add neither size nor spacing.
				if (rowSizes[i] != 0) {
					currentOffset += rowSizes[i] + horizontalSpacing;
				}
			}
			total.height = currentOffset - horizontalSpacing;

			for (int i = 0; i < cellCount; i++) {
				if (cellPositions[i].x != -1 && cellPositions[i].y != -1) {
					// Only y was a row index; x is already a pixel offset from placeCell.
					cellPositions[i].y = rowOffsets[cellPositions[i].y];
					// find extent
					if (cellPositions[i].x + viewAt(i).getMeasuredWidth() > total.width) {
						total.width = cellPositions[i].x + viewAt(i).getMeasuredWidth();
					}
				}
			}
		} else if (columns > 0) { // fixed number of columns
			int[] columnOffsets; // the leftmost coordinate of each column
			columnOffsets = new int[columns];
			int currentOffset = 0;

			for (int i = 0; i < columns; i++) {
				columnOffsets[i] = currentOffset;
				// Columns that received no cell add neither size nor spacing.
				if (columnSizes[i] != 0) {
					currentOffset += columnSizes[i] + verticalSpacing;
				}
			}
			total.width = currentOffset - verticalSpacing;

			algorithm.setColumnIndex(0);
			algorithm.setRowIndex(0);
			for (int i = 0; i < cellCount; i++) {
				if (cellPositions[i].x != -1 && cellPositions[i].y != -1) {
					// Only x was a column index; y is already a pixel offset.
					cellPositions[i].x = columnOffsets[cellPositions[i].x];
					// find extent
					if (cellPositions[i].y + viewAt(i).getMeasuredHeight() > total.height) {
						total.height = cellPositions[i].y + viewAt(i).getMeasuredHeight();
					}
				}
			}
		}
	}

	private View viewAt(int index) {
		// Indices refer to cellViews, never to the raw children, so header and footer are skipped.
		return cellViews.get(index);
	}

	private int[] createColumnSizes(GridLineLayout algorithm) {
		// An unbounded dimension gets an empty array, and only the branches for bounded dimensions
		// index into it.
		int[] columnSizes = new int[0];
		if (columns > 0) {
			columnSizes = new int[columns];
			// setup grid algorithm setup
			if (orientation == VERTICAL) {
				// In VERTICAL mode columns track the largest width per column and rows the summed
				// size; HORIZONTAL is the mirror in createRowSizes.
				algorithm.allocateLineMax(columns);
			} else {
				algorithm.allocateLineSizes(columns);
			}
		}
		return columnSizes;
	}

	private int[] createRowSizes(GridLineLayout algorithm) {
		int[] rowSizes = new int[0];
		if (rows > 0) {
			rowSizes = new int[rows];
			// setup grid algorithm setup
			if (orientation == HORIZONTAL) {
				algorithm.allocateLineMax(rows);
			} else {
				algorithm.allocateLineSizes(rows);
			}
		}
		return rowSizes;
	}

	private void spanCells(int childCount, int parentWidth, int actualWidth, int parentHeight, int actualHeight) {
		int currentColumn;
		int currentRow;
		// only spread out when there is spare width and spacing is in use
		if (parentWidth > actualWidth && verticalSpacing > 0 && columns > 0) {
			int remainingWidth = parentWidth - actualWidth;
			currentRow = 0;
			currentColumn = 1;
			// Example: 3 columns, 3 cells, 2 spare pixels: pass 1 (i 1, counter 0) moves cells 1
			// and 2, pass 2 (i 2, counter 1) moves cell 2, so the gaps grow by 1 each.
			for (int i = currentColumn; remainingWidth > 0; i++, currentRow++) {
				if (currentRow == columns) {
					currentRow = 0;
				}
				shiftColumns(i, childCount, currentRow);
				remainingWidth--;
			}
		}

		// only spread out when there is spare height and spacing is in use
		if (parentHeight > actualHeight && horizontalSpacing > 0 && rows > 0) {
			int remainingHeight = parentHeight - actualHeight;
			currentRow = 1;
			currentColumn = 0;
			for (int i = currentRow; remainingHeight > 0; i++, currentColumn++) {
				if (currentColumn == rows) {
					currentColumn = 0;
				}
				shiftRows(i, childCount, currentColumn);
				remainingHeight--;
			}
		}
	}

	private void shiftColumns(int i, int childCount, int currentColumn) {
		// Only cells from index i onward are shifted; earlier cells keep their x.
		for (int j = i; j < childCount; j++) {
			if (isShifted(j, currentColumn, columns)) {
				cellPositions[j].x++;
			}
		}
	}

	private void shiftRows(int i, int childCount, int currentRow) {
		for (int j = i; j < childCount; j++) {
			if (isShifted(j, currentRow, rows)) {
				cellPositions[j].y++;
			}
		}
	}

	private boolean isShifted(int index, int offset, int modulus) {
		// Example: index 5, modulus 3, offset 1: 5 % 3 = 2 > 1, so the cell is shifted.
		return (index % modulus) > offset;
	}

	/**
	 * Places the header first, then each item at its measured offset below it, then the footer
	 * below the lowest item.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int horizontalPadding = getPaddingLeft();
		int verticalPadding = getPaddingTop();
		int currentY;
		int currentX;

		if (headerView != null) {
			currentX = horizontalPadding;
			currentY = verticalPadding;
			LayoutParams childLayout = headerView.getLayoutParams();
			if (childLayout instanceof MarginLayoutParams) {
				MarginLayoutParams cellLayout = (MarginLayoutParams) childLayout;
				currentX += cellLayout.leftMargin;
				currentY += cellLayout.topMargin;
				// Header margins and height plus one row gap move the origin for the item cells,
				// matching the height measureSlot reported.
				verticalPadding += cellLayout.topMargin + cellLayout.bottomMargin;
			}
			headerView.layout(currentX, currentY, currentX + headerView.getMeasuredWidth(), currentY + headerView.getMeasuredHeight());
			// the content cells start below the header
			verticalPadding += headerView.getMeasuredHeight() + horizontalSpacing;
		}

		int currentIndex = 0;
		int childCount = cellViews != null ? cellViews.size() : 0;
		int bottomMost = verticalPadding;

		// Bounded by both sizes because cellViews can be rebuilt after the last measure pass.
		while (currentIndex < childCount && currentIndex < cellPositions.length) {
			int bottomMargin = 0;
			View child = cellViews.get(currentIndex);

			if (cellPositions[currentIndex] == null || cellPositions[currentIndex].x == -1 || cellPositions[currentIndex].y == -1) {
				// Cells that did not fit or were not placed are hidden instead of laid out.
				child.setVisibility(View.GONE);
			} else {
				currentX = horizontalPadding + cellPositions[currentIndex].x;
				currentY = verticalPadding + cellPositions[currentIndex].y;

				LayoutParams childLayout = child.getLayoutParams();
				if (childLayout instanceof MarginLayoutParams) {
					MarginLayoutParams cellLayout = (MarginLayoutParams) childLayout;
					currentX += cellLayout.leftMargin;
					currentY += cellLayout.topMargin;
					bottomMargin = cellLayout.bottomMargin;
				}

				child.layout(currentX, currentY, currentX + child.getMeasuredWidth(), currentY + child.getMeasuredHeight());
				// Tracks the lowest cell edge including its bottom margin; with no visible cells
				// it stays at the header's bottom.
				if (bottomMost < currentY + child.getMeasuredHeight() + bottomMargin) {
					bottomMost = currentY + child.getMeasuredHeight() + bottomMargin;
				}
			}
			currentIndex++;
		}

		if (footerView != null) {
			currentX = horizontalPadding;
			// The footer sits one row gap below the lowest cell.
			currentY = bottomMost + horizontalSpacing;
			LayoutParams childLayout = footerView.getLayoutParams();
			if (childLayout instanceof MarginLayoutParams) {
				MarginLayoutParams cellLayout = (MarginLayoutParams) childLayout;
				currentX += cellLayout.leftMargin;
				currentY += cellLayout.topMargin;
			}
			footerView.layout(currentX, currentY, currentX + footerView.getMeasuredWidth(), currentY + footerView.getMeasuredHeight());
		}
	}

	/**
	 * Via ThemeUpdateListener
	 */
	@Override
	public void onThemeUpdated(String path) {
        // ignore updates once the activity has been destroyed
        Context context = getContext();
        // isDestroyed exists only from API 17, so on older versions updates are always processed.
        if (context instanceof android.support.v7.app.AppCompatActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && ((android.support.v7.app.AppCompatActivity) context).isDestroyed()) {
                return;
            }
        }
        // A path equal to this instance id means this view's own configuration changed and a full
        // reload is needed; any other path, or an empty one, only reloads content.
        if (!TextUtils.isEmpty(path) && path.equals(instanceId)) {
            reloadConfig();
        } else {
            loadContent();
        }

	}

	/**
	 * Mutable holder so computeGridExtent can set both width and height for onMeasure.
	 */
	private class Extent {
		private int height = 0;
		private int width = 0;
	}
}
