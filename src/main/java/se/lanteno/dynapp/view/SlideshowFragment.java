/*
 * Rotates through a list of items on a timer, fading between the two views of an ImageSwitcher.
 * With a "layout" "cell" configured, each tick builds that cell for the current item. Otherwise
 * the item at the index is read as an image file name and shown from the local data store.
 * startSlideshow runs from onResume and schedules a Timer whose task posts showNextSlide to a
 * Handler created in onCreateView, so views change on the main thread; onPause cancels the timer.
 * A theme update reloads the configuration and restarts at the first item.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * Cycles on a timer through the slideshow images, or through item cells when a cell layout is configured.
 */
public class SlideshowFragment extends DynappBaseFragment implements ViewSwitcher.ViewFactory {

	private static final String TAG = SlideshowFragment.class.getSimpleName();

	private ViewSwitcher imageSwitcher;

	private Timer timer;

	private Handler handler;

	/**
	 * Seconds between slides, taken from "period"; startSlideshow multiplies it by 1000, so 10
	 * gives 10000 ms.
	 */
	private int period = 10;

	/**
	 * Position of the next item to show. Every advance is taken modulo content.size(), so with 3
	 * items it runs 0, 1, 2, 0.
	 */
	private int index = 0;

	private ContentArray content;

	private ViewBinder itemBindings;

	private JSONObject bindingsConfig;

	/**
	 * One ViewBinder per resolved item-bindings path, so items that share a path share a binder;
	 * the cache is replaced on each loadConfig.
	 */
	private Map<String, ViewBinder> bindingsCache;

	private DynappDataStore imageResolver;

	/**
	 * Taken from "layout"."cell". When it is non-empty, makeView creates FrameLayouts and
	 * showNextSlide builds cells instead of images.
	 */
	private String cellLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageResolver = new DynappDataStore(getActivity(), sessionKey);

		bindingsCache = new HashMap<>();
	}


	@Override
	public void onResume() {
		super.onResume();

		startSlideshow();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (timer!=null) {
			timer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View parentFragment = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup parentContent = (ViewGroup) parentFragment.findViewById(AppResources.IdRes.content);

		View mainView = inflater.inflate(AppResources.LayoutIds.slideshow, parentContent, true);

		try {
			// Must run before setFactory below, because makeView chooses its view type from
			// cellLayout. On failure, such as an empty item list, the bare parent view is returned
			// and handler stays null, so timer ticks post nothing.
			loadConfig();
		} catch (Exception e) {
			Log.e(TAG, "Unable to load configuration " + getRouteKey(), e);
			return parentFragment;
		}

		Animation inAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		Animation outAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

		imageSwitcher = (ImageSwitcher) mainView.findViewById(AppResources.IdRes.imageSwitcher);
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(inAnim);
		imageSwitcher.setOutAnimation(outAnim);

		timer = new Timer();
		handler = new Handler();

		parentFragment = configureContainer(parentFragment);
		return parentFragment;
	}

	private void loadConfig() throws Exception {
		bindingsCache = new HashMap<>();

		final JSONObject config = getConfig();

		if (config!=null) {
			// The key under which item bindings are looked up defaults to "itembindings" and is
			// parsed into a binding source that is resolved per item.
			bindingsConfig = BindingResolver.parseSource(config.optString("itembindingskey", "itembindings"));
			period = config.optInt("period", 10);

			JSONArray itemBindings = config.optJSONArray("itembindings");
			// Cleared first so that a reload without "itembindings" does not keep the previous
			// binder.
			this.itemBindings = null;

			if (itemBindings!=null) {
				this.itemBindings = new ViewBinder(itemBindings);
			}

			JSONObject layout = config.optJSONObject("layout");

			if (layout!=null) {
				cellLayout = layout.optString("cell");
			}
		}

		content = getItemsContent();

		// Null content becomes an empty array, so the size check below throws in both cases.
		if (content==null) {
			content = new JsonContentArray("[]");
		}

		if (content.size()<1) {
			throw new Exception("No images in slideshow");
		}
	}

	public void startSlideshow() {

		if (timer!=null) {
			timer.cancel();
		}

		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {

				if (handler!=null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showNextSlide();
						}
					});
				}
			}
		};

		// The first run has no delay, so a slide appears as soon as the fragment resumes.
		timer.schedule(doAsynchronousTask, 0, period * 1000);
	}

	public void showNextSlide() {

		// With no activity attached, only the index moves, so the position keeps advancing while
		// nothing is drawn.
		if (getActivity()==null) {
			index = (index + 1) % content.size();
			return;
		} else if (content==null || content.size()<1) {
			return;
		}

		if (!TextUtils.isEmpty(cellLayout)) {
			ContentNode contentItem = content.getItem(index);
			// The layout name may contain bindings, which are resolved against the current item.
			final String layoutName = BindingResolver.resolveString(getActivity(), cellLayout, contentItem);

			// getNextView is the hidden child the switcher fades to next; its contents are
			// replaced and then shown.
			FrameLayout cellView = (FrameLayout) imageSwitcher.getNextView();

			final ViewBinder itemBindings = resolveItemBindings(contentItem);

			View cell = UIBuilderFactory.getActionHandler(getActivity()).createView(getActivity(), cellView, layoutName, AppResources.LayoutIds.celldefault, itemBindings, contentItem, null);

			cellView.removeAllViews();
			cellView.addView(cell);

			imageSwitcher.showNext();
			index = (index + 1) % content.size();
			return;
		}

		try {

			// Only a JsonContentArray is read as image names. For any other content the index
			// still advances below, but nothing is shown.
			if (content instanceof JsonContentArray) {
				JSONArray images = content.toJson();
				final String imageFile = images.optString(index);

				// A missing file is skipped: the index moves before returning, so the next tick
				// tries the following entry.
				if (imageFile==null || !imageResolver.existsLocally(imageFile)) {
					Log.w(TAG, "Slideshow image " + imageFile + " + not found.");
					index = (index + 1) % content.size();
					return;
				}

				ImageView imageView = (ImageView) imageSwitcher.getNextView();
				imageView.setImageURI(imageResolver.getUri(imageFile));
				imageSwitcher.showNext();
			}

			index = (index + 1) % content.size();
		} catch (IOException e) {
			// The index is not advanced here, so the next tick retries the same image.
			Log.w(TAG, "Failed to open slideshow image.", e);
		}

	}

	private ViewBinder resolveItemBindings(ContentNode contentItem) {
		ViewBinder itemBindings;

		// bindingsConfig is resolved against the item to give a path into the configuration. Paths
		// that find nothing give ViewBinder.EMPTY and are not cached, so they are looked up again
		// on every slide.
		String itemBindingsPath = BindingResolver.resolveString(getActivity(), bindingsConfig, contentItem);

		if (TextUtils.isEmpty(itemBindingsPath)) {
			Log.w(TAG, "No item bindings key for item " + contentItem);
			itemBindings = ViewBinder.EMPTY;
		} else {

			itemBindings = bindingsCache.get(itemBindingsPath);

			if (itemBindings == null) {
				// Not cached, load item bindings
				JSONArray itemBindingsArray = JsonUtils.getJsonArrayByPath(getConfig(), itemBindingsPath);
				if (itemBindingsArray == null) {
					Log.w(TAG, "No item bindings for item " + contentItem);
					itemBindings = ViewBinder.EMPTY;
				} else {
					itemBindings = new ViewBinder(itemBindingsArray);
					// Cached binders carry the display mode that was current when they were first
					// built.
					itemBindings.setState(getDisplayMode());
					bindingsCache.put(itemBindingsPath, itemBindings);
				}
			}
		}

		return itemBindings;
	}

	@Override
	public View makeView() {

		View result;
		// The switcher calls this for each of its two children; the view type must match what
		// showNextSlide casts getNextView to.
		if (!TextUtils.isEmpty(cellLayout)) {
			result = new FrameLayout(getActivity());
			result.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			ImageView imageView = new ImageView(getActivity());

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			result = imageView;
		}

		return result;
	}

	@Override
	public void onThemeUpdated(String themeName) {
		super.onThemeUpdated(themeName);

		try {
			loadConfig();
			// Restarts at the first item and shows it immediately; after this call the index is 1.
			index = 0;
			showNextSlide();
		} catch (Exception e) {
			Log.e(TAG, "Unable to load configuration " + getRouteKey(), e);
		}
	}

	/**
	 * Creates the fragment with its action attached and reports DETAIL as its screen type.
	 */
	public static class SlideshowFactory implements ScreenProvider {

		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}

		public SlideshowFragment create(Action action) {
			return (SlideshowFragment) attachAction(new SlideshowFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
	}
}
