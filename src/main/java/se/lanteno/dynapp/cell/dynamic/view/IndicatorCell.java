/*
 * Styles a loading-indicator cell. The constructor reads the "style" name and gives any
 * WRAP_CONTENT dimension a fixed size of 48dp. apply turns the style name into an indicator object
 * from the indicator library and hands it to the IndicatorView. applyBackground colors the
 * indicator from a theme color key. Both methods cast the view to IndicatorView without checking,
 * so any other view type throws ClassCastException.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class IndicatorCell extends DynamicViewStyle {

    /**
     * Read with optString and no default, so a missing property gives the empty string. The empty
     * string matches no name in createIndicator and yields the BallPulse indicator.
     */
    private final String style;

    public IndicatorCell(Context context, JSONObject properties) {
        super(context, properties);
        style = properties.optString("style");
        // A wrapped dimension becomes 48dp, converted by ViewUtils.dpToPx. Fixed sizes and other
        // size markers are left unchanged. Height is handled before width, each independently.
        if (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setHeight(ViewUtils.dpToPx(context, 48));
        }
        if (getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setWidth(ViewUtils.dpToPx(context, 48));
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        // A new indicator object is created on every apply, so no instance is shared between views
        // or between repeated applies.
        com.wang.avi.Indicator indicator = createIndicator();
        ((IndicatorView) view).setIndicator(indicator);
    }

    @Override
    public void applyBackground(View view, ThemeResources resources) {
        super.applyBackground(view, resources);
        // The color key defaults to "tint", both when there is no theme and when the theme has no
        // "color", because "tint" is also the optString default.
        String colorKey = "tint";
        if (getTheme() != null) {
            colorKey = getTheme().optString("color", "tint");
        }
        ((IndicatorView) view).setIndicatorColor(resources.getColorOrDefault(colorKey));
    }

    /**
     * Maps style names to indicator classes by exact, case-sensitive comparison, checked top to
     * bottom, and the first match returns. Any name not listed, whether empty or cased differently
     * such as "BallBeat", reaches the BallPulseIndicator at the end.
     */
    private com.wang.avi.Indicator createIndicator() {
        if ("ballgridpulse".equals(style)) {
            return new com.wang.avi.indicators.BallGridPulseIndicator();
        }
        if ("ballcliprotate".equals(style)) {
            return new com.wang.avi.indicators.BallClipRotateIndicator();
        }
        if ("ballcliprotatepulse".equals(style)) {
            return new com.wang.avi.indicators.BallClipRotatePulseIndicator();
        }
        if ("squarespin".equals(style)) {
            return new com.wang.avi.indicators.SquareSpinIndicator();
        }
        if ("ballcliprotatemultiple".equals(style)) {
            return new com.wang.avi.indicators.BallClipRotateMultipleIndicator();
        }
        if ("ballpulserise".equals(style)) {
            return new com.wang.avi.indicators.BallPulseRiseIndicator();
        }
        if ("ballrotate".equals(style)) {
            return new com.wang.avi.indicators.BallRotateIndicator();
        }
        if ("cubetransition".equals(style)) {
            return new com.wang.avi.indicators.CubeTransitionIndicator();
        }
        if ("ballzigzag".equals(style)) {
            return new com.wang.avi.indicators.BallZigZagIndicator();
        }
        if ("ballzigzagdeflect".equals(style)) {
            return new com.wang.avi.indicators.BallZigZagDeflectIndicator();
        }
        if ("balltrianglepath".equals(style)) {
            return new com.wang.avi.indicators.BallTrianglePathIndicator();
        }
        if ("balltrianglepath".equals(style)) {
            return new com.wang.avi.indicators.BallTrianglePathIndicator();
        }
        if ("ballscale".equals(style)) {
            return new com.wang.avi.indicators.BallScaleIndicator();
        }
        if ("linescale".equals(style)) {
            return new com.wang.avi.indicators.LineScaleIndicator();
        }
        if ("linescaleparty".equals(style)) {
            return new com.wang.avi.indicators.LineScalePartyIndicator();
        }
        if ("ballscalemultiple".equals(style)) {
            return new com.wang.avi.indicators.BallScaleMultipleIndicator();
        }
        if ("ballpulsesync".equals(style)) {
            return new com.wang.avi.indicators.BallPulseSyncIndicator();
        }
        if ("ballbeat".equals(style)) {
            return new com.wang.avi.indicators.BallBeatIndicator();
        }
        if ("linescalepulseout".equals(style)) {
            return new com.wang.avi.indicators.LineScalePulseOutIndicator();
        }
        if ("linescalepulseoutrapid".equals(style)) {
            return new com.wang.avi.indicators.LineScalePulseOutRapidIndicator();
        }
        if ("ballscaleripple".equals(style)) {
            return new com.wang.avi.indicators.BallScaleRippleIndicator();
        }
        if ("ballscaleripplemultiple".equals(style)) {
            return new com.wang.avi.indicators.BallScaleRippleMultipleIndicator();
        }
        if ("ballspinfadeloader".equals(style)) {
            return new com.wang.avi.indicators.BallSpinFadeLoaderIndicator();
        }
        if ("linespinfadeloader".equals(style)) {
            return new com.wang.avi.indicators.LineSpinFadeLoaderIndicator();
        }
        if ("triangleskewspin".equals(style)) {
            return new com.wang.avi.indicators.TriangleSkewSpinIndicator();
        }
        if ("pacman".equals(style)) {
            return new com.wang.avi.indicators.PacmanIndicator();
        }
        if ("ballgridbeat".equals(style)) {
            return new com.wang.avi.indicators.BallGridBeatIndicator();
        }
        if ("semicirclespin".equals(style)) {
            return new com.wang.avi.indicators.SemiCircleSpinIndicator();
        }
        // Fallback for every name not matched above, including the empty string from a missing
        // "style".
        return new com.wang.avi.indicators.BallPulseIndicator();
    }

}
