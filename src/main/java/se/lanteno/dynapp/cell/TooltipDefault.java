/*
 * A tooltip view that inflates a fixed layout and takes its look from the app theme. It gets the
 * theme background and the message text style. It shows an icon only when the theme supplies a
 * tooltipIcon image; otherwise the icon stays hidden.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

public class TooltipDefault extends RelativeLayout {
	
	private static final String TAG = TooltipDefault.class.getSimpleName();
	
	private ImageView icon;
	
	public TooltipDefault(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public TooltipDefault(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TooltipDefault(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.tooltip_layout, this, true);
		// The layout must contain tooltipIcon, otherwise the next line throws on null.
		icon = (ImageView) findViewById(IdRes.tooltipIcon);
		// Hidden before theming so it stays gone whenever the theme has no icon or loading fails.
		icon.setVisibility(View.GONE);
		applyTheme();
	}

	private void applyTheme() {
		// Get theme
		ThemeResources theme = ThemeManager.getTheme(getContext());
		
		// Apply background
		theme.applyBackground(getContext(), this, "tooltipBackground");
		
		// Style texts
		ThemeViewStyler viewStyler = new ThemeViewStyler(getContext(), theme, this);
		viewStyler.setTextViewStyle(IdRes.tooltipMessage, "tooltipText");
		
		// Try and load an icon from the theme
		try {
			Drawable icons = theme.loadImageDrawable(getContext(), "tooltipIcon");

			// Set icon if we have it
			if (icons != null) {
				// Shown only after a non-null drawable is set, so a null result also leaves the
				// icon hidden.
				icon.setImageDrawable(icons);
				icon.setVisibility(View.VISIBLE);
			}
		} catch (IOException e) {
			// A missing icon is expected here, so it is logged at debug level rather than as an
			// error.
			Log.d(TAG, "Could not find a tooltipIcon, keeping icon hidden.");
		}
	}
	
}
