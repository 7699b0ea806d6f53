package se.lanteno.dynapp.view.layout;

import android.content.Context;
import android.widget.FrameLayout;

import se.lanteno.dynapp.view.measure.MeasureSpecs;

public class MeasuredFrameLayout extends FrameLayout {

    public MeasuredFrameLayout(Context context) {
        super(context);
    }

    /**
     * Measures with the same spec for both width and height.
     */
    @Override
    protected void onMeasure(int wspec, int hspec) {
        // Both dimensions get the same spec, so a frame measured within it comes out square.
        int size = MeasureSpecs.chooseLarger(wspec, hspec);
        super.onMeasure(size, size);
    }

}
