/*
 * Gathers the app's Android resource ids into nested holder classes, one class per kind of
 * resource, and each field copies its value from the field of the same name in the generated R
 * class of this package. Callers read a value as AppResources.Kind.name instead of going to R.
 * Some ids appear under more than one holder: AttrIds and Attrs, StyleIds and StyleRes, the three
 * layout holders for celldefault, and the two string holders for file_provider_suffix. Because
 * each of these entries reads the same R field, they hold equal values and can be used in place of
 * each other.
 */
package se.lanteno.dynapp;

/**
 * The app's resource ids by kind, each taken from the generated R.
 */
public final class AppResources {

	/** Animations. */
	public static final class Anim {
		/**
		 * An animation resource id, loaded with AnimationUtils.loadAnimation or passed where a
		 * transition resource is expected; the int is an id, not an animation object.
		 */
		public static final int slide_out_left = R.anim.slide_out_left;
	}

	/** Arrays. */
	public static final class Arrays {
		/**
		 * These are array resource ids. How the items are read, with getStringArray, getIntArray
		 * or obtainTypedArray, depends on the item type in the resource file, and the id alone
		 * does not show which applies.
		 */
		public static final int defaultColors = R.array.defaultColors;
		public static final int defaultFonts = R.array.defaultFonts;
		public static final int defaultImages = R.array.defaultImages;
	}

	/** Theme attributes. */
	public static final class AttrIds {
		/**
		 * This is a theme attribute id, not a dimension. Its value has to be resolved through the
		 * current theme, for example with Theme.resolveAttribute, before it can be used as a size.
		 */
		public static final int actionBarSize = R.attr.actionBarSize;
	}

	/** Theme attributes. */
	public static final class Attrs {
		/**
		 * Reads the same R.attr field as AttrIds.actionBarSize, so the two constants are equal.
		 */
		public static final int actionBarSize = R.attr.actionBarSize;
	}

	/** Booleans. */
	public static final class Bools {
		/**
		 * A boolean resource read with Resources.getBoolean; the value is resolved for the current
		 * device configuration, so it can differ between resource qualifiers.
		 */
		public static final int supportTabletUI = R.bool.supportTabletUI;
	}

	/** Colours. */
	public static final class Colors {
		/**
		 * This is a colour resource id, not an ARGB value. Resolve it with Resources.getColor or
		 * ContextCompat.getColor first, because using the id itself as a colour paints an
		 * unrelated colour.
		 */
		public static final int switch_thumb_unchecked = R.color.switch_thumb_unchecked;
	}

	/** Dimensions. */
	public static final class DimenIds {
		/**
		 * A dimension resource id; getDimensionPixelSize turns it into whole pixels for the screen
		 * density, while getDimension returns the unrounded float.
		 */
		public static final int menu_item_height = R.dimen.menu_item_height;
	}

	/** Drawables. */
	public static final class drawable {
		/**
		 * Checked and unchecked radio drawables come in bottom, default, left, middle, right and
		 * top variants. Unchecked also has a middle_vertical entry that has no checked counterpart
		 * in this holder.
		 */
		public static final int radio_checked_bottom = R.drawable.radio_checked_bottom;
		public static final int radio_checked_default = R.drawable.radio_checked_default;
		public static final int radio_checked_left = R.drawable.radio_checked_left;
		public static final int radio_checked_middle = R.drawable.radio_checked_middle;
		public static final int radio_checked_right = R.drawable.radio_checked_right;
		public static final int radio_checked_top = R.drawable.radio_checked_top;
		public static final int radio_unchecked_bottom = R.drawable.radio_unchecked_bottom;
		public static final int radio_unchecked_default = R.drawable.radio_unchecked_default;
		public static final int radio_unchecked_left = R.drawable.radio_unchecked_left;
		public static final int radio_unchecked_middle = R.drawable.radio_unchecked_middle;
		/**
		 * The only vertical variant here; code that picks a checked drawable by the same position
		 * name finds no matching checked field.
		 */
		public static final int radio_unchecked_middle_vertical = R.drawable.radio_unchecked_middle_vertical;
		public static final int radio_unchecked_right = R.drawable.radio_unchecked_right;
		public static final int radio_unchecked_top = R.drawable.radio_unchecked_top;
	}

	/** Drawables. */
	public static final class DrawableRes {
		/**
		 * A second drawable holder, separate from the lowercase drawable class above; the two
		 * share no field names, so a drawable is found in only one of them.
		 */
		public static final int event_marker = R.drawable.event_marker;
		public static final int ic_context_menu = R.drawable.ic_context_menu;
		public static final int ic_expand_less = R.drawable.ic_expand_less;
		public static final int ic_expand_more = R.drawable.ic_expand_more;
		public static final int ic_lock_black = R.drawable.ic_lock_black;
		public static final int ic_lock_open_black = R.drawable.ic_lock_open_black;
		public static final int ic_media_play = R.drawable.ic_media_play;
		public static final int ic_media_record = R.drawable.ic_media_record;
		public static final int ic_media_stop = R.drawable.ic_media_stop;
		public static final int ic_more_horizontal = R.drawable.ic_more_horizontal;
		/**
		 * R.drawable.icon and R.id.icon (IdRes.icon) belong to different resource types and are
		 * different ids with the same field name, so one must not be passed where the other is
		 * expected.
		 */
		public static final int icon = R.drawable.icon;
	}

	/** Ids used as tag keys. */
	public static final class id {
		/**
		 * View.setTag(int, Object) accepts only keys that are resource ids declared in the app,
		 * and an R.id value such as this one meets that rule.
		 */
		public static final int inputtype = R.id.inputtype;
	}

	/** View ids and tag keys. */
	public static final class IdRes {
		/**
		 * View ids for findViewById, which returns null when the inflated layout has no view with
		 * that id, so a lookup has to match the layout the view came from.
		 */
		public static final int accessoryview = R.id.accessoryview;
		public static final int actionView = R.id.actionView;
		public static final int action_search = R.id.action_search;
		public static final int add = R.id.add;
		public static final int address = R.id.address;
		public static final int app_bar = R.id.app_bar;
		public static final int audio_loading_progress = R.id.audio_loading_progress;
		public static final int audiolist = R.id.audiolist;
		public static final int backButton = R.id.backButton;
		public static final int background = R.id.background;
		public static final int backgroundImage = R.id.backgroundImage;
		public static final int badge = R.id.badge;
		public static final int badgeImage = R.id.badgeImage;
		public static final int badgeText = R.id.badgeText;
		public static final int booking = R.id.booking;
		public static final int booking_item_container = R.id.booking_item_container;
		public static final int booking_pager = R.id.booking_pager;
		public static final int bottomContainer = R.id.bottomContainer;
		public static final int bottom_navigation = R.id.bottom_navigation;
		public static final int bottom_navigation_target = R.id.bottom_navigation_target;
		public static final int calendarContainer = R.id.calendarContainer;
		public static final int calendarEmpty = R.id.calendarEmpty;
		public static final int calendarExtraRow = R.id.calendarExtraRow;
		public static final int calendarExtraRowDivider = R.id.calendarExtraRowDivider;
		public static final int calendarHeaderContainer = R.id.calendarHeaderContainer;
		public static final int calendarList = R.id.calendarList;
		public static final int caption = R.id.caption;
		public static final int checkbox = R.id.checkbox;
		public static final int chooser = R.id.chooser;
		public static final int clear = R.id.clear;
		public static final int condition = R.id.condition;
		public static final int container = R.id.container;
		public static final int content = R.id.content;
		public static final int contentProgressBar = R.id.contentProgressBar;
		public static final int copyright = R.id.copyright;
		public static final int count = R.id.count;
		public static final int countWrapper = R.id.countWrapper;
		public static final int credits = R.id.credits;
		public static final int currentConditions = R.id.currentConditions;
		public static final int currentday = R.id.currentday;
		public static final int date = R.id.date;
		public static final int date_text = R.id.date_text;
		public static final int datetimecontainer = R.id.datetimecontainer;
		/**
		 * The day ids run from day01 to day42 with two-digit suffixes, and the divider ids below
		 * run over the same range, so each day id has a divider id with the same number.
		 */
		public static final int day01 = R.id.day01;
		public static final int day02 = R.id.day02;
		public static final int day03 = R.id.day03;
		public static final int day04 = R.id.day04;
		public static final int day05 = R.id.day05;
		public static final int day06 = R.id.day06;
		public static final int day07 = R.id.day07;
		public static final int day08 = R.id.day08;
		public static final int day09 = R.id.day09;
		public static final int day10 = R.id.day10;
		public static final int day11 = R.id.day11;
		public static final int day12 = R.id.day12;
		public static final int day13 = R.id.day13;
		public static final int day14 = R.id.day14;
		public static final int day15 = R.id.day15;
		public static final int day16 = R.id.day16;
		public static final int day17 = R.id.day17;
		public static final int day18 = R.id.day18;
		public static final int day19 = R.id.day19;
		public static final int day20 = R.id.day20;
		public static final int day21 = R.id.day21;
		public static final int day22 = R.id.day22;
		public static final int day23 = R.id.day23;
		public static final int day24 = R.id.day24;
		public static final int day25 = R.id.day25;
		public static final int day26 = R.id.day26;
		public static final int day27 = R.id.day27;
		public static final int day28 = R.id.day28;
		public static final int day29 = R.id.day29;
		public static final int day30 = R.id.day30;
		public static final int day31 = R.id.day31;
		public static final int day32 = R.id.day32;
		public static final int day33 = R.id.day33;
		public static final int day34 = R.id.day34;
		public static final int day35 = R.id.day35;
		public static final int day36 = R.id.day36;
		public static final int day37 = R.id.day37;
		public static final int day38 = R.id.day38;
		public static final int day39 = R.id.day39;
		public static final int day40 = R.id.day40;
		public static final int day41 = R.id.day41;
		public static final int day42 = R.id.day42;
		public static final int delete = R.id.delete;
		public static final int description = R.id.description;
		public static final int detail1 = R.id.detail1;
		public static final int detail2 = R.id.detail2;
		public static final int detail3 = R.id.detail3;
		public static final int disclosureIndicator = R.id.disclosureIndicator;
		/**
		 * Forty-two divider ids, numbered 01 to 42 to match the day ids above.
		 */
		public static final int divider01 = R.id.divider01;
		public static final int divider02 = R.id.divider02;
		public static final int divider03 = R.id.divider03;
		public static final int divider04 = R.id.divider04;
		public static final int divider05 = R.id.divider05;
		public static final int divider06 = R.id.divider06;
		public static final int divider07 = R.id.divider07;
		public static final int divider08 = R.id.divider08;
		public static final int divider09 = R.id.divider09;
		public static final int divider10 = R.id.divider10;
		public static final int divider11 = R.id.divider11;
		public static final int divider12 = R.id.divider12;
		public static final int divider13 = R.id.divider13;
		public static final int divider14 = R.id.divider14;
		public static final int divider15 = R.id.divider15;
		public static final int divider16 = R.id.divider16;
		public static final int divider17 = R.id.divider17;
		public static final int divider18 = R.id.divider18;
		public static final int divider19 = R.id.divider19;
		public static final int divider20 = R.id.divider20;
		public static final int divider21 = R.id.divider21;
		public static final int divider22 = R.id.divider22;
		public static final int divider23 = R.id.divider23;
		public static final int divider24 = R.id.divider24;
		public static final int divider25 = R.id.divider25;
		public static final int divider26 = R.id.divider26;
		public static final int divider27 = R.id.divider27;
		public static final int divider28 = R.id.divider28;
		public static final int divider29 = R.id.divider29;
		public static final int divider30 = R.id.divider30;
		public static final int divider31 = R.id.divider31;
		public static final int divider32 = R.id.divider32;
		public static final int divider33 = R.id.divider33;
		public static final int divider34 = R.id.divider34;
		public static final int divider35 = R.id.divider35;
		public static final int divider36 = R.id.divider36;
		public static final int divider37 = R.id.divider37;
		public static final int divider38 = R.id.divider38;
		public static final int divider39 = R.id.divider39;
		public static final int divider40 = R.id.divider40;
		public static final int divider41 = R.id.divider41;
		public static final int divider42 = R.id.divider42;
		public static final int domain = R.id.domain;
		public static final int domainLockStatus = R.id.domainLockStatus;
		public static final int domain_label = R.id.domain_label;
		public static final int dynamic_view_attributes = R.id.dynamic_view_attributes;
		public static final int editText = R.id.editText;
		public static final int email = R.id.email;
		public static final int empty = R.id.empty;
		public static final int emptymessage = R.id.emptymessage;
		public static final int error = R.id.error;
		public static final int error_message = R.id.error_message;
		public static final int expand_image = R.id.expand_image;
		public static final int fieldImage = R.id.fieldImage;
		public static final int flip = R.id.flip;
		public static final int flipback = R.id.flipback;
		public static final int footer = R.id.footer;
		public static final int footerContainer = R.id.footerContainer;
		public static final int forecasts = R.id.forecasts;
		public static final int forwardButton = R.id.forwardButton;
		public static final int front = R.id.front;
		public static final int frontsubtitle = R.id.frontsubtitle;
		public static final int fronttitle = R.id.fronttitle;
		public static final int grid = R.id.grid;
		public static final int header = R.id.header;
		public static final int headerContainer = R.id.headerContainer;
		public static final int high = R.id.high;
		public static final int icon = R.id.icon;
		public static final int iconprecipitation = R.id.iconprecipitation;
		public static final int iconwind = R.id.iconwind;
		public static final int image = R.id.image;
		public static final int imageSwitcher = R.id.imageSwitcher;
		public static final int imagelist = R.id.imagelist;
		public static final int index = R.id.index;
		public static final int info = R.id.info;
		public static final int information = R.id.information;
		public static final int itemlist = R.id.itemlist;
		public static final int itemthumb = R.id.itemthumb;
		public static final int label = R.id.label;
		public static final int lastUpdated = R.id.lastUpdated;
		public static final int layout_attribute_carousel_pageindicator = R.id.layout_attribute_carousel_pageindicator;
		public static final int layout_attribute_item_limit = R.id.layout_attribute_item_limit;
		public static final int layout_attribute_square = R.id.layout_attribute_square;
		public static final int line1 = R.id.line1;
		public static final int line2 = R.id.line2;
		public static final int list_container = R.id.list_container;
		public static final int load_progress = R.id.load_progress;
		public static final int location = R.id.location;
		public static final int low = R.id.low;
		public static final int mainview = R.id.mainview;
		public static final int menu = R.id.menu;
		public static final int menu_divider = R.id.menu_divider;
		public static final int menu_item_share = R.id.menu_item_share;
		public static final int mobile = R.id.mobile;
		public static final int name = R.id.name;
		public static final int nextday = R.id.nextday;
		public static final int onclickproxy = R.id.onclickproxy;
		public static final int pageIndicator = R.id.pageIndicator;
		public static final int pageLabel = R.id.pageLabel;
		public static final int parallaxLayout = R.id.parallaxLayout;
		public static final int parallaxTabView = R.id.parallaxTabView;
		public static final int password = R.id.password;
		public static final int password_label = R.id.password_label;
		public static final int phone = R.id.phone;
		/**
		 * playStop and play_stop (the next field) are two separate R ids that differ only in
		 * spelling; a view declared with one of them is not found by the other.
		 */
		public static final int playStop = R.id.playStop;
		public static final int play_stop = R.id.play_stop;
		public static final int precipitation = R.id.precipitation;
		public static final int precipitationamount = R.id.precipitationamount;
		public static final int previousday = R.id.previousday;
		public static final int progress = R.id.progress;
		public static final int progressbar = R.id.progressbar;
		public static final int providerIcon = R.id.providerIcon;
		public static final int ptr_layout = R.id.ptr_layout;
		public static final int radioGroup = R.id.radioGroup;
		public static final int rear = R.id.rear;
		public static final int reartext = R.id.reartext;
		public static final int reartextContainer = R.id.reartextContainer;
		public static final int reartitle = R.id.reartitle;
		/**
		 * record_stop is a separate id from play_stop and playStop, so each control is looked up
		 * by its own field.
		 */
		public static final int record_stop = R.id.record_stop;
		public static final int rightsubtitle = R.id.rightsubtitle;
		public static final int righttitle = R.id.righttitle;
		public static final int scrollContainer = R.id.scrollContainer;
		public static final int scrollView = R.id.scrollView;
		public static final int search_button = R.id.search_button;
		public static final int search_close_btn = R.id.search_close_btn;
		public static final int search_src_text = R.id.search_src_text;
		public static final int seekBar = R.id.seekBar;
		public static final int segmentedController = R.id.segmentedController;
		public static final int signature = R.id.signature;
		public static final int sourceCaption = R.id.sourceCaption;
		public static final int spinner = R.id.spinner;
		public static final int splitview = R.id.splitview;
		public static final int stackContainer = R.id.stackContainer;
		public static final int status_bar_overlay = R.id.status_bar_overlay;
		public static final int streetAddress = R.id.streetAddress;
		public static final int subtitle = R.id.subtitle;
		public static final int sunrisetime = R.id.sunrisetime;
		public static final int sunsettime = R.id.sunsettime;
		public static final int tableHeaderContainer = R.id.tableHeaderContainer;
		public static final int temp = R.id.temp;
		public static final int temperature = R.id.temperature;
		public static final int text = R.id.text;
		public static final int textSize = R.id.textSize;
		public static final int tickerContainer = R.id.tickerContainer;
		public static final int time = R.id.time;
		public static final int time_text = R.id.time_text;
		public static final int title = R.id.title;
		public static final int toggleCalendar = R.id.toggleCalendar;
		public static final int toolbar = R.id.toolbar;
		public static final int tooltip = R.id.tooltip;
		public static final int tooltipIcon = R.id.tooltipIcon;
		public static final int tooltipMessage = R.id.tooltipMessage;
		public static final int topLabel = R.id.topLabel;
		public static final int toptab = R.id.toptab;
		public static final int username = R.id.username;
		public static final int username_label = R.id.username_label;
		public static final int value = R.id.value;
		public static final int vendorLogo = R.id.vendorLogo;
		public static final int video = R.id.video;
		public static final int videoContainer = R.id.videoContainer;
		public static final int videolist = R.id.videolist;
		public static final int viewPager = R.id.viewPager;
		public static final int weatherplace = R.id.weatherplace;
		public static final int weathertemperature = R.id.weathertemperature;
		public static final int weathertype = R.id.weathertype;
		public static final int web = R.id.web;
		public static final int webView = R.id.webView;
		public static final int web_navigation_forward = R.id.web_navigation_forward;
		public static final int web_navigation_home = R.id.web_navigation_home;
		public static final int web_navigation_more = R.id.web_navigation_more;
		public static final int web_navigation_refresh = R.id.web_navigation_refresh;
		public static final int web_view_container = R.id.web_view_container;
		public static final int weekdayContainer = R.id.weekdayContainer;
		/**
		 * The weekday ids are listed alphabetically (Fri before Mon), so their order in this class
		 * says nothing about their order in a week or in a layout.
		 */
		public static final int weekdaysFri = R.id.weekdaysFri;
		public static final int weekdaysMon = R.id.weekdaysMon;
		public static final int weekdaysSat = R.id.weekdaysSat;
		public static final int weekdaysSun = R.id.weekdaysSun;
		public static final int weekdaysThu = R.id.weekdaysThu;
		public static final int weekdaysTue = R.id.weekdaysTue;
		public static final int weekdaysWed = R.id.weekdaysWed;
		public static final int wind = R.id.wind;
		public static final int windDescription = R.id.windDescription;
		public static final int windUnit = R.id.windUnit;
		public static final int windValue = R.id.windValue;
		public static final int winddirectiontext = R.id.winddirectiontext;
		public static final int windstrength = R.id.windstrength;
		public static final int windstrengthunit = R.id.windstrengthunit;
		public static final int wrapperContainer = R.id.wrapperContainer;
	}

	/** Layouts. */
	public static final class layout {
		/**
		 * Reads the same R.layout.celldefault as LayoutIds.celldefault and LayoutRes.celldefault,
		 * so all three are equal.
		 */
		public static final int celldefault = R.layout.celldefault;
		/**
		 * Equal to LayoutIds.picker_cell, which reads the same R field.
		 */
		public static final int picker_cell = R.layout.picker_cell;
	}

	/** Layouts. */
	public static final class LayoutIds {
		/**
		 * Layout resource ids for LayoutInflater.inflate or setContentView. The field name must
		 * match the R field, because R takes its names from the layout file names.
		 */
		public static final int audio = R.layout.audio;
		public static final int backend_auth = R.layout.backend_auth;
		public static final int backend_list = R.layout.backend_list;
		public static final int base = R.layout.base;
		public static final int base_parallax = R.layout.base_parallax;
		public static final int bindingcell = R.layout.bindingcell;
		public static final int booking = R.layout.booking;
		public static final int bottom_navigation = R.layout.bottom_navigation;
		public static final int boundarymarker = R.layout.boundarymarker;
		public static final int boundarymarkers = R.layout.boundarymarkers;
		public static final int button_field = R.layout.button_field;
		public static final int calendar_layout = R.layout.calendar_layout;
		public static final int calendar_view = R.layout.calendar_view;
		public static final int cell_image = R.layout.cell_image;
		public static final int cell_touch_image = R.layout.cell_touch_image;
		public static final int cell_two_column_layout = R.layout.cell_two_column_layout;
		public static final int cellbooking_bottom = R.layout.cellbooking_bottom;
		public static final int cellbooking_empty = R.layout.cellbooking_empty;
		public static final int cellbooking_middle = R.layout.cellbooking_middle;
		public static final int cellbooking_top = R.layout.cellbooking_top;
		public static final int cellcenter_invers_layout = R.layout.cellcenter_invers_layout;
		public static final int cellcenter_layout = R.layout.cellcenter_layout;
		/**
		 * celldefault and celldefault_layout on the next line are different layout resources with
		 * different ids, not aliases of one another.
		 */
		public static final int celldefault = R.layout.celldefault;
		public static final int celldefault_layout = R.layout.celldefault_layout;
		public static final int celldefaultwithouticon_layout = R.layout.celldefaultwithouticon_layout;
		public static final int celldetailweatherforecast_layout = R.layout.celldetailweatherforecast_layout;
		public static final int cellindeximagetitlesubtitle_layout = R.layout.cellindeximagetitlesubtitle_layout;
		public static final int cellsingle_line_layout = R.layout.cellsingle_line_layout;
		public static final int cellthree_rows_with_image_layout = R.layout.cellthree_rows_with_image_layout;
		public static final int cellweather_wind_layout = R.layout.cellweather_wind_layout;
		public static final int cellweatherforecast = R.layout.cellweatherforecast;
		public static final int cellweatherforecast_layout = R.layout.cellweatherforecast_layout;
		public static final int checkbox_layout = R.layout.checkbox_layout;
		public static final int count = R.layout.count;
		public static final int currentconditions = R.layout.currentconditions;
		public static final int dropdown_arrow_wrapper = R.layout.dropdown_arrow_wrapper;
		public static final int empty_card = R.layout.empty_card;
		public static final int grid = R.layout.grid;
		public static final int grid_badge_wrapper = R.layout.grid_badge_wrapper;
		public static final int grid_page = R.layout.grid_page;
		public static final int gridcellcard_layout = R.layout.gridcellcard_layout;
		public static final int gridcellimagetitle = R.layout.gridcellimagetitle;
		public static final int gridcellimagetitle_layout = R.layout.gridcellimagetitle_layout;
		public static final int gridcelllondon_layout = R.layout.gridcelllondon_layout;
		public static final int gridmenu = R.layout.gridmenu;
		public static final int horizontal_items_item_layout = R.layout.horizontal_items_item_layout;
		public static final int horizontal_items_list_layout = R.layout.horizontal_items_list_layout;
		public static final int horizontal_text_item = R.layout.horizontal_text_item;
		public static final int image = R.layout.image;
		public static final int image_field = R.layout.image_field;
		public static final int image_field_layout = R.layout.image_field_layout;
		public static final int image_viewcell_layout = R.layout.image_viewcell_layout;
		public static final int info = R.layout.info;
		public static final int infodialog = R.layout.infodialog;
		public static final int input_audio = R.layout.input_audio;
		public static final int input_audio_layout = R.layout.input_audio_layout;
		public static final int input_checkbox = R.layout.input_checkbox;
		public static final int input_dialog = R.layout.input_dialog;
		public static final int input_drop_down = R.layout.input_drop_down;
		public static final int input_form = R.layout.input_form;
		public static final int input_image = R.layout.input_image;
		public static final int input_image_layout = R.layout.input_image_layout;
		public static final int input_radio_button = R.layout.input_radio_button;
		public static final int input_signature = R.layout.input_signature;
		public static final int input_signature_layout = R.layout.input_signature_layout;
		public static final int input_slider = R.layout.input_slider;
		public static final int input_slider_layout = R.layout.input_slider_layout;
		public static final int input_text_area = R.layout.input_text_area;
		public static final int input_text_area_layout = R.layout.input_text_area_layout;
		public static final int input_text_field = R.layout.input_text_field;
		public static final int input_text_layout = R.layout.input_text_layout;
		public static final int input_time = R.layout.input_time;
		public static final int input_time_layout = R.layout.input_time_layout;
		public static final int input_video = R.layout.input_video;
		public static final int input_video_layout = R.layout.input_video_layout;
		public static final int item_field = R.layout.item_field;
		public static final int item_layout = R.layout.item_layout;
		public static final int list = R.layout.list;
		public static final int list_expandable_row_wrapper = R.layout.list_expandable_row_wrapper;
		public static final int listmenu = R.layout.listmenu;
		public static final int menucell = R.layout.menucell;
		public static final int menurow = R.layout.menurow;
		public static final int page = R.layout.page;
		public static final int page_business_card_layout = R.layout.page_business_card_layout;
		public static final int page_business_card_one_col_layout = R.layout.page_business_card_one_col_layout;
		public static final int page_card = R.layout.page_card;
		public static final int page_card_layout = R.layout.page_card_layout;
		public static final int page_card_text_layout = R.layout.page_card_text_layout;
		public static final int page_image_layout = R.layout.page_image_layout;
		public static final int page_ticker_image = R.layout.page_ticker_image;
		/**
		 * Same value as layout.picker_cell; picker_cell_layout, two lines below, is a separate
		 * resource.
		 */
		public static final int picker_cell = R.layout.picker_cell;
		public static final int picker_cell_layout = R.layout.picker_cell_layout;
		public static final int popup_cell = R.layout.popup_cell;
		public static final int popup_cell_image = R.layout.popup_cell_image;
		public static final int popup_cell_image_title = R.layout.popup_cell_image_title;
		public static final int pushtotalk = R.layout.pushtotalk;
		public static final int radio_button_layout = R.layout.radio_button_layout;
		public static final int sectionheader = R.layout.sectionheader;
		public static final int segments = R.layout.segments;
		public static final int simple_progress_dialog = R.layout.simple_progress_dialog;
		public static final int slideshow = R.layout.slideshow;
		public static final int space_field = R.layout.space_field;
		public static final int spinner = R.layout.spinner;
		public static final int split = R.layout.split;
		public static final int stack = R.layout.stack;
		public static final int table = R.layout.table;
		public static final int tabs = R.layout.tabs;
		public static final int text = R.layout.text;
		public static final int text_field = R.layout.text_field;
		public static final int text_field_layout = R.layout.text_field_layout;
		public static final int ticker = R.layout.ticker;
		public static final int toolbar = R.layout.toolbar;
		public static final int toolbar_image_item = R.layout.toolbar_image_item;
		public static final int toolbar_text_item = R.layout.toolbar_text_item;
		public static final int tooltip_default = R.layout.tooltip_default;
		public static final int tooltip_layout = R.layout.tooltip_layout;
		public static final int video_layout = R.layout.video_layout;
		/**
		 * The field keeps the spelling of its R field. Renaming only the field leaves its value
		 * unchanged, but changing the R name means renaming the resource file as well.
		 */
		public static final int weatherforcast = R.layout.weatherforcast;
		public static final int weatherpage_layout = R.layout.weatherpage_layout;
		public static final int weathersourcefooter = R.layout.weathersourcefooter;
		public static final int weathersummary = R.layout.weathersummary;
		public static final int web = R.layout.web;
		public static final int web_navigation_layout = R.layout.web_navigation_layout;
		public static final int wrapper_dialog_fragment = R.layout.wrapper_dialog_fragment;
	}

	/** Layouts. */
	public static final class LayoutRes {
		/**
		 * A third holder for R.layout.celldefault, equal to the entries in layout and LayoutIds.
		 */
		public static final int celldefault = R.layout.celldefault;
	}

	/** Menus. */
	public static final class MenuIds {
		/**
		 * Menu resource ids for MenuInflater.inflate, typically called from onCreateOptionsMenu.
		 * The id named add is R.menu.add and differs from IdRes.add, which is R.id.add.
		 */
		public static final int add = R.menu.add;
		public static final int calendar = R.menu.calendar;
		public static final int list_search = R.menu.list_search;
		public static final int share = R.menu.share;
		public static final int text = R.menu.text;
		public static final int web_navigation_menu = R.menu.web_navigation_menu;
	}

	/** Raw files. */
	public static final class RawRes {
		/**
		 * A raw resource id. Resources.openRawResource returns an InputStream over the file's
		 * bytes, which the caller has to close.
		 */
		public static final int java_script_bridge = R.raw.java_script_bridge;
	}

	/** Strings. */
	public static final class string {
		/**
		 * Same R field as StringIds.file_provider_suffix, so the two are equal.
		 */
		public static final int file_provider_suffix = R.string.file_provider_suffix;
	}

	/** Strings; most hold message keys for LocalizationManager. */
	public static final class StringIds {
		/**
		 * Resources.getString on one of these ids returns the text for the current configuration's
		 * locale.
		 */
		public static final int add_contact = R.string.add_contact;
		public static final int address = R.string.address;
		public static final int backend_auth_domain = R.string.backend_auth_domain;
		public static final int backend_auth_password = R.string.backend_auth_password;
		public static final int backend_auth_title = R.string.backend_auth_title;
		public static final int backend_auth_username = R.string.backend_auth_username;
		public static final int button_cancel = R.string.button_cancel;
		public static final int button_delete = R.string.button_delete;
		public static final int button_more = R.string.button_more;
		public static final int button_ok = R.string.button_ok;
		public static final int dynapp_audio = R.string.dynapp_audio;
		public static final int dynapp_interface_legacy_warning_message = R.string.dynapp_interface_legacy_warning_message;
		public static final int dynapp_interface_legacy_warning_title = R.string.dynapp_interface_legacy_warning_title;
		public static final int email = R.string.email;
		public static final int empty_message = R.string.empty_message;
		public static final int error_internet = R.string.error_internet;
		public static final int file_provider_suffix = R.string.file_provider_suffix;
		public static final int input_audio_dialog_message = R.string.input_audio_dialog_message;
		public static final int input_audio_dialog_title = R.string.input_audio_dialog_title;
		public static final int input_image_error_message = R.string.input_image_error_message;
		public static final int input_image_remove = R.string.input_image_remove;
		public static final int input_image_source_camera = R.string.input_image_source_camera;
		public static final int input_image_source_gallery = R.string.input_image_source_gallery;
		public static final int input_image_source_message = R.string.input_image_source_message;
		public static final int input_image_source_title = R.string.input_image_source_title;
		/**
		 * For format strings, getString(id, args) fills in any format specifiers the text holds,
		 * while getString(id) returns the specifiers unfilled.
		 */
		public static final int last_updated_format = R.string.last_updated_format;
		public static final int mobile = R.string.mobile;
		public static final int open_document_error_message = R.string.open_document_error_message;
		/**
		 * Like last_updated_format, the _format entries need their arguments supplied through
		 * getString(id, args) or String.format.
		 */
		public static final int open_document_title_format = R.string.open_document_title_format;
		public static final int open_document_warning_message_format = R.string.open_document_warning_message_format;
		public static final int open_document_warning_title = R.string.open_document_warning_title;
		public static final int permission_denied_message_camera = R.string.permission_denied_message_camera;
		public static final int permission_denied_message_location = R.string.permission_denied_message_location;
		public static final int permission_denied_message_record_audio = R.string.permission_denied_message_record_audio;
		public static final int permission_denied_title = R.string.permission_denied_title;
		public static final int phone = R.string.phone;
		public static final int settings_title = R.string.settings_title;
		public static final int share_with = R.string.share_with;
		public static final int web = R.string.web;
		public static final int web_resource_not_found = R.string.web_resource_not_found;
		public static final int youtube_install = R.string.youtube_install;
	}

	/** Styleable attribute arrays and their indexes. */
	public static final class Styleable {
		/**
		 * The field holds a reference to the same array object as R.styleable.PickerCell, not a
		 * copy. Pass it to obtainStyledAttributes and recycle the returned TypedArray after
		 * reading it.
		 */
		public static final int[] PickerCell = R.styleable.PickerCell;
		/**
		 * A position within the PickerCell array, valid only on a TypedArray obtained with that
		 * array; with any other styleable array it reads the wrong attribute.
		 */
		public static final int PickerCell_dynappBackground = R.styleable.PickerCell_dynappBackground;
	}

	/** Styles. */
	public static final class StyleIds {
		/**
		 * Reads the same R.style field as StyleRes.Dynapp_Light_Dialog, so either can be passed
		 * where a dialog theme id is expected.
		 */
		public static final int Dynapp_Light_Dialog = R.style.Dynapp_Light_Dialog;
	}

	/** Styles. */
	public static final class StyleRes {
		/**
		 * Equal to StyleIds.Dynapp_Light_Dialog.
		 */
		public static final int Dynapp_Light_Dialog = R.style.Dynapp_Light_Dialog;
	}

	/**
	 * The private constructor stops code outside the class from creating instances, so callers
	 * only ever use the nested holder classes.
	 */
	private AppResources() {
	}
}
