/*
 * TabLayout that tints the icons of existing tabs and assigns them. setTabIcons walks the drawable
 * list by index. It gives each non-null drawable a tint list, inactiveColor for unselected and
 * activeColor for selected, and sets it on the tab at the same position.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.util.List;

public class DynappTabLayout extends TabLayout
{
	public DynappTabLayout(Context context)
	{
		super(context);
	}

	public DynappTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DynappTabLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setTabIcons(List<Drawable> drawables, int inactiveColor, int activeColor)
	{
		if ((drawables != null) && !drawables.isEmpty())
		{
			int[] iconColors = new int[] { inactiveColor, activeColor };
			for (int i = 0; i < drawables.size(); i++)
			{
				Drawable drawable = drawables.get(i);
				// Null entries are skipped, so that tab keeps its current icon.
				if (drawable != null)
				{
					// A new ColorStateList is built for each drawable, always from the same two
					// colors, and applied to the drawable passed in.
					android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, createColorStateList(iconColors));
					setTabDrawable(drawable, i);
				}
			}
		}
	}

	private ColorStateList createColorStateList(int[] iconColors)
	{
		// Unselected tabs take the first color and the selected tab takes the second, matching the
		// order of iconColors.
		int[][] states = new int[][] {
			new int[] { -android.R.attr.state_selected },
			new int[] { android.R.attr.state_selected }
		};

		return new ColorStateList(states, iconColors);
	}

	private void setTabDrawable(Drawable drawable, int position)
	{
		TabLayout.Tab tab = getTabAt(position);
		// Positions past the last tab give null from getTabAt and are skipped, so extra drawables
		// are ignored.
		if (tab != null)
		{
			tab.setIcon(drawable);
		}
	}
}
