package se.lanteno.dynapp.barcode;

import se.lanteno.dynapp.R;

/**
 * Resource ids of the barcode input field, taken from the generated R.
 */
public final class LayoutResources {

	/** View ids. */
	public static final class Ids {
		public static final int camera_source_preview = R.id.camera_source_preview;
		public static final int label = R.id.label;
		public static final int value = R.id.value;
	}

	/** Layouts. */
	public static final class Layouts {
		public static final int form_input_barcode_layout = R.layout.form_input_barcode_layout;
		public static final int input_gms_barcode = R.layout.input_gms_barcode;
	}

	private LayoutResources() {
	}
}
