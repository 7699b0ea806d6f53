/*
 * Shows one content image and sets a share intent for it. onCreateView picks the view type, then
 * loadConfig resolves the content id to a URI, through the content loader when it holds the item
 * and otherwise by parsing the id itself, loads the image and rebuilds the share intent. For the
 * zoomable view, the library's onReady callback triggers loadContentProvider, which measures two
 * reference scales and applies the config's "alignment". onThemeUpdated repeats loadConfig. The
 * share intent points at a content URI under the app's package, with a MIME type taken from the
 * id's extension.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * Shows a single image. When contained it uses a center-cropped ImageView; otherwise it uses the
 * zoomable SubsamplingScaleImageView, whose events this class receives.
 */
public class ImageFragment extends ShareableFragment implements com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEventListener, ThemeUpdateListener {
	private static final String TAG = ImageFragment.class.getSimpleName();
	/**
	 * Holds either an ImageView or a SubsamplingScaleImageView; later code branches on its runtime
	 * type.
	 */
	private View imageView;
	/**
	 * Frame holding the image; its width and height feed the alignment math.
	 */
	private FrameLayout container;
	
	public static class ImageFragmentFactory implements ScreenProvider {
		/**
		 * Chooses between full-screen and detail screen types for the fragments created.
		 */
		private boolean fullscreen;

		/**
		 * Defaults to detail screens.
		 */
		public ImageFragmentFactory() {
			this(false);
		}
		
		public ImageFragmentFactory(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		public ImageFragment create(Action action) {
			return (ImageFragment) attachAction(new ImageFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return fullscreen ? ScreenType.FULLSCREEN : ScreenType.DETAIL;
		}

		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createdView = super.onCreateView(inflater, container, savedInstanceState);
		this.container = (FrameLayout) inflater.inflate(AppResources.LayoutIds.image, (ViewGroup) createdView.findViewById(AppResources.IdRes.content), true);
		
		if (isContained()) {
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView = view;
		} else {
			com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView zoomImageView = new com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView(getActivity());
			zoomImageView.setOnImageEventListener(this);
			imageView = zoomImageView;
		}

		imageView.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		// The image source is set before the view joins the container; for the zoomable view,
		// alignment only happens later in onReady.
		loadConfig();
		this.container.addView(imageView);
		
		return configureContainer(createdView);
	}
	
	@Override
	protected boolean isShareable() {
		// Sharing is offered only when the page context holds the resolved content locally.
		return getPageContext().existsLocally(resolveContentId());
	}
	
	private void loadConfig() {
		String contentId = resolveContentId();
		// With a null id nothing is loaded and the share intent is not rebuilt.
		if (contentId != null) {
			Uri uri = null;
			if (getContentLoader().hasItem(contentId)) {
				try {
					uri = getContentLoader().getUri2(contentId);
				} catch (IOException e) {
					Log.e(TAG, "Failed to load image.");
				}
			} else {
				// Ids that the loader does not hold are used as URIs themselves.
				uri = Uri.parse(contentId);
			}
			if (uri != null) {
				// ImageView ignores a URI equal to its current one, so it is cleared first to
				// force a reload; the zoomable view is recycled before it takes the new source.
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageURI(null);
					((ImageView) imageView).setImageURI(uri);
				} else if (imageView instanceof com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) {
					((com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) imageView).recycle();
					((com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) imageView).setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri)); 
				}
			}
			// Runs even when no URI resolved, since the share intent depends only on the content
			// id.
			isDirty();
		}
	}

	@Override
	protected void isDirty() {
		String contentId = resolveContentId();
		
		// The MIME type comes from the id's file extension; an unknown extension gives a null
		// type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(contentId);
        // The stream URI combines the package name, the DataItemContentProvider authority suffix
        // and the raw content id.
        Uri uri = Uri.parse("content://" + getActivity().getPackageName() + ".DataItemContentProvider" + "/" + contentId);
      
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setShareIntent(share);
	}

	@Override
	public void onThemeUpdated(String contentKey) {
		Log.d(TAG, "Reloading image");
		// Reloads the image and rebuilds the share intent from the current content id.
		loadConfig();
	}
	
	private void loadContentProvider() {
		JSONObject config = getConfig();
		// Only the zoomable view is aligned, and only when a config exists.
		if (config != null && imageView instanceof com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) {
			com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView zoomImageView = (com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) imageView;
			float currentScale = zoomImageView.getScale();
			PointF currentCenter = zoomImageView.getCenter();
			float imageWidth = zoomImageView.getSWidth();
			// Half the visible width in source pixels, the distance from the view center to its
			// edge; e.g. a 1000 px container at scale 0.5 gives 1000 / (0.5 * 2) = 1000.
			float viewWidth = container.getWidth() / (currentScale * 2);
			// Capped at the image width so a small image is not shifted past its own size.
			float maxX = Math.min(imageWidth, viewWidth);
			float imageHeight = zoomImageView.getSHeight();
			float viewHeight = container.getHeight() / (currentScale * 2);
			float maxY = Math.min(imageHeight, viewHeight);
			// Offset between the current center and that half-width; the edge alignments below
			// move the center by it.
			float frameX = Math.abs(currentCenter.x - maxX);
			float frameY = Math.abs(currentCenter.y - maxY);
			
			zoomImageView.setMinimumDpi(1);
			// Measure the scale of each minimum scale type
			zoomImageView.setMinimumScaleType(1);
			// Reads the scale the view takes after its minimum scale type changes.
			float fitCenterScale = zoomImageView.getScale();
			
			zoomImageView.setMinimumScaleType(2);
			float centerCropScale = zoomImageView.getScale();

			zoomImageView.setMinimumScaleType(3);
			// Allows zooming from the smallest of the current and two measured scales up to
			// centerCropScale, so the current scale stays in range.
			zoomImageView.setMaxScale(centerCropScale);
			zoomImageView.setMinScale(Math.min(currentScale, Math.min(fitCenterScale, centerCropScale)));

			// Restores the scale and center captured before the measurements changed them.
			zoomImageView.setScaleAndCenter(currentScale, currentCenter);
		
			// A missing or unknown alignment keeps that restored view.
			String alignment = config.optString("alignment", "");
			if (alignment.equals("zoomable")) {
				zoomImageView.setZoomEnabled(true);
				zoomImageView.setPanEnabled(true);
				zoomImageView.setPanLimit(1);
				// Zoomable mode pans within the image and cannot zoom out past the fit-center
				// scale.
				zoomImageView.setMinScale(fitCenterScale);
				zoomImageView.setScaleAndCenter(fitCenterScale, currentCenter);
			} else if (alignment.equals("fill")) {
				zoomImageView.setScaleAndCenter(fitCenterScale, currentCenter);
				// Stretches each axis separately by the view's own transform, on top of the
				// fit-center scale, so the image spans the whole container.
				zoomImageView.setScaleX(container.getWidth() / (imageWidth * fitCenterScale));
				// E.g. a container 1600 px high, an image 3000 px high and fitCenterScale 0.5 give
				// a Y factor of 1600 / 1500, about 1.07.
				zoomImageView.setScaleY(container.getHeight() / (imageHeight * fitCenterScale));
			} else if (alignment.equals("aspectfit")) {
				zoomImageView.setScaleAndCenter(fitCenterScale, currentCenter);
			} else if (alignment.equals("aspectfill")) {
				zoomImageView.setScaleAndCenter(centerCropScale, currentCenter);
				
			} else if (alignment.equals("center")) {
				// Center keeps the current scale and center unchanged.
				zoomImageView.setScaleAndCenter(currentScale, currentCenter);
			} else if (alignment.equals("top")) {
				// Edge and corner alignments keep the scale and move the center by frameY and/or
				// frameX toward the named side.
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x, currentCenter.y - frameY));
				
			} else if (alignment.equals("bottom")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x, currentCenter.y + frameY));
				
			} else if (alignment.equals("left")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - frameX, currentCenter.y));
				
			} else if (alignment.equals("right")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + frameX, currentCenter.y));
				
			} else if (alignment.equals("topleft")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - frameX, currentCenter.y - frameY));
				
			} else if (alignment.equals("topright")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + frameX, currentCenter.y - frameY));
			} else if (alignment.equals("bottomleft")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - frameX, currentCenter.y + frameY));
			} else if (alignment.equals("bottomright")) {
				zoomImageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + frameX, currentCenter.y + frameY));
			} 		
		}
	}
	
	@Override
	public void onReady() {
		// Alignment needs the source size and measured scales, which are available once the view
		// reports ready.
		loadContentProvider();
	}
	/**
	 * The remaining listener callbacks do nothing here.
	 */
	@Override
	public void onImageLoaded() {
	}
	@Override
	public void onPreviewLoadError(Exception e) {
	}
	@Override
	public void onImageLoadError(Exception e) {
	}
	@Override
	public void onTileLoadError(Exception e) {
	}
	@Override
	public void onPreviewReleased() {
	}
}
