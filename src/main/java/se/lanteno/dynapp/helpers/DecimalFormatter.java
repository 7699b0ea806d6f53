package se.lanteno.dynapp.helpers;

import java.text.NumberFormat;

/**
 * Formats a number for the device's locale, with grouping and at most two decimals.
 */
public class DecimalFormatter {

    public static String formatDecimal(double value) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }
}
