package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;

/**
 * CenterCellInverse provides a way of showing a title and a subtitle in a
 * centered way using the inverse center cell layout.
 * 
 */
public class CenterCellInverse extends CenteredTitleCell {
	
	public CenterCellInverse(Context context) {
		super(context);
	}
	
	public CenterCellInverse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterCellInverse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);;
	}

	/**
	 * Differs from CenterCell only in the inverse layout; styling is inherited from
	 * CenteredTitleCell.
	 */
	@Override
	protected int getLayout() {
		return AppResources.LayoutIds.cellcenter_invers_layout;
	}
}
