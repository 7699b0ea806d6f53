/*
 * A table cell showing one forecast entry: high, low, day and description. Construction inflates
 * the layout, caches the four text views, builds a weekday formatter in the app's locale and
 * styles the views. The cell keeps the theme for later binding. bind passes the node, the theme,
 * the formatter and the current unit string to WeatherUtils. Units default to "celsius" until
 * setTempUnits changes them.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.WeatherUtils;

public class WeatherForecastCell extends RelativeLayout implements 
ContentBindable, TempUnitsAware {

	/** Class tag */
	private static final String TAG = WeatherForecastCell.class
			.getSimpleName();

	private TextView highView;
	private TextView lowView;
	private TextView dateView;
	private TextView descriptionView;

	private ThemeResources theme;
	private SimpleDateFormat dateFormat;

	private String units = "celsius";

	public WeatherForecastCell(Context context) {
		super(context);
		initialize(context);
	}

	public WeatherForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public WeatherForecastCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * The order matters: findViews must run before applyTheme, which dereferences the cached
	 * views, and theme and dateFormat must be set before any bind.
	 */
	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		findViews();
		theme = ThemeManager.getTheme(context);
		Locale locale = LocalizationManager.getInstance().getLocale();
		// EEEE gives the full weekday name in that locale, for example "Monday" for English.
		dateFormat = new SimpleDateFormat("EEEE", locale);
		applyTheme(theme);
	}

	protected void findViews() {
		highView = (TextView) findViewById(IdRes.high);
		lowView = (TextView) findViewById(IdRes.low);
		dateView = (TextView) findViewById(IdRes.date);
		descriptionView = (TextView) findViewById(IdRes.description);
	}

	protected void applyTheme(ThemeResources theme) {
		// Style texts
		theme.applyFont(highView, "tableDetail");
		highView.setTextColor(theme.getColorOrDefault("tableText"));
		theme.applyFont(lowView, "tableDetail");
		lowView.setTextColor(theme.getColorOrDefault("tableText"));
		theme.applyFont(dateView, "tableText");
		dateView.setTextColor(theme.getColorOrDefault("tableDetail"));
		theme.applyFont(descriptionView, "tableDetail");
		descriptionView.setTextColor(theme.getColorOrDefault("tableText"));
	}

	protected int getLayout() {
		return LayoutIds.cellweatherforecast_layout;
	}

	@Override
	public void setTempUnits(String tempUnits) {
		this.units = tempUnits;
	}

	@Override
	public void bind(ViewBinder viewBinder, List<ViewAction> viewActions,
			ContentNode node) {
		// Any exception from binding is logged, and the cell keeps its previous contents.
		try {
			WeatherUtils.bindForecastView(
					getContext(), 
					theme, 
					this, 
					node, 
					units,
					dateFormat);
		} catch (Exception e) {
			Log.e(TAG, "Could not bind forecast" + node, e);
		}
	}

}
