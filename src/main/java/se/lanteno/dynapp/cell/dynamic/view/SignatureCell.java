/*
 * Styles a signature-capture cell made of a SignatureFrame around a SignatureView. From the theme
 * it sets the brush color and width, the signature background color, and an optional border width
 * on the frame. Missing theme entries fall back to fixed color keys.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;
import se.lanteno.dynapp.views.SignatureFrame;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureCell extends DynamicViewStyle {

    public SignatureCell(Context context, JSONObject properties) {
        super(context, properties);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        if (!(view instanceof SignatureFrame)) {
            throw new RuntimeException(
                    "Trying to apply " + this.getClass().getSimpleName() + " to " + view);
        }
        SignatureView sigView = ((SignatureFrame) view).getSignatureView();
        applyBrush(sigView, resources);
        // The background key is the theme's "background" when present, otherwise
        // "signatureBackground".
        String colorKey = getTheme() != null ?
                getTheme().optString("background", null) :
                null;
        if (colorKey == null) {
            colorKey = "signatureBackground";
        }
        sigView.setSignatureBackgroundColor(resources.getColorOrDefault(colorKey));
        // The SignatureView draws no border of its own. A border width, when given, is set on the
        // frame below instead.
        sigView.setUseBorder(false);
        if (getTheme() != null) {
            JSONObject theme = getTheme().optJSONObject("border");
            if (theme != null) {
                // optInt gives 0 when "width" is missing or not numeric, so a "border" object
                // without a width sets a size of 0.
                int width = theme.optInt("width");
                ((SignatureFrame) view).setBorderSize(width);
            }
        }
    }

    /**
     * The brush color is the brush object's "color", or "brushColor" when it has none. With no
     * theme or no brush object it is also "brushColor". The stroke width is set only when the
     * brush has a "width"; otherwise the view keeps its own.
     */
    private void applyBrush(SignatureView sigView, ThemeResources resources) {
        if (getTheme() == null) {
            sigView.setSignatureColor(resources.getColorOrDefault("brushColor"));
            return;
        }
        JSONObject brush = getTheme().optJSONObject("brush");
        if (brush != null) {
            String brushColor = brush.optString("color", "brushColor");
            sigView.setSignatureColor(resources.getColorOrDefault(brushColor));
            if (brush.has("width")) {
                // A width that is present but not numeric becomes 0 through optInt.
                int width = brush.optInt("width");
                sigView.setStrokeWidth(width);
            }
        } else {
            sigView.setSignatureColor(resources.getColorOrDefault("brushColor"));
        }
    }

}
