/*
 * Maps each view to two helpers. binderFor picks the ViewBinder that writes a binding's resolved
 * value into the view, and adapterFor picks the AttributeBinder for its attributes. Each helper is
 * one instance created with the provider and handed to every matching view, so any state a binder
 * kept would be shared across views. Both methods walk instanceof chains in which the order
 * decides the result for a view that matches several classes.
 */
package se.lanteno.dynapp.binder;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import se.lanteno.dynapp.binder.attribute.AttributeBinder;
import se.lanteno.dynapp.binder.attribute.BaseAttributeBinder;
import se.lanteno.dynapp.binder.attribute.ColorAttributeBinder;
import se.lanteno.dynapp.binder.attribute.CompoundButtonBinder;
import se.lanteno.dynapp.binder.attribute.EditableWrapperBinder;
import se.lanteno.dynapp.cell.dynamic.DimensionListener;
import se.lanteno.dynapp.cell.dynamic.carousel.CarouselView;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionView;
import se.lanteno.dynapp.cell.dynamic.collection.DetachAwareRecyclerView;
import se.lanteno.dynapp.cell.dynamic.layout.FrameContainer;
import se.lanteno.dynapp.cell.dynamic.layout.MenuWidthHolder;
import se.lanteno.dynapp.cell.dynamic.view.EditTextScrollView;
import se.lanteno.dynapp.views.SignatureFrame;

/**
 * The default {@link BinderProvider}: picks the binder by the class of the view, the most
 * specific class first (a CompoundButton is also a TextView, a Lottie view also an ImageView).
 */
public class ViewBinderProvider implements BinderProvider {

	private final ViewBinder lottieBinder = new LottieBinder();
	private final ViewBinder imageBinder = new ImageBinder();
	private final ViewBinder checkedBinder = new CheckedBinder();
	private final ViewBinder textBinder = new TextViewBinder();
	private final ViewBinder editTextBinder = new EditTextBinder();
	private final ViewBinder progressBinder = new ProgressBinder();
	private final ViewBinder signatureBinder = new SignatureBinder();
	private final ViewBinder positionBinder = new PositionBinder();
	private final ViewBinder subviewsBinder = new SubviewsBinder();
	private final ViewBinder collectionBinder = new CollectionBinder();
	private final ViewBinder menuBinder = new MenuBinder();
	private final ViewBinder collectionAdapterBinder = new CollectionAdapterBinder();
	private final ViewBinder carouselBinder = new CarouselBinder();

	private final AttributeBinder baseAttributes = new BaseAttributeBinder();
	private final AttributeBinder colorAttributes = new ColorAttributeBinder();
	/**
	 * Fully qualified because this attribute binder has the same simple name as the value binder
	 * TextViewBinder in this package.
	 */
	private final AttributeBinder textAttributes = new se.lanteno.dynapp.binder.attribute.TextViewBinder();
	private final AttributeBinder compoundButtonAttributes = new CompoundButtonBinder();
	private final AttributeBinder editableAttributes = new EditableWrapperBinder();

	/** Null for a view no binder knows. */
	@Override
	public ViewBinder binderFor(View view) {
		// Lottie is tested before ImageView because LottieAnimationView extends it; moving the
		// ImageView test up would give Lottie views the plain image binder.
		if (view instanceof LottieAnimationView) {
			return lottieBinder;
		} else if (view instanceof ImageView) {
			return imageBinder;
		} else if (view instanceof CompoundButton) {
			return checkedBinder;
		} else if (view instanceof TextView) {
			return textBinder;
		} else if (view instanceof EditTextScrollView) {
			return editTextBinder;
		} else if (view instanceof ProgressBar) {
			return progressBinder;
		} else if (view instanceof SignatureFrame) {
			return signatureBinder;
		} else if (view instanceof DimensionListener) {
			return positionBinder;
		} else if (view instanceof FrameContainer) {
			return subviewsBinder;
		} else if (view instanceof CollectionView) {
			return collectionBinder;
		} else if (view instanceof MenuWidthHolder) {
			return menuBinder;
		} else if (view instanceof DetachAwareRecyclerView) {
			return collectionAdapterBinder;
		} else if (view instanceof CarouselView) {
			return carouselBinder;
		}
		// Callers must handle null: a plain View, for example, fails every test above.
		return null;
	}

	/** Every view takes the common attributes (background, border, clickable). */
	@Override
	public AttributeBinder adapterFor(View view) {
		// CompoundButton again comes before TextView so that buttons get compoundButtonAttributes.
		// The ImageView test below also covers Lottie views, which therefore get colorAttributes.
		if (view instanceof CompoundButton) {
			return compoundButtonAttributes;
		} else if (view instanceof TextView) {
			return textAttributes;
		} else if (view instanceof EditTextScrollView) {
			return editableAttributes;
		} else if (view instanceof ImageView || view instanceof ProgressBar) {
			return colorAttributes;
		}
		// Any other view, including one with no value binder, still gets baseAttributes, so this
		// method never returns null.
		return baseAttributes;
	}

}
