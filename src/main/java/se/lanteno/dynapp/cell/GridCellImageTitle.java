/*
 * A grid cell that shows a title over its layout and accepts a JSON configuration. Construction
 * inflates the layout, keeps a reference to the title view and themes it with the grid text font,
 * colour and background. Later, setConfiguration reads a text alignment code from the JSON and
 * sets the title's gravity.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ConfigurationReceiver;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;

public class GridCellImageTitle extends RelativeLayout implements ConfigurationReceiver {
	/**
	 * Found once in initView and reused by setConfiguration, so the layout lookup is not repeated
	 * per configuration.
	 */
	private TextView titleView;
	
	public GridCellImageTitle(Context context) {
		super(context);
		initView(context);
	}
	
	public GridCellImageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GridCellImageTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(AppResources.LayoutIds.gridcellimagetitle_layout, this, true);
		// This reference must be set before bindStyles runs, since styling reads it.
		this.titleView = (TextView) findViewById(AppResources.IdRes.title);
		
		ThemeResources binder = ThemeManager.getTheme(context);
		bindStyles(binder);
	}
	
	/**
	 * Font is always applied, while the colour and background are applied only when the theme
	 * defines each key, so missing keys leave the layout's own values.
	 */
	private void bindStyles(ThemeResources binder) {
		final String textKey = "gridText";
		if (titleView != null) {
			binder.applyFont(titleView, textKey);
			if (binder.hasColor(textKey)) {
				titleView.setTextColor(binder.getColorOrDefault(textKey));
			}
			if (binder.hasColor("gridTextBackground")) {
				ViewUtils.setBackgroundCompat(titleView, binder.getBackgroundDrawable(getContext(), "gridTextBackground"));
			}
		}
	}

	/**
	 * A null config changes nothing. The title view must have been found during construction. For
	 * example, "textAlignment":2 gives RIGHT, while a missing key reads as 0 and any unlisted code
	 * such as 5 falls to LEFT.
	 */
	@Override
	public void setConfiguration(JSONObject config) {
		if (config != null) {
			switch (config.optInt("textAlignment", 0)) {
			case 1:
				this.titleView.setGravity(Gravity.CENTER);
				break;
			case 2:
				this.titleView.setGravity(Gravity.RIGHT);
				break;
			case 0:
			default:				
				this.titleView.setGravity(Gravity.LEFT);
			}
		}
		
	}
}
