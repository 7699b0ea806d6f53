/*
 * Shows configured items in a GridView placed into the base fragment's content container, using a
 * CellAdapter built on a background loader. onCreateView inflates the grid, starts a DynamicCell
 * renderer, registers a badge receiver and calls loadCells. loadCells applies spacing and then
 * runs a loader: onStart sets the empty message, saves the scroll state and sets columns; load
 * fetches content, updates badges and creates the adapter; onResult registers cell types and
 * installs the adapter and click listeners. Badge changes refresh the adapter, and cell changes
 * and theme updates reload the cells. onDestroyView unregisters the receiver and releases the
 * renderer.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BadgeReceiver;
import se.lanteno.dynapp.ContentLoader;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.AppResources.StringIds;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.helpers.CellConfigUtils;

/**
 * Displays a set of items using a configurable layout and custom cell style.
 *
 * @config hidereloadindicator Whether or not refresh spinner shall be drawn while loading content.
 * @config emptymessage Message shown when there are no items.
 * @config badgeCellKey Defined in <em>layout.badgecell</em>, see {@link CellAdapter}.
 */
public class GridFragment extends DynappBaseFragment implements DynamicCell.CellListener {
	private static final String TAG = GridFragment.class.getSimpleName();

	private GridView gridView;

	/**
	 * Inset height kept from afterInsetChanged and added to the grid's top padding in loadConfig.
	 */
	private int topPadding = 0;

	private TextView emptyView;

	private DynamicCell cellRenderer;

	/**
	 * Each badge-key change refreshes the grid through refreshAdapter.
	 */
	private BadgeReceiver contentListener = new BadgeReceiver() {

		@Override
		public void onUnreadKeysChanged(Set<String> keys) {
			refreshAdapter();
		}

		@Override
		public void onItemKeyChanged(String key) {
			refreshAdapter();
		}

		@Override
		public void onItemKeysChanged(Set<String> keys) {
			refreshAdapter();
		}

		// The installed adapter may be a wrapper produced by withAnimation; when it is not a
		// BaseAdapter, the cells are reloaded instead of notified.
		private void refreshAdapter() {
			final ListAdapter adapter = getListView().getAdapter();
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			} else {
				loadCells(true);
			}
		}
	};

	@Override
	public void onCellChanged() {
		loadCells(true);
	}

	/**
	 * Undoes the register and initialize calls made in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentListener.unregister(getActivity());
		this.cellRenderer.release();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		final ViewGroup contentContainer = (ViewGroup) view.findViewById(IdRes.content);
		final View gridView = inflater.inflate(LayoutIds.grid, contentContainer, true);

		this.gridView = (GridView) gridView.findViewById(IdRes.grid);
		final TextView emptyText = (TextView) gridView.findViewById(android.R.id.empty);
		this.emptyView = emptyText;

		// Despite its name, this only applies the theme's emptyMessage style to the empty text
		// view.
		applyPadding(gridView);

		// The renderer must exist before loadCells, because onResult calls setCells and
		// registerCellType on it.
		this.cellRenderer = new DynamicCell(getActivity(), this);
		this.cellRenderer.initialize();

		contentListener.register(getActivity());
		loadCells(true);

		return configureContainer(view);
	}

	/**
	 * Clears the receiver's keys before recomputing item badges for the new content.
	 */
	private void bindContent(ContentArray content) {
		contentListener.clearKeys();
		contentListener.updateItemBadges(getActivity(), getConfig(), content);
	}

	private void applyPadding(View view) {
		ThemeViewStyler styller = new ThemeViewStyler(getActivity(), getBindingHelper(), view);
		styller.setTextViewStyle(android.R.id.empty, "emptyMessage");
	}

	/**
	 * Method used to render UI cells.
	 */
	protected void loadCells(final boolean refresh) {

		// Spacing and padding are applied synchronously, before the background load starts.
		loadConfig();

		runInBackground(new ContentLoader<CellAdapter>() {
			// Captured in onStart and restored in onResult only when refresh is true.
			private Parcelable savedListState;

			@Override
			public void onResult(CellAdapter adapter) {
				if (adapter != null) {
					final JSONObject layout = getLayoutConfig();
					// Cell labels are resolved again from the adapter's data and handed to the
					// renderer, together with the badge cell type.
					if (layout != null) {
						final List<String> labels = CellConfigUtils.resolveItemLabels(getActivity(),
								adapter.getDataSource(), layout, "cell");
						cellRenderer.setCells(labels);
						cellRenderer.registerCellType(layout.optString("badgecell"));
					}
					gridView.setAdapter(se.lanteno.dynapp.helpers.ViewUtils.withAnimation(adapter, getConfigString("animation"),
							gridView));
					gridView.setOnItemClickListener(adapter);
					gridView.setOnItemLongClickListener(adapter);
					if (refresh) {
						gridView.onRestoreInstanceState(savedListState);
					}
				}
			}

			// Returns null when the fragment has no activity, and onResult then leaves the grid
			// unchanged.
			@Override
			public CellAdapter load() {
				final Context context = getActivity();
				CellAdapter adapter;
				if (context == null) {
					adapter = null;
				} else {
					final ContentArray content = getItemsContent();
					bindContent(content);
					adapter = createAdapter(context, content);
				}
				return adapter;
			}

			// The empty message comes from emptymessage resolved against the content list, falling
			// back to the localized default.
			@Override
			public void onStart() {
				if (getConfig() != null) {
					String defaultMessage = LocalizationManager.getInstance().getString(
							StringIds.empty_message);
					String message = getConfig() != null ? BindingResolver
							.resolveString(
									getActivity(),
									getConfig().optString("emptymessage", defaultMessage),
									getContentList()) : defaultMessage;
					emptyView.setText(message);
					gridView.setEmptyView(emptyView);
				}

				savedListState = gridView.onSaveInstanceState();

				// An explicit columns value of 1 or more is used as is. Otherwise, a missing
				// height or width gives a single column, and both present give a computed column
				// width with -1, which is GridView.AUTO_FIT.
				int cols = getLayoutConfig().optInt("columns", -1);
				if (cols < 1) {
					final int height = getLayoutConfig().optInt("height", 0);
					final int width = getLayoutConfig().optInt("width", 0);
					if (height <= 0 || width <= 0) {
						cols = 1;
					} else {
						// The column width is scaled the same way CellAdapter scales cell width,
						// so columns match the cells.
						int desiredWidth = ViewUtils.dpToPx(getActivity(), getLayoutConfig().optInt("width", 0));
						final int horizontalSpacing = ViewUtils.dpToPx(getActivity(),
								getLayoutConfig().optInt("horizontalspacing"));
						if (horizontalSpacing > 0) {
							final double scale = ViewUtils.computeScaleFactor(getPaneSize(), desiredWidth,
									horizontalSpacing);
							desiredWidth *= scale;
						} else {
							final double scale = ViewUtils.computeFitScale(getPaneSize(), desiredWidth);
							desiredWidth *= scale;
						}
						gridView.setColumnWidth(desiredWidth);
						cols = -1;
					}
					// Stretch mode is chosen only when columns is not set explicitly; sizetofit
					// defaults to true here.
					if (getLayoutConfig().optBoolean("sizetofit", true)) {
						gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					} else {
						gridView.setStretchMode(GridView.STRETCH_SPACING);
					}
				}
				gridView.setNumColumns(cols);
			}

			// Returns true unless hidereloadindicator is set and the grid already holds items.
			@Override
			public boolean isRetryable() {
				boolean result = false;
				final JSONObject content = getConfig();
				if (content != null && content.optBoolean("hidereloadindicator", false)) {
					ListAdapter adapter = gridView.getAdapter();
					if (adapter == null || adapter.getCount() == 0) {
						result = true;
					}
				} else {
					result = true;
				}
				return result;
			}
		});
	}

	/**
	 * Builds the adapter from the page context, the config, the pane size and the display mode.
	 */
	protected CellAdapter createAdapter(Context ctx, ContentArray content) {
		return new CellAdapter(ctx, getPageContext(), getConfig(), content,
				getPaneSize(), getDisplayMode());
	}

	/**
	 * With a layout, the horizontal and vertical spacing become both the gaps between cells and
	 * the padding, and the inset is added on top. Without a layout, only the inset is kept.
	 * Without an activity, spacing is left as it was.
	 */
	private void loadConfig() {
		final JSONObject layout = getLayoutConfig();
		if (layout != null) {
		    final Context ctx = getActivity();
			if (ctx == null) {
				Log.w(TAG, "Can not calculate spacing without context");
			} else {
				final int horizontalSpacing = ViewUtils.dpToPx(ctx,
						layout.optInt("horizontalspacing", 0));
				final int verticalSpacing = ViewUtils.dpToPx(ctx,
						layout.optInt("verticalspacing", 0));
				gridView.setHorizontalSpacing(horizontalSpacing);
				gridView.setVerticalSpacing(verticalSpacing);
				gridView.setPadding(horizontalSpacing, this.topPadding + verticalSpacing, horizontalSpacing, verticalSpacing);
			}			
		} else {
			this.gridView.setHorizontalSpacing(0);
			this.gridView.setVerticalSpacing(0);
			this.gridView.setPadding(0, this.topPadding, 0, 0);			
		}
	}

	/**
	 * The size depends on the action's affinity and on whether the device is a tablet; without an
	 * activity, it is an empty Point of 0 by 0.
	 */
	protected Point getPaneSize() {
		final Point size;
		FragmentActivity context = getActivity();
		if (context == null) {
			Log.w(TAG, "Trying to resolve pane size without activity");
			size = new Point();
		} else {
            switch (getAction().getAffinity()) {

            case FULLSCREEN:
                size = ViewUtils.getDisplaySize(context);
                break;
            case DETAIL:
                if (se.lanteno.dynapp.helpers.ViewUtils.isTablet(context)) {
                    size = se.lanteno.dynapp.helpers.ViewUtils.getContentSize(context);
                } else {
                    size = ViewUtils.getDisplaySize(context);
                }
                break;
            case MASTER:
                size = se.lanteno.dynapp.helpers.ViewUtils.getActivityContentSize(context);
                break;
            default:
                if (se.lanteno.dynapp.helpers.ViewUtils.isTablet(context)) {
                    size = se.lanteno.dynapp.helpers.ViewUtils.getActivityContentSize(context);
                } else {
                    size = ViewUtils.getDisplaySize(context);
                }
                break;
            }
		}

		return size;
	}

	/**
	 * Reloads the cells and keeps the scroll position unless keepstateonreload is false.
	 */
	@Override
	public void onThemeUpdated(String reason) {
		super.onThemeUpdated(reason);
		loadCells(this.getStateJson());
	}

	/**
	 * Returns keepstateonreload, default true, or true when there is no config.
	 */
	public boolean getStateJson() {
        final boolean result;
        final JSONObject config = getConfig();
        if (config != null) {
            result = config.optBoolean("keepstateonreload", true);
        } else {
            result = true;
        }
	    return result;
    }

    /**
     * Provides grid fragments for MASTER screens, attaching the given action to each one.
     */
    public static class PaneFactory implements ScreenProvider {

	    @Override
	    public ScreenType getScreenType() {
	        return ScreenType.MASTER;
	    }

	    @Override
	    public Fragment createFragment(Action action) {
		    return createGridFragment(action);
	    }

	    public GridFragment createGridFragment(Action action) {
		    GridFragment fragment = new GridFragment();
		    return (GridFragment) attachAction(fragment, action);
	    }
	}

    @Override
	protected AbsListView getListView() {
		return this.gridView;
	}

	@Override
	protected boolean usesParallax() {
		return true;
	}

	/**
	 * The inset takes effect in the padding on the next loadConfig call.
	 */
	@Override
	protected void afterInsetChanged() {
		this.topPadding = getInset();
		applyInset(gridView);
	}
}
