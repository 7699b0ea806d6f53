/*
 * Supplies a ViewPager with one page per menu entry, plus the page titles and tab icons. getItem
 * turns an entry into a contained action, asks the action handler for its screen and attaches the
 * shared ParallaxLayout to it. The cast requires that screen to be a DynappBaseFragment. As a
 * FragmentStatePagerAdapter, it lets pages that leave the window be destroyed and later rebuilt
 * through getItem. createDrawable loads an entry's icon through a DynappDataStore and scales it to
 * the requested size.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.menu.MenuEntry;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.view.DrawableFactory;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter implements DrawableFactory
{
	private static final String TAG = TabPagerAdapter.class.getSimpleName();

	private Context context;
	private List<MenuEntry> items;
	/**
	 * Used only to open icon streams in createDrawable.
	 */
	private DynappDataStore iconLoader;

	private ParallaxLayout parallaxLayout;

	public TabPagerAdapter(Context context, FragmentManager fm, List<MenuEntry> items,
		ParallaxLayout parallaxLayout)
	{
		super(fm);
		this.context = context;
		// The list is held by reference, and getCount reads its size on each call.
		this.items = items;
		iconLoader = new DynappDataStore(context);
		this.parallaxLayout = parallaxLayout;
	}

	@Override
	public Fragment getItem(int position)
	{
		MenuEntry item = items.get(position);
		DynappBaseFragment fragment = (DynappBaseFragment)UIBuilderFactory.getActionHandler(context)
			.getDialogFragment(item.buildAction(context, ScreenType.CONTAINED, ScreenType.CONTAINED));

		fragment.setParallaxLayout(parallaxLayout);

		return fragment;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return items.get(position).getTitle();
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.DrawableFactory#createDrawable(int, int, int)
	 */
	@Override
	public Drawable createDrawable(int i, int width, int height)
	{
		MenuEntry item = items.get(i);
		if (!TextUtils.isEmpty(item.getIcon()))
		{
			try
			{
				InputStream in = iconLoader.openStream(item.getIcon());
				Bitmap bitmap;
				try
				{
					bitmap = BitmapFactory.decodeStream(in);
				}
				finally
				{
					// Closed in finally even when decoding throws.
					in.close();
				}
				// Image data that cannot be decoded gives null, so that tab gets no icon.
				if (bitmap == null)
				{
					return null;
				}
				// Scales to exactly width by height without keeping the aspect ratio, unlike
				// BottomTabFragment.loadIcon. For example, 96x48 becomes 32x32.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				return new BitmapDrawable(context.getResources(), bitmap);
			}
			catch (IOException e)
			{
				// A read failure is logged and null is returned below.
				Log.e(TAG, "Could not load icon", e);
			}
		}

		return null;
	}
}
