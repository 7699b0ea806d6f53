/*
 * Builds the margin-capable layout parameters that a container type uses for one child view.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.ViewGroup;

public interface LayoutParamsProvider {
    ViewGroup.MarginLayoutParams createLayoutParams(Context context);
}
