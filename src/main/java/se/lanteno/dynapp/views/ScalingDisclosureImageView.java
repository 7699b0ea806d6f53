/*
 * Image view whose measured width becomes the measured height times the drawable's aspect ratio,
 * less the difference between top and left padding.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ScalingDisclosureImageView extends AppCompatImageView {
	public ScalingDisclosureImageView(Context context) {
		super(context);
	}

	public ScalingDisclosureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalingDisclosureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getDrawable() != null) {
			final int intrinsicHeight = getDrawable().getIntrinsicHeight();
			final int intrinsicWidth = getDrawable().getIntrinsicWidth();

			final int height = getMeasuredHeight();
			int width = getMeasuredWidth();

			// Example: height 48 with a drawable 24 wide and 12 high gives 48/12*24 = 96, and top
			// padding 8 with left padding 4 takes off 4, so the width is 92. A drawable with no
			// intrinsic size keeps the normal width, and without a drawable the normal measurement
			// stands.
			if (intrinsicHeight > 0 && intrinsicWidth > 0) {
				final int padding = getPaddingTop() - getPaddingLeft();

				final int scaledWidth = (int) (height / (float) intrinsicHeight * intrinsicWidth);

				width = scaledWidth - padding;
			}

			setMeasuredDimension(width, height);
		}
	}
}
