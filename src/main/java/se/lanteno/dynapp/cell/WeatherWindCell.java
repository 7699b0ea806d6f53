/*
 * A wind and weather cell that inflates a fixed layout and styles it from the app theme. The
 * temperature and wind value use the title style; condition, wind description, unit and credits
 * use the subtitle style.
 */
package se.lanteno.dynapp.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

public class WeatherWindCell extends LinearLayout {

	/**
	 * The three-argument LinearLayout constructor exists only from API level 11, which this
	 * annotation marks for lint.
	 */
	@TargetApi(11)
	public WeatherWindCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WeatherWindCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeatherWindCell(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(LayoutIds.cellweather_wind_layout, this, true);
		// Theming happens once at construction; a later theme change is not picked up unless
		// applyTheme is called again.
		applyTheme(ThemeManager.getTheme(getContext()));
	}

	protected void applyTheme(ThemeResources theme) {
		ThemeViewStyler viewStyler = new ThemeViewStyler(getContext(), theme, this);
        viewStyler.setTextViewStyle(IdRes.temperature, "weatherWindTitle");
        viewStyler.setTextViewStyle(IdRes.condition, "weatherWindSubtitle");
        viewStyler.setTextViewStyle(IdRes.windDescription, "weatherWindSubtitle");
        viewStyler.setTextViewStyle(IdRes.windValue, "weatherWindTitle");
        viewStyler.setTextViewStyle(IdRes.windUnit, "weatherWindSubtitle");
        viewStyler.setTextViewStyle(IdRes.credits, "weatherWindSubtitle");
	}
}
