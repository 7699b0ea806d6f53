/*
 * A ViewFlipper card that inflates a layout chosen by the subclass, styles its titles and flip
 * icons from the app theme, and then waits for its first pre-draw that has a width and a front
 * child. At that point it sizes the front and rear frames to a fixed height-to-width ratio,
 * centred inside a 16dp inset, and wires both flip buttons to a left-right flip. It then sizes the
 * rear title from the rear frame's height. It also stores a screen-type affinity that starts as
 * UNKNOWN and is only set and read here.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.IOException;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.animation.Flipper;

public abstract class FlipCard extends ViewFlipper {

	protected ThemeResources theme;
	private ScreenType originAffinity = ScreenType.UNKNOWN;

	public FlipCard(Context context) {
		super(context);
		initialize(context);
	}

	public FlipCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Runs from the constructors, so getLayout is called before any subclass constructor body or
	 * field initializer has run; overrides must not depend on subclass fields.
	 */
	protected void initialize(Context context) {
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Card sizing needs real dimensions, so it waits until width is non-zero
						// and the front frame has been inflated.
						boolean preventDraw = false;
						if (getWidth() != 0) {
							// Wait until the front child exists before
							// laying out the card
							RelativeLayout front = (RelativeLayout) findViewById(IdRes.front);
							if (front != null) {
								preventDraw = true;
								// Removing the listener first makes the sizing run once; returning
								// false then cancels this drawing pass, so the new margins are
								// laid out before anything is drawn.
								getViewTreeObserver().removeOnPreDrawListener(
										this);
								setupMargins();
								bindFlipButtons();
								sizeRearTitle();
							}
						}
						// Returning false prevents draw
						return !preventDraw;
					}
				});

		theme = ThemeManager.getTheme(context);
		applyTheme();

	}

	/**
	 * Must run after setupMargins, because it reads the rear frame's top margin set there; for
	 * example, a 1000px-high card with a 147px top margin gives (1000 - 294) * 0.2083, which is
	 * 147px, for the title.
	 */
	private void sizeRearTitle() {
		View reartitle = findViewById(IdRes.reartitle);
		View rear = findViewById(IdRes.rear);
		if (reartitle != null && rear != null) {
			LayoutParams lp = (LayoutParams) rear.getLayoutParams();
			int height = getHeight() - lp.topMargin * 2;
			reartitle.getLayoutParams().height = (int) (height * 0.20833333333333334);
		}
	}

	/**
	 * When front item has a calculated width, we can set margins for front and
	 * rear frames
	 */
	private void setupMargins() {

		setupMarginsForView(IdRes.front);
		setupMarginsForView(IdRes.rear);

	}

	/**
	 * Sets margins for view with given resource id
	 * 
	 * @param viewResId
	 */
	private void setupMarginsForView(int viewResId) {
		// The frame's LayoutParams are the FrameLayout kind that ViewFlipper inherits. Example
		// with a 32px inset: a card 600 wide and 1000 high gives 936 / 536 = 1.75. That is above
		// the ratio, so the width stays 536, the height becomes 706 and the top and bottom margins
		// are (1000 - 706) / 2 = 147. A card 1000 wide and 600 high gives 0.57, so the height
		// stays 536, the width becomes 406 and the side margins are 297.
		View view = this.findViewById(viewResId);
		RelativeLayout relativeLayout = ((RelativeLayout) view);
		LayoutParams lp = ((LayoutParams) relativeLayout.getLayoutParams());
		int pxSideMargin = ViewUtils.dpToPx(getContext(), 16);
		// Card height to width ratio
		double cardRatio = 1.3175355450236967;
		// Calculate actual card ratio
		double actualCardRatio = (float) (getHeight() - 2 * pxSideMargin)
				/ (getWidth() - 2 * pxSideMargin);
		// If actual ratio > expected ratio the card is too tall, so we
		// compute top and bottom margins
		if (actualCardRatio > cardRatio) {
			int width = getWidth() - 2 * pxSideMargin;
			int height = (int) ((double) width * cardRatio);
			int heightMargin = (getHeight() - height) / 2;
			lp.setMargins(pxSideMargin, heightMargin, pxSideMargin,
					heightMargin);
		}
		// otherwise we compute left and right margins
		else {
			int height = getHeight() - 2 * pxSideMargin;
			int width = (int) ((double) height / cardRatio);
			int widthMargin = (getWidth() - width) / 2;
			lp.setMargins(widthMargin, pxSideMargin, widthMargin, pxSideMargin);
		}
		relativeLayout.setLayoutParams(lp);
	}

	/**
	 * Both flip and flipback must exist in the inflated layout, or the lookup returns null and
	 * this throws; both buttons trigger the same left-right flip.
	 */
	protected void bindFlipButtons() {
		findViewById(IdRes.flipback)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Flipper.flip(FlipCard.this,
								Flipper.FlipDirection.LEFT_RIGHT);

					}
				});
		findViewById(IdRes.flip)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Flipper.flip(FlipCard.this,
								Flipper.FlipDirection.LEFT_RIGHT);

					}
				});
	}

	/**
	 * The theme field must be assigned before this runs. Each icon loads on its own, and on a null
	 * result or an IOException that icon keeps whatever the layout gave it.
	 */
	protected void applyTheme() {
		// Style texts
		ThemeViewStyler viewStyler = new ThemeViewStyler(getContext(), theme,
				this);
		viewStyler.setTextViewStyle(IdRes.fronttitle, "cardTitle");
		viewStyler.setTextViewStyle(IdRes.frontsubtitle, "cardSubtitle");
		viewStyler.setTextViewStyle(IdRes.reartitle, "cardTitle");

		try {
			Drawable flipIcon = theme
					.loadImageDrawable(getContext(), "buttonFlip");
			if (flipIcon != null)
				((ImageView) findViewById(IdRes.flip))
						.setImageDrawable(flipIcon);

		} catch (IOException e) {
		}
		try {
			Drawable flipIcon = theme.loadImageDrawable(getContext(),
					"buttonUnflip");
			if (flipIcon != null)
				((ImageView) findViewById(IdRes.flipback))
						.setImageDrawable(flipIcon);

		} catch (IOException e) {
		}
	}

	protected abstract int getLayout();

	public void setOriginAffinity(ScreenType originAffinity) {
		this.originAffinity = originAffinity;
	}

	public ScreenType getOriginAffinity() {
		return originAffinity;
	}

}
