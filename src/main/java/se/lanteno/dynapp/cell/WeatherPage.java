/*
 * The main weather page view. It inflates its layout into itself and styles each text from the
 * theme: the current day apart from the previous and next days, the temperature large, place and
 * wind strength medium, and the remaining details small. It then gives the top tab the theme's top
 * background.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * Weather page view.
 *
 */
public class WeatherPage extends FrameLayout {
	
	/** Logging tag */
	public static final String TAG = WeatherPage.class.getSimpleName();
	
	/**
	 * Custom constructor.
	 * @param context
	 */
	public WeatherPage(Context context) {
		super(context);
		init();
	}

	/**
	 * Custom constructor.
	 * @param context
	 * @param attrs
	 */
	public WeatherPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Custom constructor.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public WeatherPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Initialize this view.
	 */
	private void init() {
		// With a non-null root, the two-argument inflate attaches the inflated views to this
		// frame.
		LayoutInflater.from(getContext()).inflate(LayoutIds.weatherpage_layout, this);
		applyTheme(ThemeManager.getTheme(getContext()));
	}
	
	/**
	 * Apply theme information to all views.
	 * @param theme the themes.
	 */
	private void applyTheme(ThemeResources theme) {
		// Get a ThemeViewStyler
		ThemeViewStyler styler = new ThemeViewStyler(getContext(), theme, this);
		
		// Style all texts!
		styler.setTextViewStyle(IdRes.currentday, "weatherpageNameCurrent");
		styler.setTextViewStyle(IdRes.previousday, "weatherpageNames");
		styler.setTextViewStyle(IdRes.nextday, "weatherpageNames");
		styler.setTextViewStyle(IdRes.weathertemperature, "weatherpageBigText");
		styler.setTextViewStyle(IdRes.weatherplace, "weatherpageMediumText");
		styler.setTextViewStyle(IdRes.windstrength, "weatherpageMediumText");
		styler.setTextViewStyle(IdRes.weathertype, "weatherpageSmallText");
		styler.setTextViewStyle(IdRes.sunrisetime, "weatherpageSmallText");
		styler.setTextViewStyle(IdRes.precipitationamount, "weatherpageSmallText");
		styler.setTextViewStyle(IdRes.sunsettime, "weatherpageSmallText");
		styler.setTextViewStyle(IdRes.winddirectiontext, "weatherpageSmallText");
		styler.setTextViewStyle(IdRes.windstrengthunit, "weatherpageSmallText");
		
		// Apply background.
		View topTab = findViewById(IdRes.toptab);
		// The background goes on the top tab only, not on the whole page.
		theme.applyBackground(getContext(), topTab, "weatherpageBackgroundTop");
	}

}
