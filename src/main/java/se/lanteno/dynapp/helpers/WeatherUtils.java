/*
 * Binds weather forecast content to a view. Condition codes 1 to 23 map both to a name, used to
 * look up a theme image, and to a bundled drawable used as the fallback. Dates, high and low
 * temperatures with a unit sign, precipitation, wind and description are written into whichever
 * expected child views the layout contains. bindForecast supplies a weekday-abbreviation date
 * format and delegates to bindForecastView, which calls loadConditionIcon for the image.
 */
package se.lanteno.dynapp.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

/**
 * Helper class to abstract weather info
 */
public class WeatherUtils {

    private static final String TAG = WeatherUtils.class.getSimpleName();

    /**
     * Several codes share a drawable, for example 9 and 10 both give rain; codes outside 1 to 23
     * give -1, which loadConditionIcon checks for.
     */
    public static int getSunIconForCondition(int condition) {
        switch (condition) {
            case 1:
                return R.drawable.sun;
            case 2:
                return R.drawable.fair;
            case 3:
                return R.drawable.partcloud;
            case 4:
                return R.drawable.cloud;
            case 5:
                return R.drawable.showers;
            case 6:
                return R.drawable.showers_thunder;
            case 7:
                return R.drawable.sleet;
            case 8:
                return R.drawable.snow;
            case 9:
                return R.drawable.rain;
            case 10:
                return R.drawable.rain;
            case 11:
                return R.drawable.rain_thunder;
            case 12:
                return R.drawable.sleet;
            case 13:
                return R.drawable.snow;
            case 14:
                return R.drawable.snow_thunder;
            case 15:
                return R.drawable.fog;
            case 16:
                return R.drawable.sun;
            case 17:
                return R.drawable.partcloud;
            case 18:
                return R.drawable.showers;
            case 19:
                return R.drawable.snow;
            case 20:
                return R.drawable.sleet_thunder;
            case 21:
                return R.drawable.snow_thunder;
            case 22:
                return R.drawable.rain_thunder;
            case 23:
                return R.drawable.sleet_thunder;
        }
        return -1;
    }

    /**
     * Names match the drawable chosen by getSunIconForCondition for the same code and serve as
     * theme image file names; unknown codes give null.
     */
    public static String getConditionName(int condition) {
        switch (condition) {
            case 1:
                return "sun";
            case 2:
                return "fair";
            case 3:
                return "partcloud";
            case 4:
                return "cloud";
            case 5:
                return "showers";
            case 6:
                return "showers_thunder";
            case 7:
                return "sleet";
            case 8:
                return "snow";
            case 9:
                return "rain";
            case 10:
                return "rain";
            case 11:
                return "rain_thunder";
            case 12:
                return "sleet";
            case 13:
                return "snow";
            case 14:
                return "snow_thunder";
            case 15:
                return "fog";
            case 16:
                return "sun";
            case 17:
                return "partcloud";
            case 18:
                return "showers";
            case 19:
                return "snow";
            case 20:
                return "sleet_thunder";
            case 21:
                return "snow_thunder";
            case 22:
                return "rain_thunder";
            case 23:
                return "sleet_thunder";
        }
        return null;
    }

    /**
     * Matching ignores case; null or any other scale gives an empty string, so the formatted
     * temperature simply has no unit sign.
     */
    public static String getTemperatureUnit(String scale) {
        if ("celsius".equalsIgnoreCase(scale)) {
            return "\u2103";
        } else
        if ("fahrenheit".equalsIgnoreCase(scale)) {
            return "\u2109";
        }
        return "";
    }

    public static void bindForecast(Context context, ThemeResources theme, View view, ContentNode content, String tempUnit)
            throws ParseException, ContentNotFoundException {
        // "EEE" formats the parsed day as its abbreviated weekday name in the default locale.
        bindForecastView(context, theme, view, content, tempUnit, new SimpleDateFormat("EEE"));
    }

    public static void bindForecastView(Context context, ThemeResources theme, View view, ContentNode content,
                        String tempUnit, SimpleDateFormat dateFormat) throws ParseException, ContentNotFoundException {
        // Each child view is optional: a missing id yields null and that field is skipped, so one
        // method serves layouts that show any subset of the fields.
        TextView date = (TextView) view.findViewById(R.id.date);
        ImageView condition = (ImageView) view.findViewById(R.id.condition);
        TextView high = (TextView) view.findViewById(R.id.high);
        TextView low = (TextView) view.findViewById(R.id.low);
        TextView precipiation = (TextView) view.findViewById(R.id.precipitation);
        TextView wind = (TextView) view.findViewById(R.id.wind);
        TextView description = (TextView) view.findViewById(R.id.description);

        if (date!=null) {
            // The "date" value must be in yyyy-MM-dd form; anything else throws ParseException,
            // which reaches the caller before the remaining fields are bound.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date day = dayFormat.parse(content.getString("date"));
            date.setText(dateFormat.format(day));
        }
        if (condition!=null) {
            int conditionCode = content.getInt("condition");
            Drawable image = loadConditionIcon(context, theme, conditionCode);
            condition.setImageDrawable(image);
        }
        if (high!=null) {
            // high_format receives the raw "high" string and the unit sign from getTemperatureUnit
            // as its two arguments; low uses low_format the same way.
            high.setText(context.getResources().getString(R.string.high_format, content.getString("high"), getTemperatureUnit(tempUnit)));
        }
        if (low!=null) {
            low.setText(context.getResources().getString(R.string.low_format, content.getString("low"), getTemperatureUnit(tempUnit)));
        }
        if (precipiation!=null) {
            // Precipitation, wind and description are copied as plain text without formatting.
            precipiation.setText(content.getString("precipitation"));
        }
        if (wind!=null) {
            wind.setText(content.getString("wind"));
        }
        if (description!=null) {
            description.setText(content.getString("description"));
        }
    }

    /**
     * The theme image named after the condition wins. If the code has no name, loading throws
     * IOException (which is logged) or returns null, the bundled drawable is used instead, and a
     * code without one gives null.
     */
    public static Drawable loadConditionIcon(Context context, ThemeResources theme, int conditionCode) {
        Drawable image = null;
        String fileName = WeatherUtils.getConditionName(conditionCode);
        if (fileName != null) {
            try {
                image = theme.loadImageDrawable(context, fileName);
            } catch (IOException e) {
                Log.e(TAG, "Could not load image", e);
            }
        }
        if (image != null) {
            return image;
        }

        int id = WeatherUtils.getSunIconForCondition(conditionCode);
        if (id!=-1) {
            return context.getResources().getDrawable(id);
        }
        return null;
    }
}
