package se.lanteno.dynapp.cell.dynamic.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

/**
 * Reads the animation settings once from the JSON attributes. apply() pushes them onto a LottieAnimationView view
 * and, with autoplay, calls b() on attach and e() on detach.
 */
public class LottieCell extends DynamicViewStyle implements View.OnAttachStateChangeListener {
    private final boolean autoplay;
    private final boolean loop;
    private final int repeatMode;
    private final float speed;

    public LottieCell(Context context, JSONObject attributes) {
        super(context, attributes);

        autoplay = attributes.optBoolean("autoplay", false);
        loop = attributes.optBoolean("loop", false);
        // 2 = reverse, 1 = restart
        repeatMode = attributes.optBoolean("autoreverse", false)
                ? 2
                : 1;
        // Fractional values allowed; a missing "speed" gives 1.
        speed = (float) attributes.optDouble("speed", 1);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);

        // Any other view type throws instead of being left partly styled.
        if (!(view instanceof LottieAnimationView)) {
            throw new RuntimeException("Trying to apply " + getClass().getSimpleName() + " to " + view);
        }

        LottieAnimationView lottieView = (LottieAnimationView) view;
        // -1 repeats infinitely
        lottieView.setRepeatCount(loop ? -1 : 0);
        lottieView.setRepeatMode(repeatMode);
        lottieView.setSpeed(speed);

        if (autoplay) {
            // The listener is added before the window check, so a view that is already attached
            // and a view attached later both get playAnimation().
            lottieView.addOnAttachStateChangeListener(this);
            if (view.getWindowToken() != null) {
                lottieView.playAnimation();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (view instanceof LottieAnimationView) {
            ((LottieAnimationView) view).playAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view instanceof LottieAnimationView) {
            ((LottieAnimationView) view).cancelAnimation();
        }
    }
}
