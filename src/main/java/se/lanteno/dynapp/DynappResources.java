package se.lanteno.dynapp;

/**
 * Resource ids of the start screens, confirm dialogs and the layouts keyed by DynappUIBuilder, taken from the generated R.
 */
public final class DynappResources {

	/** View ids and tag keys. */
	public static final class IdRes {
		public static final int checkbox = R.id.checkbox;
		public static final int status = R.id.status;
	}

	/** Layouts. */
	public static final class LayoutIds {
		public static final int cell_two_column = R.layout.cell_two_column;
		public static final int cellbooking = R.layout.cellbooking;
		public static final int cellcenter = R.layout.cellcenter;
		public static final int cellcenter_invers = R.layout.cellcenter_invers;
		public static final int celldefault = R.layout.celldefault;
		public static final int celldefaultwithouticon = R.layout.celldefaultwithouticon;
		public static final int celldetailweatherforecast = R.layout.celldetailweatherforecast;
		public static final int cellindeximagetitlesubtitle = R.layout.cellindeximagetitlesubtitle;
		public static final int cellsingle_line = R.layout.cellsingle_line;
		public static final int cellthree_rows_with_image = R.layout.cellthree_rows_with_image;
		public static final int cellweather_wind = R.layout.cellweather_wind;
		public static final int cellweatherforecast = R.layout.cellweatherforecast;
		public static final int checkbox_text = R.layout.checkbox_text;
		public static final int gridcell_center = R.layout.gridcell_center;
		public static final int gridcellcard = R.layout.gridcellcard;
		public static final int gridcellimagetitle = R.layout.gridcellimagetitle;
		public static final int gridcelllondon = R.layout.gridcelllondon;
		public static final int page_business_card = R.layout.page_business_card;
		public static final int page_business_card_one_column = R.layout.page_business_card_one_column;
		public static final int page_card = R.layout.page_card;
		public static final int page_card_text = R.layout.page_card_text;
		public static final int page_image = R.layout.page_image;
		public static final int page_ticker_image = R.layout.page_ticker_image;
		public static final int picker_cell = R.layout.picker_cell;
		public static final int picker_cell_dropdown = R.layout.picker_cell_dropdown;
		public static final int popupdefault = R.layout.popupdefault;
		public static final int popupimage = R.layout.popupimage;
		public static final int popupimagetitle = R.layout.popupimagetitle;
		public static final int splash = R.layout.splash;
		public static final int sync_configuration = R.layout.sync_configuration;
		public static final int tooltip_default = R.layout.tooltip_default;
		public static final int viewcellbutton = R.layout.viewcellbutton;
		public static final int viewcelldummy = R.layout.viewcelldummy;
		public static final int viewcellimage = R.layout.viewcellimage;
		public static final int viewcellstub = R.layout.viewcellstub;
		public static final int weatherpage = R.layout.weatherpage;
	}

	/** Strings; most hold message keys for LocalizationManager. */
	public static final class StringIds {
		public static final int button_cancel = R.string.button_cancel;
		public static final int button_ok = R.string.button_ok;
		public static final int confirm_dont_show_again = R.string.confirm_dont_show_again;
		public static final int confirm_title = R.string.confirm_title;
		public static final int sync_download_message = R.string.sync_download_message;
	}

	private DynappResources() {
	}
}
