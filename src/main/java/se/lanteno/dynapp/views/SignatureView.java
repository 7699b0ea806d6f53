/*
 * Captures a finger-drawn signature into an offscreen bitmap. The stroke in progress lives in a
 * Path drawn over the bitmap and is painted into it through the shared canvas when the finger
 * lifts. The canvas always wraps the current bitmap, so each method that replaces the bitmap also
 * builds a new Canvas. After each stroke, if a listener is set, a copy is encoded as Base64 JPEG
 * and also written as a JPEG cache file in the background. Both results go to the listener, and
 * the file Uri also goes to a SignatureViewModel keyed by name. A signature can also be loaded
 * from Base64, a file path or a bitmap drawable.
 */
package se.lanteno.dynapp.views;

import android.annotation.TargetApi;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import se.lanteno.dynapp.ViewUtils;

public class SignatureView extends View {
	private static final String TAG = SignatureView.class.getSimpleName();

	private Path strokePath;
	private Paint bitmapPaint;
	private Paint strokePaint;
	private Paint borderPaint;
	private Bitmap bitmap;
	private Canvas canvas;

	private float lastX;
	private float lastY;

	private SignatureUpdatedListener updatedListener;

	private int backgroundColor = Color.WHITE;
	private int strokeColor = Color.BLACK;
	private int borderColor = Color.BLACK;
	/**
	 * Width in dp, converted to pixels whenever it is applied to the paint.
	 */
	private int strokeWidth = 4;
	private boolean useBorder = true;

	private String name;

	public SignatureView(Context context) {
		super(context);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(21)
	public SignatureView(Context context, AttributeSet attrs, int defStyleAttr,
					   int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		strokePath = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		strokePaint = new Paint();
		// No antialiasing but dithering, with round joins and caps so the segments meet smoothly.
		strokePaint.setAntiAlias(false);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), strokeWidth));

		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		// Keeps the default stroke width of zero, which Android draws as a one-pixel hairline.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setSignatureUpdatedListener(SignatureUpdatedListener listener) {
		this.updatedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first non-empty size creates the bitmap filled with the background color. Later
		// sizes stretch the existing drawing to fit and free the old bitmap, and zero sizes are
		// ignored. A signature loaded before layout is also stretched to the view size here.
		if (w > 0 && h > 0 && this.bitmap == null) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(backgroundColor);
		} else if (w > 0 && h > 0) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, false);
			bitmap.recycle();
			bitmap = scaled;
			canvas = new Canvas(bitmap);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(x, y);
			// Stops a scrolling parent from taking over the gesture once a stroke has started.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endStroke();
			invalidate();
			break;
		}

		// Consumes every event so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setUseBorder(boolean useBorder) {
		this.useBorder = useBorder;
	}

	public void setSignatureColor(int strokeColor) {
		this.strokeColor = strokeColor;
		if (strokePaint != null) {
			strokePaint.setColor(this.strokeColor);
		}
	}

	public void setSignatureBackgroundColor(int backgroundColor) {
		// Changing the color repaints the whole bitmap and erases what was drawn. Before the
		// bitmap exists, the color is only stored and is used when the bitmap is created.
		if (bitmap != null && this.backgroundColor != backgroundColor) {
			canvas.drawColor(backgroundColor);
		}
		this.backgroundColor = backgroundColor;
	}

	public void setSignatureBorderColor(int borderColor) {
		if (borderPaint != null && this.borderColor != borderColor) {
			borderPaint.setColor(borderColor);
		}
		this.borderColor = borderColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		if (strokePaint != null && this.strokeWidth != strokeWidth) {
			strokePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), strokeWidth));
		}
		this.strokeWidth = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.drawPath(strokePath, strokePaint);

		if (useBorder) {
			// Inset by half a pixel so the hairline lies on the outermost pixels instead of half
			// outside the view.
			canvas.drawRect(0.5f, 0.5f, canvas.getWidth() - 0.5f, canvas.getHeight() - 0.5f, borderPaint);
		}
	}

	private void startStroke(float x, float y) {
		strokePath.reset();
		strokePath.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void continueStroke(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);

		// use the average between points
		float centerX = (lastX + x) / 2;
		float centerY = (lastY + y) / 2;

		// Moves under 4 px on both axes are ignored. Example: from (0,0) to (10,2) the curve uses
		// (0,0) as its control point and ends at (5,1), and (10,2) becomes the next start.
		if (dx >= 4 || dy >= 4) {
			strokePath.quadTo(lastX, lastY, centerX, centerY);
			lastX = x;
			lastY = y;
		}
	}

	private void endStroke() {
		// The curves end at midpoints, so a straight line reaches the last accepted point before
		// the path is painted into the bitmap and cleared.
		strokePath.lineTo(lastX, lastY);
		canvas.drawPath(strokePath, strokePaint);
		strokePath.reset();

		if (updatedListener != null) {
			// Both results reach the listener on the main thread. The tasks start only when a
			// listener is set. They work on a copy so the UI thread may keep drawing.
			final Bitmap snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			new SignatureStringTask(snapshot).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			new SignatureFileTask(snapshot).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public String getSignature() {
		// Encodes the live bitmap on the calling thread.
		return encodeBitmap(bitmap);
	}

	private String encodeBitmap(Bitmap source) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// JPEG at quality 25 is lossy and drops transparency; NO_WRAP gives one string with no
		// line breaks.
		source.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
		byte[] bytes = outputStream.toByteArray();

		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private File writeSignatureFile(String contentName, Bitmap source) {
		File nextSignatureFile = null;
		if (!TextUtils.isEmpty(contentName)) {
			// One file per name, "signature-<name>.jpg" in the cache directory, replaced on each
			// save. An empty name gives null, and so does failing to open or close the file.
			nextSignatureFile = new File(getContext().getCacheDir(), "signature-" + contentName + ".jpg");
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(nextSignatureFile);

				source.compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not open file", e);

				nextSignatureFile = null;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close file", e);
						nextSignatureFile = null;
					}
				}
			}
		}

		return nextSignatureFile;
	}

	public void setSignatureFile(String signatureFilePath) {
		Bitmap bitmap = BitmapFactory.decodeFile(signatureFilePath);
		if (bitmap == null) {
			Log.w(TAG, "Could not load signature background");
			return;
		} else {
			// A decoded bitmap may be immutable and a Canvas needs a mutable one, so a mutable
			// copy is kept and the decoded one is freed.
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			canvas = new Canvas(this.bitmap);
		}
	}

	public void loadSignature(final String signatureFileOrEncoded, boolean keepFile) {
		Bitmap bitmap = null;
		try {
			// The argument is tried as Base64 first; if that yields no image, it is read as a file
			// path instead.
			final byte[] binary = Base64.decode(signatureFileOrEncoded, Base64.NO_WRAP);
			bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
		} catch (IllegalArgumentException e) {
			// A file path that Base64 refuses is read as a file below.
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(signatureFileOrEncoded);
			// Unless keepFile is set, the file is deleted after the read, whether or not an image
			// was decoded from it.
			if (!keepFile) {
				new File(signatureFileOrEncoded).delete();
			}
		}

		if (bitmap != null) {
			if (this.bitmap != null) {
				this.bitmap.recycle();
			}
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			canvas = new Canvas(this.bitmap);
			bitmap.recycle();
		}
	}

	public void setSignatureDrawable(Drawable d) {
		if (d instanceof BitmapDrawable) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			// Copied so that drawing never changes the drawable's own bitmap; drawables of other
			// types are ignored.
			bitmap = ((BitmapDrawable)d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			canvas = new Canvas(bitmap);
		}
	}

	private class SignatureStringTask extends AsyncTask<Void, Void, String> {
		private final Bitmap snapshot;

		SignatureStringTask(Bitmap snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		protected String doInBackground(Void... params) {
			return encodeSignature(params);
		}

		protected String encodeSignature(Void... params) {
			return encodeBitmap(snapshot);
		}

		@Override
		protected void onPostExecute(String s) {
			notifyEncoded(s);
		}

		protected void notifyEncoded(String encoded) {
			updatedListener.onSignatureEncoded(encoded);
		}
	}

	private class SignatureFileTask extends AsyncTask<Void, Void, Uri> {
		private final Bitmap snapshot;

		SignatureFileTask(Bitmap snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			return saveSignatureFile(params);
		}

		protected Uri saveSignatureFile(Void... params) {
			Uri nextSignatureFile = null;
			// Without a name no file is written, and the listener receives a null Uri.
			if (name != null) {
				File signatureFile = writeSignatureFile(name, snapshot);
				if (signatureFile != null) {
					nextSignatureFile = Uri.fromFile(signatureFile);
				}
			}
			return nextSignatureFile;
		}

		@Override
		protected void onPostExecute(Uri result) {
			onFileSaved(result);
		}

		protected void onFileSaved(Uri nextSignatureFile) {
			if (getContext() instanceof FragmentActivity && name != null) {
				// Scoped to the activity and keyed by name, so other code in the same activity can
				// look up the latest file for this signature.
				SignatureViewModel viewModel =
					  ViewModelProviders.of((FragmentActivity) getContext()).get(name, SignatureViewModel.class);
				viewModel.setUri(nextSignatureFile);
			}
			updatedListener.onSignatureFileSaved(nextSignatureFile);
		}
	}

	public interface SignatureUpdatedListener {
		void onSignatureFileSaved(Uri fileLocation);

		void onSignatureEncoded(String encoded);
	}
}
