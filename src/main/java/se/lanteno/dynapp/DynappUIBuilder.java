/*
 * Resolves action names from app configuration into UI pieces. Full-screen fragments come from
 * registered ScreenProviders, dialogs from FragmentFactory instances, and cell views either from
 * the dynamic cell host or from a named layout resource. The constructor fills the three
 * registries with defaults, and subclasses add or replace entries by calling the protected
 * register methods after super(), as MapsUIBuilder does. View creation tries a dynamic cell first
 * and falls back to a layout id, then binds content and, if a style is given, applies it. Dialog
 * lookups prefer an explicit dialog factory and otherwise wrap a registered screen in a dialog
 * wrapper.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.DynappResources.LayoutIds;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;
import se.lanteno.dynapp.cell.dynamic.DynamicException;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.menu.GridMenuFragment;
import se.lanteno.dynapp.menu.ListMenuFragment;
import se.lanteno.dynapp.view.AudioFragment;
import se.lanteno.dynapp.view.CalendarFragment;
import se.lanteno.dynapp.view.CountFragment;
import se.lanteno.dynapp.view.DetailFragment;
import se.lanteno.dynapp.view.DialogWrapperFragment;
import se.lanteno.dynapp.view.EmptyFragment;
import se.lanteno.dynapp.view.GridFragment;
import se.lanteno.dynapp.view.GridPagerFragment;
import se.lanteno.dynapp.view.ImageFragment;
import se.lanteno.dynapp.view.InfoDialogFragment;
import se.lanteno.dynapp.view.InfoFragment;
import se.lanteno.dynapp.view.LicensesFragment;
import se.lanteno.dynapp.view.ListFragment;
import se.lanteno.dynapp.view.PagerFragment;
import se.lanteno.dynapp.view.PopupFragment;
import se.lanteno.dynapp.view.PushToTalkFragment;
import se.lanteno.dynapp.view.SegmentedFragment;
import se.lanteno.dynapp.view.SimpleWebFragment;
import se.lanteno.dynapp.view.SlideshowFragment;
import se.lanteno.dynapp.view.SplitFragment;
import se.lanteno.dynapp.view.StackFragment;
import se.lanteno.dynapp.view.StackedViewsFragment;
import se.lanteno.dynapp.view.TableFragment;
import se.lanteno.dynapp.view.TextFragment;
import se.lanteno.dynapp.view.TickerFragment;
import se.lanteno.dynapp.view.ToolbarFragment;
import se.lanteno.dynapp.view.VideoFragment;
import se.lanteno.dynapp.view.WeatherDetailFragment;
import se.lanteno.dynapp.view.WeatherSummaryFragment;
import se.lanteno.dynapp.view.WebDetailFragment;
import se.lanteno.dynapp.view.actions.ContactActionDialog;
import se.lanteno.dynapp.view.auth.BackendListFragment;
import se.lanteno.dynapp.view.auth.InputFormFragment;
import se.lanteno.dynapp.view.booking.BookingFragment;
import se.lanteno.dynapp.view.booking.FormDialog;
import se.lanteno.dynapp.view.layout.LayoutView;
import se.lanteno.dynapp.view.tab.BottomTabFragment;
import se.lanteno.dynapp.view.tab.MainTabsFragment;

public class DynappUIBuilder implements ActionHandler {

	private static final String TAG = DynappUIBuilder.class.getSimpleName();

	/**
	 * Keyed by action name. Each provider supplies both the screen type reported by getAction and
	 * the fragment built for an action.
	 */
	private final Map<String, ScreenProvider> viewCreators = new HashMap<String, ScreenProvider>();
	/**
	 * Maps layout names to layout resource ids. It is read only through getInt, where a missing
	 * name yields the caller's default.
	 */
	private final Map<String, Integer> layoutIds = new HashMap<String, Integer>();
	/**
	 * Dialog factories keyed by action name. getFragment consults these before falling back to a
	 * wrapped screen from viewCreators.
	 */
	private final Map<String, FragmentFactory> dialogCreators = new HashMap<String, FragmentFactory>();

	public DynappUIBuilder() {
		// register views
		viewCreators.put("view-menugrid", new GridMenuFragment.GridMenuFragmentFactory());
		viewCreators.put("view-menu", new ListMenuFragment.ListMenuFragmentFactory());

		viewCreators.put("view-image", new ImageFragment.ImageFragmentFactory());
		// The true flag selects the full-screen variant of the same image factory used for
		// "view-image".
		viewCreators.put("view-image-fullscreen", new ImageFragment.ImageFragmentFactory(true));
		viewCreators.put("view-slideshow", new SlideshowFragment.SlideshowFactory());
		viewCreators.put("view-info", new InfoFragment.InfoFragmentFactory());
		viewCreators.put("view-web", new WebDetailFragment.DetailFactory());
		viewCreators.put("view-web-legacy", new SimpleWebFragment.WebFactory());

		viewCreators.put("view-popup", new PopupFragment.Factory());

		viewCreators.put("view-stack", new StackFragment.StackFragmentFactory());
		// "view-tabs" here and "view-tabs-top" below map to separate instances of the same tabs
		// factory, so the two names behave alike.
		viewCreators.put("view-tabs", new MainTabsFragment.MainTabsFragmentFactory());
		viewCreators.put("view-table", new TableFragment.TableFragmentFactory());
		viewCreators.put("view-list", new ListFragment.Factory());
		viewCreators.put("view-calendar", new CalendarFragment.Factory());
		viewCreators.put("view-page", new PagerFragment.PagerFragmentFactory());
		viewCreators.put("view-ticker", new TickerFragment.Factory());
		viewCreators.put("view-text", new TextFragment.TextFragmentFactory());
		viewCreators.put("view-audio", new AudioFragment.AudioFragmentFactory());
		viewCreators.put("view-weathersummary", new WeatherSummaryFragment.Factory());
		viewCreators.put("view-weatherdetail", new WeatherDetailFragment.Factory());
		viewCreators.put("view-toolbar", new ToolbarFragment.Factory());
		viewCreators.put("view-form-input", new InputFormFragment.Factory());
		viewCreators.put("view-backend-list", new BackendListFragment.Factory());
		viewCreators.put("view-booking", new BookingFragment.BookingFragmentFactory());
		viewCreators.put("view-grid", new GridFragment.PaneFactory());

		viewCreators.put("view-linear-layout", new LayoutView.LayoutViewFactory());

		viewCreators.put("view-vertical-layout", new StackedViewsFragment.Factory());
		viewCreators.put("view-cell-wrapper", new DetailFragment.DetailFragmentFactory());
		viewCreators.put("view-grid-pager", new GridPagerFragment.GridFragmentFactory());
		viewCreators.put("view-count", new CountFragment.CountFragmentFactory());
		viewCreators.put("view-segments", new SegmentedFragment.SegmentFragmentFactory());

		viewCreators.put("view-video", new VideoFragment.Factory());
		viewCreators.put("view-ptt", new PushToTalkFragment.Factory());
		viewCreators.put("view-split", new SplitFragment.SplitFragmentFactory());
		viewCreators.put("view-empty", new EmptyFragment.Factory());
		viewCreators.put("view-licenses", new LicensesFragment.LicensesFragmentFactory());

		viewCreators.put("view-tabs-top", new MainTabsFragment.MainTabsFragmentFactory());
		viewCreators.put("view-tabs-bottom", new BottomTabFragment.TabFragmentFactory());

		// register the layouts
		layoutIds.put("popup-default", LayoutIds.popupdefault);
		// The random and ordered popup variants share the default popup layout; only the name
		// differs.
		layoutIds.put("popup-randomcontent", LayoutIds.popupdefault);
		layoutIds.put("popup-orderedcontent", LayoutIds.popupdefault);

		layoutIds.put("popup-image", LayoutIds.popupimage);
		layoutIds.put("popup-image_title", LayoutIds.popupimagetitle);


		layoutIds.put("page-tickerimage", LayoutIds.page_ticker_image);
		layoutIds.put("page-card", LayoutIds.page_card);
		layoutIds.put("page-card_text", LayoutIds.page_card_text);
		layoutIds.put("page-business-card", LayoutIds.page_business_card);
		layoutIds.put("page-business-card-one-column", LayoutIds.page_business_card_one_column);
		layoutIds.put("page-image", LayoutIds.page_image);
		layoutIds.put("page-weather", LayoutIds.weatherpage);


		layoutIds.put("cell-default", LayoutIds.celldefault);
		layoutIds.put("cell-default_without_icon", LayoutIds.celldefaultwithouticon);
		layoutIds.put("cell-index_image_title_subtitle", LayoutIds.cellindeximagetitlesubtitle);

		layoutIds.put("cell-weatherforecast", LayoutIds.cellweatherforecast);
		layoutIds.put("cell-detailedweatherforecast", LayoutIds.celldetailweatherforecast);
		layoutIds.put("cell-single_line", LayoutIds.cellsingle_line);
		layoutIds.put("cell-center", LayoutIds.cellcenter);
		layoutIds.put("cell-center_invers", LayoutIds.cellcenter_invers);
		layoutIds.put("cell-weather_wind", LayoutIds.cellweather_wind);
		layoutIds.put("cell-two-column", LayoutIds.cell_two_column);
		layoutIds.put("cell-three-rows_with_image", LayoutIds.cellthree_rows_with_image);
		layoutIds.put("cell-picker", LayoutIds.picker_cell);
		layoutIds.put("cell-picker-dropdown", LayoutIds.picker_cell_dropdown);
		layoutIds.put("cell-booking", LayoutIds.cellbooking);

		layoutIds.put("gridcell-image_title", LayoutIds.gridcellimagetitle);
		layoutIds.put("gridcell-card", LayoutIds.gridcellcard);
		layoutIds.put("gridcell-london", LayoutIds.gridcelllondon);
		layoutIds.put("gridcell-center", LayoutIds.gridcell_center);

		layoutIds.put("viewcell-dummy", LayoutIds.viewcelldummy);
		layoutIds.put("viewcell-button",LayoutIds.viewcellbutton);
		layoutIds.put("viewcell-stub",LayoutIds.viewcellstub);
		layoutIds.put("viewcell-image",LayoutIds.viewcellimage);

		layoutIds.put("cell-tooltip-default", LayoutIds.tooltip_default);

		// register dialogs
		registerDialogCreator("view-info-popup", new InfoDialogFragment.InfoDialogFactory());
		// These go through registerDialogCreator, so they get its null check and override logging.
		registerDialogCreator("view-contact-dialog", new ContactActionDialog.ContactActionDialogFactory());
		registerDialogCreator("view-booking-form", new FormDialog.FormDialogFactory());
		registerDialogCreator("view-wrapper-dialog", new DialogWrapperFragment.WrapperFragmentFactory());
	}

	/**
	 * To register special view creators.
	 *
	 * @param viewType the view identifier.
	 * @param creator  the creator that should be called to create an appropriate fragment.
	 */
	protected void registerViewCreator(String viewType, ScreenProvider creator) {
		// Null names or creators are logged and dropped rather than stored, so this path never
		// puts a null key or value in the map.
		if (viewType == null || creator == null) {
			Log.w(TAG, "Can not add view: " + viewType + " with creator: " + creator);
		} else {
			// okay, lets see if we overwrite
			if (this.viewCreators.containsKey(viewType)) {
				Log.d(TAG, "Overriding view: " + viewType);
			}
			// A later registration under an existing name replaces the earlier creator, and the
			// debug log above is the only trace of the override.
			this.viewCreators.put(viewType, creator);
		}
	}

	/**
	 * Same contract as registerViewCreator, but for the dialog registry that getFragment consults
	 * first.
	 */
	protected void registerDialogCreator(String viewType, FragmentFactory creator) {
		if (viewType == null || creator == null) {
			Log.w(TAG, "Can not add view: " + viewType + " with creator: " + creator);
		} else {
			// okay, lets see if we overwrite
			if (this.dialogCreators.containsKey(viewType)) {
				Log.d(TAG, "Overriding view: " + viewType);
			}
			this.dialogCreators.put(viewType, creator);
		}
	}

	@Override
	@Deprecated
	public View createView(Context context, ViewGroup parent, int actionType, ViewBinder binder, ContentNode contentNode) {
		// Treats the int as a layout resource id and inflates it directly, skipping the dynamic
		// cell host and the layoutIds registry. No style is applied because the config passed is
		// null.
		return this.inflateLayout(context, parent, actionType, binder, contentNode, null);
	}

	@Override
	public View createView(Context context, ViewGroup parent, String actionType, int defaultViewType, ViewBinder binder, ContentNode node, JSONObject style) {
		// Delegates with extra set to 0.
		return createViewWithExtra(context, parent, actionType, defaultViewType, binder, node, style, 0);
	}

	@Override
	public View createViewWithExtra(Context context, ViewGroup parent, String actionType, int defaultViewType, ViewBinder binder, ContentNode node, JSONObject style, int extra) {
		// view stays null unless a dynamic cell is produced, and a null view selects the layout
		// fallback below.
		View view = null;

		CellHost cellHost = DynamicCells.getCellHost(context);
		// Dynamic cells take precedence over registered layouts, so a cell with the same name as a
		// layout key hides that layout.
		if (cellHost.hasCell(actionType)) {
			try {
				view = cellHost.createCell(context, actionType, parent, extra);
			} catch (CellException e) {
				// A CellException is logged and a DynamicException is ignored. In both cases view
				// stays null and the layout fallback runs.
				Log.e(TAG, "Could not create cell", e);
			} catch (DynamicException e) {
				// no such cell, fine.
			}
		}

		if (view == null) {
			// For example, "cell-center" gives LayoutIds.cellcenter, while a name with no entry in
			// layoutIds yields defaultViewType unchanged.
			int layoutId = getInt(actionType, defaultViewType);
			// attachToRoot is false, so the parent only supplies layout parameters and the caller
			// stays responsible for adding the view.
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);
		}

		// and bind
		if (binder != null) {
			// Bindings are applied before the style, so the configuration sees a view already
			// filled with the node's content.
			binder.applyBindings(context, view, node);
		}
		// and apply config
		if (style != null && view instanceof ConfigurationReceiver) {
			((ConfigurationReceiver) view).setConfiguration(style);
		}

		return view;
	}

	@Override
	public boolean canHandle(Context context, String actionType) {
		// -1 is the "not registered" sentinel for getInt, so true means a dynamic cell or a layout
		// name exists. Screen and dialog registries are not consulted here.
		return DynamicCells.getCellHost(context).hasCell(actionType) || this.getInt(actionType, -1) != -1;
	}


	@Deprecated
	public View inflateLayout(Context context, ViewGroup parent, int viewType, ViewBinder binder, ContentNode contentNode, JSONObject config) {
		// create the layout
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewType, parent, false);
		// and bind
		if (binder != null) {
			// Same bind-then-configure order as createViewWithExtra.
			binder.applyBindings(context, view, contentNode);
		}
		// and apply config
		if (config != null && view instanceof ConfigurationReceiver) {
			((ConfigurationReceiver) view).setConfiguration(config);
		}
		return view;
	}

	@Override
	public ScreenType getAction(String actionType) {
		ScreenProvider provider = this.viewCreators.get(actionType);

		// Names registered only as dialogs, or not registered at all, report ScreenType.UNKNOWN.
		return provider != null ? provider.getScreenType() : ScreenType.UNKNOWN;
	}

	@Override
	public Set<String> getActionKeys() {
		// A new set is built on each call, so callers can modify it without touching the
		// registries. A name present in both maps appears once, and layout names are not included.
		Set<String> result = new HashSet<String>();
		result.addAll(viewCreators.keySet());
		result.addAll(dialogCreators.keySet());
		return result;
	}

	@Override
	public boolean handleAction(Context context, String actionType) {
		// Unlike canHandle, this checks only screen and dialog registrations, not cells or
		// layouts.
		return this.viewCreators.containsKey(actionType) || this.dialogCreators.containsKey(actionType);
	}

	@Override
	public Fragment createDialogFragment(String id, Serializable item, Serializable parent, ScreenType dialogType) {
		return buildFragment(id, item, parent, dialogType);
	}

	protected Fragment buildFragment(String id, Serializable item, Serializable parent, ScreenType dialogType) {
		ScreenProvider creator = viewCreators.get(id);
		// item must be null or a String because of the cast in setParameter. parent is passed on
		// as its toString text.
		Action action = new Action.Builder()
				.setAction(id)
				.setParameter((String) item)
				.setConfiguration((parent != null) ? parent.toString() : null)
				.setAffinity(dialogType)
				.build((Context) null);
		// Returns null when no screen is registered for id; dialog factories are not consulted
		// here.
		return creator != null ? creator.createFragment(action) : null;
	}

	@Override
	public int getInt(String name, int defaultValue) {
		Integer id = this.layoutIds.get(name);
		// Unboxing happens only when a mapping exists, so a missing name returns defaultValue.
		return id != null ? id : defaultValue;
	}

	@Override
	public DialogFragment getFragment(Action actionType) {
		// When a name is registered in both maps, the explicit dialog factory wins.
		FragmentFactory dialogCreator = dialogCreators.get(actionType.getActionName());
		if (dialogCreator != null) {
			return dialogCreator.createFragment(actionType);
		}
		if (viewCreators.containsKey(actionType.getActionName())) {
			// A screen without its own dialog factory is shown inside a DialogWrapperFragment
			// built for the same action.
			return new DialogWrapperFragment.WrapperFragmentFactory().newInstance(actionType);
		}
		// null means neither registry knows the action name.
		return null;
	}

	@Override
	public boolean isSupported(Action action) {
		// Returns true for any action whose affinity is DIALOG, even when nothing is registered
		// under its name. In that case getFragment returns null.
		return dialogCreators.containsKey(action.getActionName()) || action.getAffinity() == ScreenType.DIALOG;
	}

	@Override
	public Fragment getDialogFragment(Action actionType) {

		// Despite its name, this looks only in the screen registry and returns the plain screen
		// fragment, not a dialog wrapper.
		ScreenProvider creator = viewCreators.get(actionType.getActionName());
		if (creator == null) {
			Log.w(TAG, "No view for action: " + actionType);
			return null;
		} else {
			return creator.createFragment(actionType);
		}
	}

}
