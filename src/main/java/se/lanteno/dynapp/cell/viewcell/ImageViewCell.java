/*
 * Provides a FrameLayout cell that inflates its own layout holding one ImageView and sets it up
 * from a JSON config. Every constructor inflates first, so the image reference exists before
 * setConfiguration runs. Configuring sets the image's gravity and uniform padding, then applies
 * the config's "bindings" to this cell without content. A null config does nothing.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ConfigurationReceiver;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.helpers.CellConfigUtils;

public class ImageViewCell extends FrameLayout implements ConfigurationReceiver {

    private static final String logTag = ImageViewCell.class.getSimpleName();
    private ImageView imageView;

    public ImageViewCell(Context context) {
        super(context);
        initViews();
    }

    public ImageViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(11)
    public ImageViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Inflates into this view with attachToRoot true, then finds the image by its resource id
     * among the new children.
     */
    private void initViews() {
        LayoutInflater
                .from(getContext())
                .inflate(LayoutIds.image_viewcell_layout, this, true);
        imageView = (ImageView) findViewById(IdRes.image);
    }

    @Override
    public void setConfiguration(JSONObject config) {
        if(config != null) {
            try {
                int gravity = CellConfigUtils.parseGravity(config);

                // The cast requires the image's parent to give it FrameLayout parameters, which is
                // why gravity is set here.
                FrameLayout.LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
                lp.gravity = gravity;
                imageView.setLayoutParams(lp);

                // One dp value for all four sides; 0 when absent.
                int padding = ViewUtils.dpToPx(getContext(), config.optInt("padding", 0));
                setPadding(padding, padding, padding, padding);

                // getJSONArray throws when "bindings" is missing; the exception is logged, but
                // gravity and padding set above remain applied.
                ViewBinder viewBinder = new ViewBinder(config.getJSONArray("bindings"));
                viewBinder.applyBindings(getContext(), this, null);
            } catch (JSONException e) {
                Log.e(logTag, "Could not load content", e);
            }
        }
    }

}
