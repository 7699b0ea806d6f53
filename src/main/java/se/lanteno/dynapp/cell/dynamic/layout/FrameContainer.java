/*
 * A FrameLayout that stacks full-size layers, one per subview group of a MultiSubviewCell. The
 * "subviews" layer starts visible and every other layer starts hidden. showSubviews switches to
 * one layer, and showLoading adds a tinted progress bar to the loading layer.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;

public class FrameContainer extends FrameLayout {
    /**
     * Keys are "subviews" plus the cell's subview names, including "loadingsubviews".
     */
    private Map<String, FrameLayout> containers = new HashMap<>();

    public FrameContainer(Context context, MultiSubviewCell cell) {
        super(context);
        createContainers(cell);
    }

    private void createContainers(MultiSubviewCell cell) {
        // Added first, so it lies beneath the other layers and is the only one left visible.
        FrameLayout subviewsContainer = new FrameLayout(getContext());
        subviewsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        containers.put("subviews", subviewsContainer);
        addView(subviewsContainer);

        for (String key : cell.getSubviewNames()) {
            FrameLayout container = new FrameLayout(getContext());
            container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Extra layers start hidden until showSubviews selects one.
            container.setVisibility(GONE);
            containers.put(key, container);
            addView(container);
        }
    }

    public void showLoading(ThemeResources theme, JSONObject config) {
        ProgressBar progressBar = new ProgressBar(getContext());
        // The value is a color name resolved by the theme; a null config or a missing key falls
        // back to "tint".
        String color = config != null ? config.optString("color", "tint") : "tint";
        progressBar.getIndeterminateDrawable().setColorFilter(theme.getColorOrDefault(color), PorterDuff.Mode.SRC_IN);

        final FrameLayout loadingSubviewsContainer = getLoadingSubviewsContainer();
        if (loadingSubviewsContainer != null) {
            // Index -1 appends the bar after any existing children.
            loadingSubviewsContainer.addView(progressBar, -1);
        }
    }

    /**
     * Hides every layer, then shows one. For a key with no layer, such as "errorsubviews" on a
     * cell without that array, the "subviews" layer is shown instead.
     */
    public void showSubviews(String key) {
        // Hide all
        for (FrameLayout container : containers.values()) {
            container.setVisibility(GONE);
        }

        // Show the selected
        final FrameLayout container = containers.get(key);
        if (container != null) {
            container.setVisibility(VISIBLE);
        } else {
            final FrameLayout subviewsContainer = getSubviewsContainer();
            if (subviewsContainer != null) {
                subviewsContainer.setVisibility(VISIBLE);
            }
        }
    }

    public FrameLayout getSubviewsContainer() {
        return getContainer("subviews");
    }

    public FrameLayout getLoadingSubviewsContainer() {
        return getContainer("loadingsubviews");
    }

    /**
     * Returns null for a name with no layer.
     */
    public FrameLayout getContainer(String key) {
        return containers.get(key);
    }
}
