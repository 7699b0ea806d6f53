/*
 * Maps a numeric range onto a SeekBar's integer progress. Progress counts whole steps above
 * minValue, and the seek bar's maximum is the number of whole steps in the range. Every progress
 * change, whether from the user or from setValue, is turned back into a value, formatted with the
 * default locale's NumberFormat and passed to the ValueListener.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.text.NumberFormat;

import se.lanteno.dynapp.binding.ValueListener;
import se.lanteno.dynapp.cell.dynamic.CellView;

/**
 * A slider built on a SeekBar that reports its value as formatted text.
 */
public class SliderView extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CellView {
    private SeekBar seekBar;
    private int minValue = 0;
    private int maxValue = 100;
    private int decimals = 0;
    private double step = 1;

    private NumberFormat numberFormat;

    private ValueListener valueListener;

    public SliderView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        seekBar = new SeekBar(context);
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The padding is given in pixels, not density-independent units.
        seekBar.setPadding(24, 12, 24, 12);
        addView(seekBar);
        updateRange();
        numberFormat = NumberFormat.getInstance();
        // Values are shown as whole numbers until setDecimals changes this.
        numberFormat.setMaximumFractionDigits(0);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void updateRange() {
        // For example, min 0, max 10 and step 0.5 give a maximum of 20. A range that is not a
        // whole number of steps is truncated.
        seekBar.setMax((int) ((maxValue - minValue) / step));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 7 with step 0.5 and min 0 gives 3.5, which is reported as 3.5 once one decimal
        // is allowed.
        Double value = progress * step + minValue;
        if (valueListener != null) {
            valueListener.onValueUpdated(numberFormat.format(value));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void setValueUpdatedListener(ValueListener valueUpdatedListener) {
        this.valueListener = valueUpdatedListener;
    }

    @Override
    public View getView() {
        return this;
    }

    public void setValue(double value) {
        // The inverse of onProgressChanged, truncated to a whole step. For example, 3.7 with step
        // 0.5 gives progress 7.
        int progress = (int) ((value - minValue) / step);
        seekBar.setProgress(progress);
    }

    public void setThumbColor(int color) {
        // SRC_ATOP colors only the drawable's visible pixels, so the thumb's shape is kept.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(filter);
    }

    public void setMinTrackColor(int color) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(filter);
    }

    public void setMaxTrackColor(int color) {

    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        updateRange();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        updateRange();
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
        numberFormat.setMaximumFractionDigits(this.decimals);
    }

    public void setStepValue(double value) {
        // A step of 0 would divide by zero in updateRange and setValue, so it is replaced by 1.
        this.step = value == 0 ? 1 : value;
        updateRange();
    }
}
