/*
 * Formats a byte count for display with base-1024 unit prefixes, and upper-cases the first letter
 * of a string.
 */
package se.lanteno.dynapp.helpers;

import android.text.TextUtils;

/**
 * Helper class for formatting numbers and strings
 */
public class FormatUtils {

    public static String formatBytes(long bytes) {
        String result;
        try {
            if (bytes < 1024) {
                result = bytes + " B";
            } else {
                // The exponent is the base-1024 logarithm rounded down, so 1536 bytes gives exp 1,
                // prefix 'k' and "1.5 kB"; String.format uses the default locale for the decimal
                // separator.
                int exp = (int) (Math.log(bytes) / Math.log(1024));
                char pre = "kMGTPE".charAt(exp - 1);
                result = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
            }

        } catch (Exception e) {
            result = "" + bytes;
        }
        return result;
    }

    /**
     * Capitalize first char in input, ignores other characters
     */
    public static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        }
        return str;
    }

}
