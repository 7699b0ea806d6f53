/*
 * Turns a JSON font description into a typeface, a text size and shadow settings. fromJson reads
 * "size", tries each comma-separated name in "family" in order until one resolves, and converts
 * the shadow offsets and radius from dp through ViewUtils. Names containing a dot are looked up in
 * the font cache first, and the built-in family names map to Android system typefaces with a
 * style.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FontStyle {
	
	private static final String TAG = FontStyle.class.getSimpleName();
	
	/**
	 * {
	 * 		"size": 15.0,
	 * 		"family": "RobotoCondensed-Regular.ttf"
	 * }
	 * @param fontCache provides access to custom fonts.
	 * @param json see above
	 * @return font style instance
	 */
	public static FontStyle fromJson(Context context, FontCache fontCache, JSONObject json) {
		// These defaults stay when a key is missing or unparsable: size 14 and the default
		// typeface.
		float size = 14;
		Typeface typeface = Typeface.DEFAULT;
		
		try {
			size = (float) json.getDouble("size");
		} catch (JSONException e) {
			Log.e(TAG, "Unable to parse font size " + json.optDouble("size"), e);
		}
		
		try {
			// Spaces are stripped before splitting, so "Custom.ttf, serif-bold" gives "Custom.ttf"
			// and "serif-bold".
			String[] families = json.getString("family").replace(" ", "").split(",");
			
			// Use the first family that resolves, otherwise keep the default typeface
			for (String family : families) {
				Typeface found = findTypeface(fontCache, family);
				
				if (found != null) {
					typeface = found;
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to parse font family " + json.optString("family"), e);
		}
		
		// The shadow radius is scaled to pixels and capped at 25; dy defaults to 2 dp and dx to 0
		// dp. A missing "shadowcolor" leaves the color null, which turns the shadow off in
		// hasShadow.
		int radius = Math.min(25, ViewUtils.dpToPxScaled(context, json.optDouble("shadowradius", 0)));
		String shadowColor = json.optString("shadowcolor", null);
		int dy = ViewUtils.dpToPxScaled(context, json.optDouble("shadowdy", 2));
		int dx = ViewUtils.dpToPxScaled(context, json.optDouble("shadowdx", 0));
		
		return new FontStyle(typeface, size, radius, shadowColor, dy, dx);
	}
	
	private final Typeface typeface;
	private final float size;
	/**
	 * When built by fromJson, the shadow values below are pixel counts.
	 */
	private double shadowRadius;
	private int shadowDy, shadowDx;
	private String shadowColor;
	
	public FontStyle(Typeface typeface, float size, double shadowRadius, String shadowColor, int shadowDy, int shadowDx) {
		this.typeface = typeface;
		this.size = size;
		this.shadowRadius = shadowRadius;
		this.shadowColor = shadowColor;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
	}
	
	public Typeface getTypeface() {
		return typeface;
	}
	
	public float getSize() {
		return size;
	}
	
	/**
	 * Returns null when nothing matches, which makes fromJson try the next family name.
	 */
	private static Typeface findTypeface(FontCache fontCache, String name) {
		Typeface typeface = null;
		
		// A file-like name is tried in the font cache first; if the cache has no such font, the
		// name still goes through the built-in list below.
		if (name.contains(".")) {
			typeface = fontCache.getTypeface(name);
			
			if (typeface != null) {
				return typeface;
			}
		}
			
		if ("sans-serif".equals(name)) {
			typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		} else if ("sans-serif-bold".equals(name)) {
			typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		} else if ("sans-serif-italic".equals(name)) {
			typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
		} else if ("sans-serif-bolditalic".equals(name)) {
			typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
		} else if ("serif".equals(name)) {
			typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		} else if ("serif-bold".equals(name)) {
			typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
		} else if ("serif-italic".equals(name)) {
			typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
		} else if ("serif-bolditalic".equals(name)) {
			typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
		} else if ("monospace".equals(name)) {
			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		} else if ("monospace-bold".equals(name)) {
			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		} else if ("monospace-italic".equals(name)) {
			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
		} else if ("monospace-bolditalic".equals(name)) {
			typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
		}
		
		return typeface;
	}
	
	/**
	 * Needs both a radius above 0.01 and a color; a radius of 0 or a null color means no shadow.
	 */
	public boolean hasShadow() {
		return shadowRadius > 0.01 && shadowColor != null;
	}
	
	public String getShadowColor() {
		return shadowColor;
	}
	
	public double getShadowRadius() {
		return shadowRadius;
	}
	
	public int getShadowDx() {
		return shadowDx;
	}

	public int getShadowDy() {
		return shadowDy;
	}
}
