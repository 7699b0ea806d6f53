/*
 * A forecast cell with its own layout that adds precipitation and wind text views. It styles both
 * with the tableDetail font and colour, on top of the base cell's styling.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeResources;

public class WeatherDetailForecastCell extends WeatherForecastCell {
	
	private TextView precipitationView;
	private TextView windView;
	
	public WeatherDetailForecastCell(Context context) {
		super(context);
	}
	
	public WeatherDetailForecastCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WeatherDetailForecastCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void findViews() {
		// Runs inside the superclass constructor, before applyTheme; the two fields have no
		// initializers, so the values set here are not reset when this class's own construction
		// continues.
		super.findViews();
		precipitationView = (TextView) findViewById(IdRes.precipitation);
		windView = (TextView) findViewById(IdRes.wind);
	}
	
	@Override
	protected void applyTheme(ThemeResources theme) {
		super.applyTheme(theme);
		theme.applyFont(precipitationView, "tableDetail");
		// Unlike TitledCell, the colour is set without checking hasColor, so the theme's default
		// applies when the key is absent.
		precipitationView.setTextColor(theme.getColorOrDefault("tableDetail"));
		theme.applyFont(windView, "tableDetail");
		windView.setTextColor(theme.getColorOrDefault("tableDetail"));
	}
	
	@Override
	protected int getLayout() {
		return LayoutIds.celldetailweatherforecast_layout;
	}
	
}
