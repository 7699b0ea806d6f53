package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

/**
 * Style for a loading indicator cell. The "style" property picks the animation and the theme picks
 * its color.
 */
public class IndicatorCell extends DynamicViewStyle {

    private final String style;

    public IndicatorCell(Context context, JSONObject properties) {
        super(context, properties);
        style = properties.optString("style");
        // A wrapped dimension is replaced by a fixed 48dp, so an indicator without a size still
        // has room to draw. Explicit sizes are kept.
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
        // A new indicator is built on every apply, so no two views share one. The view must be an
        // IndicatorView or the cast fails.
        com.g.a.b indicator = createIndicator();
        ((IndicatorView) view).setIndicator(indicator);
    }

    @Override
    public void applyBackground(View view, ThemeResources resources) {
        super.applyBackground(view, resources);
        // Theme "color" names the color key. With no theme, or no such field, the "tint" key is
        // used.
        String colorKey = "tint";
        if (getTheme() != null) {
            colorKey = getTheme().optString("color", "tint");
        }
        ((IndicatorView) view).setIndicatorColor(resources.getColorOrDefault(colorKey));
    }

    /**
     * Maps the style name to an indicator. Names must match exactly, including case, and the first
     * matching branch wins.
     */
    private com.g.a.b createIndicator() {
        if ("ballgridpulse".equals(style)) {
            return new com.g.a.a.f();
        }
        if ("ballcliprotate".equals(style)) {
            return new com.g.a.a.b();
        }
        if ("ballcliprotatepulse".equals(style)) {
            return new com.g.a.a.d();
        }
        if ("squarespin".equals(style)) {
            return new com.g.a.a.aa();
        }
        if ("ballcliprotatemultiple".equals(style)) {
            return new com.g.a.a.c();
        }
        if ("ballpulserise".equals(style)) {
            return new com.g.a.a.h();
        }
        if ("ballrotate".equals(style)) {
            return new com.g.a.a.j();
        }
        if ("cubetransition".equals(style)) {
            return new com.g.a.a.s();
        }
        if ("ballzigzag".equals(style)) {
            return new com.g.a.a.r();
        }
        if ("ballzigzagdeflect".equals(style)) {
            return new com.g.a.a.q();
        }
        if ("balltrianglepath".equals(style)) {
            return new com.g.a.a.p();
        }
        if ("balltrianglepath".equals(style)) {
            return new com.g.a.a.p();
        }
        if ("ballscale".equals(style)) {
            return new com.g.a.a.k();
        }
        if ("linescale".equals(style)) {
            return new com.g.a.a.t();
        }
        if ("linescaleparty".equals(style)) {
            return new com.g.a.a.u();
        }
        if ("ballscalemultiple".equals(style)) {
            return new com.g.a.a.l();
        }
        if ("ballpulsesync".equals(style)) {
            return new com.g.a.a.i();
        }
        if ("ballbeat".equals(style)) {
            return new com.g.a.a.a_2();
        }
        if ("linescalepulseout".equals(style)) {
            return new com.g.a.a.v();
        }
        if ("linescalepulseoutrapid".equals(style)) {
            return new com.g.a.a.w();
        }
        if ("ballscaleripple".equals(style)) {
            return new com.g.a.a.m();
        }
        if ("ballscaleripplemultiple".equals(style)) {
            return new com.g.a.a.n();
        }
        if ("ballspinfadeloader".equals(style)) {
            return new com.g.a.a.o();
        }
        if ("linespinfadeloader".equals(style)) {
            return new com.g.a.a.x();
        }
        if ("triangleskewspin".equals(style)) {
            return new com.g.a.a.ab();
        }
        if ("pacman".equals(style)) {
            return new com.g.a.a.y();
        }
        if ("ballgridbeat".equals(style)) {
            return new com.g.a.a.e();
        }
        if ("semicirclespin".equals(style)) {
            return new com.g.a.a.z();
        }
        // Default for an absent, empty or unrecognized style.
        return new com.g.a.a.g();
    }

}
