package se.lanteno.dynapp.cell.dynamic.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Builds a new LottieAnimationView view on each call and styles it through LottieCell with the theme ThemeManager
 * returns for this context.
 */
public class LottieCellFactory implements ViewFactory {
    @Override
    public View createView(CellHost cellHost, Context context, JSONObject json, ViewGroup container, ViewGroup.LayoutParams defaultParams, int maxAvgPriceStringWidth) {
        LottieAnimationView lottieView = new LottieAnimationView(context);
        new LottieCell(context, json).apply(lottieView, defaultParams, ThemeManager.getTheme(context));
        return lottieView;
    }
}
