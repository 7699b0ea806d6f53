package se.lanteno.dynapp.image;

import android.widget.ImageView;

import java.util.HashMap;

/**
 * Keeps one ImageTarget per ImageView, so repeated loads into the same view reuse its target.
 */
public class ImageTargetTracker {
    private HashMap<ImageView, ImageTarget> targets = new HashMap<ImageView, ImageTarget>();

    public ImageTarget getTarget(ImageView imageView) {
        ImageTarget target = targets.get(imageView);
        if (target == null) {
            target = new ImageTarget(imageView);
            targets.put(imageView, target);
        }
        else {
            //Since we reuse the target we need
            //to reset it and make sure that Glide
            //does not reuse the imageview too early
            imageView.setImageDrawable(null);
            if (target.getRequest() != null) {
                target.getRequest().clear();
            }
        }
        return target;
    }

    public void clear(ImageView imageView) {
        ImageTarget target = targets.get(imageView);
        if (target != null) {
            // Does nothing if no load was ever made into this view. The map entry is kept either
            // way.
            if (target.getRequest() != null) {
                target.getRequest().clear();
            }
        }
    }

    public interface TargetTrackerProvider {
        ImageTargetTracker getTargetTracker();
    }
}
