package se.lanteno.dynapp.resources;

import se.lanteno.dynapp.R;

/**
 * Resource ids of the map, place and barcode dialog screens and of push notifications, taken from the generated R.
 */
public final class LayoutResources {

	/** Drawables. */
	public static final class drawable {
		public static final int ic_message_notification = R.drawable.ic_message_notification;
	}

	/** View ids. */
	public static final class Ids {
		public static final int compass = R.id.compass;
		public static final int content = R.id.content;
		public static final int mapContainer = R.id.mapContainer;
		public static final int scanner = R.id.scanner;
	}

	/** Layouts. */
	public static final class Layouts {
		public static final int dialog_input_gmsbarcode = R.layout.dialog_input_gmsbarcode;
		public static final int map = R.layout.map;
		public static final int placedetail = R.layout.placedetail;
	}

	/** Strings. */
	public static final class string {
		public static final int google_api_key = R.string.google_api_key;
		public static final int google_app_id = R.string.google_app_id;
	}

	/** Styles. */
	public static final class Styles {
		public static final int ZoomedDialog = R.style.ZoomedDialog;
	}

	private LayoutResources() {
	}
}
