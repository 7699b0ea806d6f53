/*
 * Displays a read-only form field made of an optional image and a label, both filled through a
 * ViewBinder built from the field data. The constructors inflate the inner layout and find the
 * label and image views. init builds the binding items, applies them against the content node
 * using the form's binder state, and then may scale the image down or up to a maximum height. bind
 * styles the label from the stored field data, so init must come first. The factory pairs the view
 * with a PlainTextField state.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Configuration is done using the following attributes:
 * 
 * image (json/string):
 *   json object with the image binding, or a string with the image source
 * 
 * label:
 *   string containing the label for the field
 * 
 * maximageheight:
 *   optional maximum height of the image in dp
 */
public class ImageField extends LinearLayout implements FormField {
	private static final String logTag = ImageField.class.getSimpleName(); 
	
	TextView labelView;
	ImageView imageView;
	
	public static class ImageFieldFactory implements FieldFactory {
		@Override
		public Set<String> getKeys() {
			return SetUtils.setOf("image");
		}
		
		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(AppResources.LayoutIds.image_field, parent, false);
		}
		
		@Override
		public FieldState createField(Context context, JSONObject fieldData, ContentNode viewNode, FormContext formContext) {
			return new PlainTextField(context, fieldData, viewNode);
		}
	}

	@TargetApi(11)
	public ImageField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews();
	}

	public ImageField(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews();
	}

	public ImageField(Context context) {
		super(context);
		
		initViews();
	}
	
	private void initViews() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(AppResources.LayoutIds.image_field_layout, this, true);
		
		labelView = (TextView)findViewById(AppResources.IdRes.label);
		imageView = (ImageView)findViewById(AppResources.IdRes.fieldImage);
	}
	
	@Override
	public FieldListener getFieldStateListener() {
		return null;
	}
	
	@Override
	public void setFieldState(FieldState fieldState) {
		// No state
	}
	
	/**
	 * Field data kept by init for bind.
	 */
	JSONObject data;
	
	@Override
	public void init(FormListener formContext, JSONObject fieldData, ContentNode contentNode) {
		data = fieldData;
		try {
			JSONArray items = new JSONArray();
			
			// image may be a binding object used as is, or a plain string turned into a source
			// with BindingResolver.parseSource; an empty string gives no image item.
			JSONObject image = fieldData.optJSONObject("image");
			if (image == null) {
				String imageString = fieldData.optString("image");
				if (!TextUtils.isEmpty(imageString)) {
					image = new JSONObject();
					image.put("source", BindingResolver.parseSource(imageString));
				}
			}
			
			if (image != null) {
				// Tags the binding with the view name fieldimage; the label item below is added in
				// every case, even with an empty label.
				image.put("view", "fieldimage");
				items.put(image);
			}

			JSONObject label = new JSONObject();
			label.put("source", BindingResolver.parseSource(fieldData.optString("label", "")));
			label.put("view", "label");
			items.put(label);
			
			ViewBinder binder = new ViewBinder(items);
			binder.setState(formContext.getBinder());
			binder.applyBindings(getContext(), this, contentNode);
		} catch (JSONException e) {
			Log.e(logTag, "Failed to bind view");
		}
		
		// maximageheight is in dp, and 0, which is also the result when the key is missing, means
		// no limit.
		int height = fieldData.optInt("maximageheight", 0);
		if (height != 0) {
			height = ViewUtils.dpToPx(getContext(), height);
			
			imageView.setMaxHeight(height);
			
			Drawable drawable = imageView.getDrawable();
			
			// Scaling happens only when the binding has already put a drawable on the image view.
			if (drawable != null) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				// Keeps the aspect ratio at the new height: a 400x200 bitmap with a 100 dp limit
				// at 3 pixels per dp gives height 300 and width ceil(2.0 x 300) = 600. A smaller
				// bitmap is scaled up the same way.
				int width = (int)Math.ceil((float)bitmap.getWidth() / bitmap.getHeight() * height);
				
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				
				BitmapDrawable scaledDrawable = new BitmapDrawable(getResources(), bitmap);
				imageView.setImageDrawable(scaledDrawable);
				
				imageView.setMaxWidth(width);
			}
		}
	}
	
	@Override
	public void bind(ThemeResources resources) {
		applyLabelStyle(resources, labelView);
	}
	
	private void applyLabelStyle(ThemeResources resources, TextView textView) {
		textView.setTextColor(resources.getColorOrDefault(data.optString("labelColor", "formText")));
		resources.applyFont(textView, data.optString("labelFont", "formText"));
	}
}
