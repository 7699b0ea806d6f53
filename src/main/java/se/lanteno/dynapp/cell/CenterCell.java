package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;

/**
 * CenterCell provides a way of showing a title and a subtitle in a centered way.
 * 
 */
public class CenterCell extends CenteredTitleCell {

	public CenterCell(Context context) {
		super(context);
	}
	
	public CenterCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * CenteredTitleCell inflates the returned layout; GridCellCenter reuses this layout with its
	 * own styling.
	 */
	@Override
	protected int getLayout() {
		return AppResources.LayoutIds.cellcenter_layout;
	}	
}
