/*
 * A frame that wraps one SignatureView filling it, and sets a uniform margin around that view as a
 * border.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.lanteno.dynapp.ViewUtils;

public class SignatureFrame extends FrameLayout {

    private SignatureView signatureView;

    public SignatureFrame(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        FrameLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        signatureView = new SignatureView(getContext());
        addView(signatureView, layoutParams);
    }

    public SignatureView getSignatureView() {
        return signatureView;
    }

    public void setBorderSize(int px) {
        ViewGroup.LayoutParams currentLayoutParams = signatureView
                .getLayoutParams();
        // The margin applies only when the view's params are FrameLayout params, as initView sets
        // them; the size is taken in dp and converted to pixels, then used on all four sides.
        if (currentLayoutParams instanceof LayoutParams) {
            px = ViewUtils.dpToPx(getContext(), px);
            ((LayoutParams) currentLayoutParams).setMargins(px, px, px, px);
        }
    }

}
