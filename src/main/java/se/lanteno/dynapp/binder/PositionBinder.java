/*
 * Parses a resolved "first,second" string into two doubles and passes them to the target's
 * onSizeChanged. The resolved string is returned whether or not parsing succeeds.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.DimensionListener;
import se.lanteno.dynapp.content.ContentNode;

public class PositionBinder implements ViewBinder {

    private static final String TAG = PositionBinder.class.getSimpleName();

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        String sourceObj = BindingResolver.resolveString(context, viewAction.getSource(), content);
        if (sourceObj != null && sourceObj.contains(",")) {
            // Splits at the first comma: "0.5,1.25" gives 0.5 and 1.25, while "1,2,3" leaves
            // "2,3", which fails to parse and is only logged.
            int index = sourceObj.indexOf(",");
            try {
                final double first = Double.parseDouble(sourceObj.substring(0, index));
                final double second = Double.parseDouble(sourceObj.substring(index + 1, sourceObj.length()));
                DimensionListener dimensionListener = (DimensionListener) target;
                dimensionListener.onSizeChanged(first, second);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not bind position to view", e);
            }
        }
        return sourceObj;
    }
}
