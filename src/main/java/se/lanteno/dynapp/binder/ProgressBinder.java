/*
 * Shows a resolved number on a ProgressBar, scaled against an optional maximum resolved from the
 * source's "max" entry, and returns the resolved text whether or not it parsed.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;

public class ProgressBinder implements ViewBinder {

    private static final String TAG = ProgressBinder.class.getSimpleName();

    /**
     * The view must be a ProgressBar; the cast runs outside the try, so any other view throws
     * ClassCastException instead of being logged.
     */
    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View view, ViewAction action, ContentNode contentNode) {
        String value = null;
        ProgressBar progress = (ProgressBar) view;
        try {
            value = BindingResolver.resolveString(context, action.getSource(), contentNode);
            if (value != null) {
                double number = Double.parseDouble(value);
                String maxer = action.getSource().optString("max", null);
                if (maxer != null) {
                    String maxValue = BindingResolver.resolveString(context, maxer, contentNode);
                    if (maxValue != null) {
                        int max = Integer.parseInt(maxValue);
                        // Worked example: value "2.5" with max "10" becomes progress 2500 of
                        // 10000, which keeps the fraction that the int cast would otherwise drop.
                        if (max < 100) {
                            // Scale small ranges up by the same factor as the progress
                            number *= 1000;
                            max *= 1000;
                        }
                        progress.setMax(max);
                        progress.setProgress((int) number);
                    } else {
                        // A "max" entry that resolves to null falls back to a 0–100 range, as does
                        // a source with no "max" entry, so "42.7" then shows as 42.
                        progress.setMax(100);
                        progress.setProgress((int) number);
                    }
                } else {
                    progress.setMax(100);
                    progress.setProgress((int) number);
                }
            }
        } catch (NumberFormatException e) {
            // Either number may fail to parse; the bar keeps its previous state and the raw value
            // is still returned.
            Log.e(TAG, "Failed to bind " + action.getSource() + " to " + action.getViewName());
        }

        return value;
    }
}
