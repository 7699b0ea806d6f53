/*
 * Keeps a form field's image value as a JSON array of local file URI strings, either one image or
 * several depending on configuration. The value can come from a configured binding resolved at
 * construction, from a string passed to setValue2, from the gallery or from the camera. Background
 * tasks decode and shrink each image, rewrite it as a JPEG temp file in the external cache
 * directory, and then update values and the view listener on the UI thread. onResult and
 * removeValue record the previous raw value in the ValueHolder before changing anything, and
 * validate compares the current raw value against it.
 */
package se.lanteno.dynapp.view.form;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.image.ImageUtils;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public class ImageInputField implements FieldState, FieldValidator,
		IntentDelegate.ActivityResultListener {
	private final static String TAG = ImageInputField.class.getSimpleName();

	private static final int REQUEST_CODE_PICK_IMAGE = 5232;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 5233;
	private static final int REQUEST_CODE_PICK_IMAGE_MULTIPLE = 5234;
	
	public interface ImageFieldView extends FieldListener {
		void setImage(String imageUri);
		void setValues(JSONArray values);
		void setError(String error);
		void setLoading(boolean loading);
		void showLoading();
	}

	private ImageFieldView listener;
	private String error;
	private Context context;

	private boolean required;
	private JSONArray values;
	private int jpegQuality;
	private int maxSize;
	private boolean multiple;

	private File tempFile;
	private boolean encodeToBase64;

	private ValueHolder validator;

	public ImageInputField(Context context, JSONObject configuration,
			ContentNode content, FormContext formContext) {
		this.context = context;
		validator = new ValueHolder();
		required = configuration.optBoolean("required", false);
		// Named levels map to fixed JPEG qualities; for example "75" gives 75, while "abc" throws
		// NumberFormatException and falls back to 90.
		String qualityValue = configuration.optString("quality", "");
		if(qualityValue.equals("low")) {
			jpegQuality = 45;
		} else if(qualityValue.equals("medium")) {
			jpegQuality = 67;
		} else if(TextUtils.isEmpty(qualityValue) || qualityValue.equals("high")) {
			jpegQuality = 90;
		} else {
			// A numeric quality outside 0..100 falls back to the default
			try {
				int provided = Integer.parseInt(qualityValue);
				if(provided >= 0 && provided <= 100) {
					jpegQuality = provided;
				} else {
					jpegQuality = 90;
				}
			} catch(NumberFormatException e) {
				jpegQuality = 90;
			}
		}
		// A value of -1 or any other value that is not positive means no configured limit, because
		// decodeScaledBitmap applies maxSize only when it is above zero.
		maxSize = configuration.optInt("maxsize", -1);
		multiple = configuration.optBoolean("multiple", false);
		// A persistent form makes getValue return the first image as Base64 JPEG data instead of
		// its file URI, but only in single-image mode.
		encodeToBase64 = formContext.isPersistent();
		// The bound value is resolved on the thread pool, so values stays null until the task
		// hands its result to setValue2.
		new ResolveValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configuration, content);
	}

	public JSONArray getValues() {
		return values;
	}

	@Override
	public void setListener(FieldListener listener) {
		this.listener = (ImageFieldView) listener;
	}

	@Override
	public boolean isValid() {
		boolean isValid;
		if (required && (values == null || values.length() == 0)) {
			setError("This field is required");
			isValid = false;
		} else {
			setError(null);
			isValid = true;
		}
		return isValid;
	}

	@Override
	public boolean validate() {
		return !validator.matches(getRawValue());
	}

	@Override
	public Object getValue() {
		Object value;
		if (this.values != null) {
			if (this.encodeToBase64 && !multiple) {
				value = encodeUriToBase64(Uri.parse(this.values
						.optString(0)));
			} else {
				if(multiple) {
					value = this.values.toString();
				} else {
					value = this.values.optString(0, null);
				}
			}
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public Object getRawValue() {
		if(values != null) {
			return values.toString();
		}
		return null;
	}

	@Override
	public void setValue2(String value) {
		if (TextUtils.isEmpty(value)) {
			removeValue(-1);
		} else {
			new ParseValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, value);
		}
	}

	@Override
	public void notifyListener() {
		listener.setError(error);
		if(multiple) {
			listener.setValues(values);
		} else {
			listener.setImage(values != null ? values.optString(0) : null);
		}
	}

	/**
	 * Results come back through onResult, because this field is passed to IntentDelegate as the
	 * result listener.
	 */
	private void startActivityForResult(Intent intent, int requestCode) {
		if (context instanceof android.support.v4.app.FragmentActivity) {
			IntentDelegate.showIntent(((android.support.v4.app.FragmentActivity) context), intent,
					requestCode, this);
		} else {
			Log.e(TAG, "Could not start activity");
		}
	}

	/**
	 * Returns false without launching anything when no installed app can handle the intent.
	 * Multiple mode uses GET_CONTENT with the allow-multiple extra so that results can arrive as
	 * ClipData.
	 */
	public boolean pickImage() {
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		if(multiple) {
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		} else {
			pickIntent.setAction(Intent.ACTION_PICK); 
		}
		if (pickIntent.resolveActivity(context.getPackageManager()) != null) {
			startActivityForResult(pickIntent, multiple ? REQUEST_CODE_PICK_IMAGE_MULTIPLE : REQUEST_CODE_PICK_IMAGE);
			return true;
		} else {
			return false;
		}
	}

	private File getCacheDirectory() {
		return context.getExternalCacheDir();
	}

	private File createTempFile() throws IOException {
		// Each call creates a new uniquely named .jpg file; the same helper is used for camera
		// output and for every re-saved bitmap.
		return File.createTempFile("temp", ".jpg", getCacheDirectory());
	}

	/**
	 * The temp file is kept in tempFile across the camera round trip, because onResult needs it to
	 * locate the captured image. The camera app reaches that file through a FileProvider URI whose
	 * authority is the package name plus a resource suffix, with read and write grants.
	 */
	public boolean captureImage() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
			tempFile = null;
			try {
				tempFile = createTempFile();
			} catch (IOException ex) {
				Log.w(TAG, "Could not create file", ex);
				return false;
			}
			if (tempFile != null) {
				Uri uri = FileProvider.getUriForFile(
						context, context.getPackageName() + context.getString(AppResources.string.file_provider_suffix),
						tempFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(takePictureIntent,
						REQUEST_CODE_CAPTURE_IMAGE);
				return true;
			}
		}
		return false;
	}

	private void setError(String error) {
		this.error = error;
		if (listener != null) {
			listener.setError(error);
		}
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// Records the value from before this result changes it, so validate can compare.
		validator.setOnce(getRawValue());
		// The value is recorded before the request code is checked, so cancelled or unrelated
		// results are recorded too while leaving values unchanged.
		if(REQUEST_CODE_PICK_IMAGE == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				new LoadBitmapTask().execute(data.getData());
			}
		} else if(REQUEST_CODE_PICK_IMAGE_MULTIPLE == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				ClipData clipData = data.getClipData();
				// Some pickers return a single selection only through getData even in multiple
				// mode, so that path falls back to the single-image loader.
				if (clipData != null) {
					new ClipDataTask().execute(clipData);
				} else {
					new LoadBitmapTask().execute(data.getData());
				}
			}
		} else if(REQUEST_CODE_CAPTURE_IMAGE == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				// The camera may still be writing the file, so WaitForFileTask polls it before
				// loading; tempFile is cleared so a later capture starts fresh.
				new WaitForFileTask().execute(Uri.fromFile(tempFile));
				tempFile = null;
			}
		}
	}

	/**
	 * Index -1 clears every image; any other index removes one entry through JsonUtils.removeAt.
	 * The listener is reset in both single and multiple presentation.
	 */
	public void removeValue(int index) {
		validator.setOnce(getRawValue());
		if(index == -1) {
			values = null;
		} else {
			values = JsonUtils.removeAt(values, index);
		}
		if(listener != null) {
			listener.setImage(null);
			listener.setValues(values);
			listener.setLoading(false);
		}
	}

	public boolean hasValue() {
		return this.values != null && this.values.length() > 0;
	}

	/**
	 * Decodes the image at full size and returns null when the stream cannot be opened or decoded.
	 * NO_WRAP keeps the Base64 output on a single line.
	 */
	private String encodeUriToBase64(Uri uri) {
		if (uri != null) {
			InputStream inputStream = null;
			try {
				inputStream = context
						.getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if (bitmap == null) {
					return null;
				}
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bs);
				bitmap.recycle();
				return Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found for inputimage");
			} finally {
				IoUtils.closeQuietly(inputStream);
			}
		}
		return null;
	}

	/**
	 * For example, 4000x3000 gives ratios 1.5 (height) and 2.0 (width), so the width wins and the
	 * result is 2000x1500. A side of exactly 2000 gives a ratio of 1, which is not below 1, so a
	 * same-size copy is still created.
	 */
	private static Bitmap scaleDown(Bitmap realImage) {
		// Limits the longest side of the image to 2000 pixels.
		double maxPixels = 2000d;
		double ratio;
		double ratioHeight = realImage.getHeight() / maxPixels;
		double ratioWidth = realImage.getWidth() / maxPixels;
		if (ratioHeight < 1 && ratioWidth < 1) {
			return realImage;
		} else {
			if (ratioHeight > ratioWidth) {
				ratio = ratioHeight;
				int newWidth = (int)(realImage.getWidth() / ratio);
				return Bitmap.createScaledBitmap(realImage, newWidth, 2000, false);
			} else {
				ratio = ratioWidth;
				int newHeight = (int)(realImage.getHeight() / ratio);
				return Bitmap.createScaledBitmap(realImage, 2000, newHeight, false);
			}
		}

	}

	/**
	 * For example, maxSize 1000 on a 3000x2000 source gives scale 0.333 and a 1000x666 bitmap,
	 * because of int truncation. scaleDown then leaves it alone. Any RuntimeException during
	 * loading or scaling yields null.
	 */
	private Bitmap decodeScaledBitmap(Uri uri) {
		Bitmap bitmap;
		try {
			Bitmap source = ImageUtils.loadRotatedBitmap(context, uri);
			if(maxSize > 0) {
				if(maxSize < Math.max(source.getHeight(), source.getWidth())) {
					double scale = maxSize / (double)Math.max(source.getHeight(), source.getWidth());
					int resizedWidth = (int)(source.getWidth() * scale);
					int resizedHeight = (int)(source.getHeight() * scale);
					Bitmap resized = Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, true);
					// The full-size source is recycled once the resized copy exists, so only the
					// resized bitmap stays in memory.
					source.recycle();
					source = resized;
				}
			}
			bitmap = scaleDown(source);
		} 
		catch (RuntimeException e) {
			Log.e(TAG, "Failed to load image", e);
			bitmap = null;
		}
		return bitmap;
	}

	private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Uri... params) {
			Uri uri = params[0];
			return decodeBitmap(uri);
		}

		protected Bitmap decodeBitmap(Uri... params) {
			Uri uri = params[0];
			return decodeScaledBitmap(uri);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			storeBitmap(result);
		}

		/**
		 * In single mode the array is replaced on every load, so a failed save leaves an empty
		 * array rather than the previous image. In multiple mode the new URI is appended.
		 */
		protected void storeBitmap(Bitmap result) {
			Uri tempBitmapUri = saveBitmapToUri(result);
			if(!multiple || values == null) {
				values = new JSONArray();
			}
			if(tempBitmapUri != null) {
				values.put(tempBitmapUri.toString());
			}
			if(listener != null) {
				listener.setLoading(false);
				if(multiple) {
					listener.setValues(values);
				} else {
					listener.setImage(tempBitmapUri != null ? tempBitmapUri.toString() : null);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(listener != null) {
				listener.showLoading();
			}
		}
	}

	/**
	 * Writes at quality 100 so that re-saving loses little. jpegQuality is applied only later,
	 * when getValue encodes to Base64.
	 */
	private Uri saveBitmapToUri(Bitmap result) {
		Uri tempUri;
		try {
			tempUri = Uri.fromFile(createTempFile());
			ImageUtils.saveBitmapAsJpeg(result, 100, tempUri);
		} catch (IOException ex) {
			Log.e(TAG, "Could not create file", ex);
			tempUri = null;
		}
		return tempUri;
	}

	private class ResolveValueTask extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... params) {
			return loadValue(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onValueLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(listener != null) {
				listener.showLoading();
			}
		}

		protected void onValueLoaded(String result) {
			setValue2(result);
		}

		/**
		 * Expects the configuration first and the content node second, matching the constructor's
		 * executeOnExecutor call. A missing "value" may resolve to null, which setValue2 treats as
		 * empty.
		 */
		protected String loadValue(Object... params) {
			JSONObject configuration = (JSONObject)params[0];
			ContentNode contentNode = (ContentNode)params[1];
			return BindingResolver.resolveString(context,
					configuration.optString("value", null), contentNode);
		}
	};

	private class ClipDataTask extends AsyncTask<ClipData, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(ClipData... params) {
			return decodeClipData(params);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			appendValues(result);
		}

		/**
		 * Appends to any existing images rather than replacing them; the listener is told only
		 * when at least one new image was saved.
		 */
		protected void appendValues(JSONArray result) {
			if(values == null) {
				values = result;
			} else {
				for(int i = 0; i < result.length(); i++) {
					values.put(result.optString(i));
				}
			}
			if(result.length() > 0 && listener != null) {
				listener.setValues(getValues());
			}
		}

		/**
		 * Items whose decode or save fails are skipped, so the returned array can be shorter than
		 * the selection.
		 */
		protected JSONArray decodeClipData(ClipData... params) {
			ClipData clipData = params[0];
			JSONArray array;
			if(clipData == null) {
				array = new JSONArray();
			} else {
				array = new JSONArray();
				for(int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					Bitmap bitmap = decodeScaledBitmap(item.getUri());
					if(bitmap != null) {
						Uri uri = saveBitmapToUri(bitmap);
						if(uri != null) {
							array.put(uri.toString());
						}
					}
				}
			}
			return array;
		}
	}

	private class ParseValueTask extends AsyncTask<String, Void, Void> {
		/**
		 * Filled on the worker thread and read in onPostExecute, where AsyncTask makes the
		 * background writes visible.
		 */
		private JSONArray parsed;

		protected Void doInBackground(String... values) {
			return parseValues(values);
		}
		
		protected Void parseValues(String ... params) {
			String value = params[0];
			// Values are replaced with the parsed result, so unreadable input leaves the field
			// empty rather than null.
			parsed = new JSONArray();
			// For a JSON array, only the first entry's file is checked. Single mode keeps just
			// that entry, while multiple mode keeps the whole array unchecked.
			if(value.startsWith("[")) {
				try {
					JSONArray jsonArray = new JSONArray(value);
					String uri = jsonArray.optString(0, null);
					if(!fileExists(uri)) {
						Log.e(TAG, "Bad data");
					} else {
						if(!multiple) {
							parsed.put(uri);
						} else {
							parsed = jsonArray;
						}
					}
				} catch(JSONException ex) {
					Log.e(TAG, "Do not have any way to interpret content");
				}
			} else {
				// Short values may be file uris; anything else is treated as Base64 image data
				if(value.length() < 4000 && fileExists(value)) {
					parsed.put(value);
				} else {
					byte[] data;
					try {
						data = Base64.decode(value, Base64.NO_WRAP);
					} catch(IllegalArgumentException ex) {
						Log.e(TAG, "Do not have any way to interpret content");
						// Invalid Base64 becomes an empty byte array, so decodeByteArray returns
						// null and the field ends up empty.
						data = new byte[0];
					}
					Bitmap bitmap = BitmapFactory.decodeByteArray(data , 0, data.length);
					if(bitmap != null) {
						Uri tempUri = saveBitmapToUri(bitmap);
						if(tempUri != null) {
							parsed.put(tempUri.toString());
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(listener != null) {
				listener.showLoading();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			updateView(result);
		}
		
		protected void updateView(Void result) {
			// Replaces values wholesale without recording the previous value in the ValueHolder.
			// With an empty array, single mode receives "" from optString rather than null.
			values = parsed;
			if(listener != null) {
				listener.setLoading(false);
				if(multiple) {
					listener.setValues(values);
				} else {
					listener.setImage(values.optString(0));
				}
			}
		}
	}

	/**
	 * Only the path part of the URI is checked on the local file system, so a content URI whose
	 * path is not a real file reports false.
	 */
	private boolean fileExists(String uri) {
		if(uri == null) {
			return false;
		} else {
			return new File(Uri.parse(uri).getPath())
				.exists();
		}
	}

	private class WaitForFileTask extends AsyncTask<Uri, Void, Uri> {
		@Override
		protected Uri doInBackground(Uri... params) {
			return waitForFile(params);
		}

		@Override
		protected void onPostExecute(Uri result) {
			startLoad(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(listener != null) {
				listener.showLoading();
			}
		}

		protected Uri waitForFile(Uri... params) {
			Uri uri = params[0];
			File file = new File(uri.getPath());
			// Waits up to about ten seconds for the captured file to be written
			for(int i = 0; i < 100 && file.length() <= 0; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//Do nothing
				}
			}
			return uri;
		}

		protected void startLoad(Uri result) {
			new LoadBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}
}
