/*
 * Turns theme keys into fonts, colors and drawables and applies them to views. The getters hand
 * out the live maps, which is how callers fill them, and every lookup reads from those maps. File
 * values are opened through a data store that the context factory creates on each call. Decoded
 * bitmaps share one memory cache measured in kilobytes: images are keyed by file path, and
 * backgrounds by key plus height.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.factory.ContextFactory;
import se.lanteno.dynapp.factory.DefaultContextFactory;

public class ThemeResources implements ThemeUpdateListener {
    private static final String TAG = ThemeResources.class.getSimpleName();

	private final Map<String, String> imageNames = new HashMap<String, String>();
	/**
	 * A value here is either a hex color without its '#' or an image path. getColor tells the two
	 * apart by a dot; createBackgroundDrawable checks whether the file exists locally.
	 */
	private final Map<String, String> colorValues = new HashMap<String, String>();
	private final Map<String, FontStyle> fonts = new HashMap<String, FontStyle>();

	private LruCache<String, Bitmap> bitmapCache = null;
    private final ContextFactory dataResolver;
	private final Context context;

    public ThemeResources(Context context, ContextFactory dataResolver) {
        this.dataResolver = dataResolver == null ? new DefaultContextFactory() : dataResolver;
        this.context = context.getApplicationContext();

		// The cache gets an eighth of the heap limit, counted in kilobytes to match sizeOf. For a
		// 256 MB limit that is 262144 / 8 = 32768 KB, and a 1000x1000 ARGB_8888 bitmap counts as
		// 4000000 / 1024 = 3906 KB.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String bitmapId, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}
	public ThemeResources(Context context) {
		this(context, null);
	}
	
	public void cacheBitmap(String bitmapId, Bitmap b) {
		// Only the first bitmap stored under an id is kept, and a later one is dropped. Null ids
		// and null bitmaps are ignored, including a failed decode.
		if (bitmapId != null && b != null && getCachedBitmap(bitmapId) == null) {
			bitmapCache.put(bitmapId, b);
		}
	}
	
	public Bitmap getCachedBitmap(String bitmapId) {
		if (bitmapId != null) {
			return bitmapCache.get(bitmapId);
		}
		return null;
	}
	
	public boolean hasFont(String fontId) {
		return fonts.containsKey(fontId);
	}

	public void applyFont(TextView v, String fontId) {
		if (v != null && fontId != null) {
			FontStyle font = fonts.get(fontId);
			if (font != null) {
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize());
				v.setTypeface(font.getTypeface());
				if (font.hasShadow()) {
					// The shadow color goes through the color map, so a missing or unparseable key
					// gives 0, which is fully transparent.
					v.setShadowLayer((float) font.getShadowRadius(), font.getShadowDx(), font.getShadowDy(), getColorOrDefault(font.getShadowColor()));
				} else {
					v.setShadowLayer(0, 0, 0, 0);
				}
			}
		} else {
			Log.e(TAG, "Unable to set font " + fontId + " in view " + v);
		}
	}
	
	/**
	 * Returns null when the key has no path, the file is not stored locally, or decoding fails.
	 * Bitmaps are cached by path, so different keys pointing at the same file share one. The
	 * stream is always closed, and an IOException from opening it reaches the caller.
	 */
	public Drawable loadImageDrawable(Context c, String imageKey) throws IOException {
		Drawable d = null;
		
		String path = imageNames.get(imageKey);
		if (path != null && path.length() != 0) {
			Bitmap bitmap = getCachedBitmap(path);
			DynappDataStore d_store = dataResolver.create(c);
			if (bitmap == null && d_store.existsLocally(path) && path.length() > 0) {
				InputStream is = null;
				try {
					is = d_store.openStream(path);
					bitmap = BitmapFactory.decodeStream(is);
					cacheBitmap(path, bitmap);
				} finally {
					closeQuietly(is);
				}
			}
			if (bitmap != null) {
				d = new BitmapDrawable(c.getResources(), bitmap);
			}
		}
		return d;
	}
	
	public boolean hasColor(String colorId) {
		return colorValues.containsKey(colorId);
	}

	/**
	 * A value containing a dot is taken as an image name and gives black, not the default.
	 * Otherwise '#' is prefixed, so "FF0000" gives opaque red and "80FF0000" half-transparent red;
	 * a value that parseColor rejects leaves the default.
	 */
	public int getColor(String colorId, int defaultColor) {
		int color = defaultColor;
		
		String value = colorValues.get(colorId);
		if (value != null && value.length() != 0) {
			if (value.contains(".")) {
				Log.e(TAG, "Unable to get color (is image) " + value + " key " + colorId);
				color = Color.BLACK;
			} else {
				try {
					color = Color.parseColor('#' + value);
				} catch (IllegalArgumentException e) {
					// invalid value keeps the default color
				}
			}
		} else {
			Log.d(TAG, "No color for key: " + colorId);
		}
		return color;
	}

	public int getColorOrDefault(String colorId) {
        return getColor(colorId, 0);
    }

	public Drawable getBackgroundDrawable(Context c, String colorId) {
		return createBackgroundDrawable(c, colorId, 0);
	}
	
	/**
	 * Creates a background drawable for the key: a tiled image, scaled to the height and
	 * repeated on the x axis when the height is positive, or a plain color.
	 */
	@SuppressWarnings("deprecation")
	public Drawable createBackgroundDrawable(Context c, String colorId, int height) {
		Drawable d = null;
        if (!TextUtils.isEmpty(colorId)) {
            String path = colorValues.get(colorId);
            if (path != null) {
                DynappDataStore d_store = dataResolver.create(c);
                if (path.length() > 0 && d_store.existsLocally(path)) {
                    // Backgrounds are cached per key and height, so "header;48" and "header;0" are
                    // separate entries, because a bitmap scaled for one height cannot serve
                    // another.
                    String cacheKey = colorId + ';' + height;
                    Bitmap bitmap = getCachedBitmap(cacheKey);
                    if (bitmap == null) {
                        InputStream is = null;
                        try
                        {
                            is = d_store.openStream(path);
                            // A positive height scales the image to that height and repeats it
                            // only horizontally. Zero or less keeps the original size and tiles it
                            // in both directions.
                            if (height > 0)
                            {
                                bitmap = BitmapFactory.decodeStream(is);
                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, height);
                                }
                                BitmapDrawable bd = new BitmapDrawable(c.getResources(), bitmap);
                                bd.setTileModeX(Shader.TileMode.REPEAT);
                                d = bd;
                            }
                            else
                            {
                                bitmap = BitmapFactory.decodeStream(is);
                                BitmapDrawable bd = new BitmapDrawable(c.getResources(), bitmap);
                                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                d = bd;
                            }
                            // The scaled bitmap is what gets cached, so the cache-hit branch only
                            // rebuilds the drawable with the matching tile mode.
                            cacheBitmap(cacheKey, bitmap);
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to set background " + path + " key " + colorId, e);
                        } finally {
                            closeQuietly(is);
                        }
                    } else {
                        if (height > 0)
                        {
                            BitmapDrawable bd = new BitmapDrawable(c.getResources(), bitmap);
                            d = bd;
                            bd.setTileModeX(Shader.TileMode.REPEAT);
                        }
                        else
                        {
                            BitmapDrawable bd = new BitmapDrawable(c.getResources(), bitmap);
                            d = bd;
                            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        }
                    }
                } else {
                    // A value that is not a local file is read as a hex color. An empty or
                    // unparseable value gives 0, so the result is a transparent rectangle rather
                    // than null.
                    int color = 0;
                    if (path.length() > 0) {
                        try {
                            color = Color.parseColor('#' + path);
                        } catch (IllegalArgumentException e) {
                            // do nothing
                        }
                    }
                    PaintDrawable pd = new PaintDrawable(color);
                    pd.setShape(new RectShape());
                    d = pd;
                }
            } else {
                Log.w(TAG, "No color defined for key: " + colorId);
            }
        }
		return d;
	}

    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close stream", e);
            }
        }
    }
	
	public void applyStateBackground(Context c, View v, String colorId) {
		applyStateBackground(c, v, colorId, 0);
	}
	
	public void applyStateBackground(Context c, View v, String colorId, int height) {
		Drawable d = createBackgroundDrawable(c, colorId, height);
		if(d != null) {
			// StateListDrawable uses the first state that matches, so the pressed tint must come
			// before the wildcard or it would never show.
			StateListDrawable states = new StateListDrawable();
			// The tint comes from the reserved "tint" key and is left out when the theme does not
			// define it.
			Drawable tint = getBackgroundDrawable(c, "tint");
			if (tint != null) {
			    states.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, tint);
			}
			states.addState(StateSet.WILD_CARD, d);
			
			ViewUtils.setBackgroundCompat(v, states);
		}
	}
	
	public void applyBackground(Context c, View v, String colorId) {
		applyBackground(c, v, colorId, 0);
	}

    public void applyBackground(Context context, View v, String colorId, int height) {
        Drawable d = createBackgroundDrawable(context, colorId, height);
        if (d != null) {
            ViewUtils.setBackgroundCompat(v, d);
        }
    }
	
	private Bitmap scaleBitmap(Bitmap bitmap, int newHeight)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (height != newHeight)
		{
			// Example: scaling a 200x100 bitmap to height 50 gives ratio = ceil(50 / (100/200)) =
			// 100, the new width. The matrix scales x by 100/200 and y by 50/100, giving 100x50
			// with the proportions kept.
			float scaleHeight = (float) Math.ceil(newHeight);
			//setting a ratio value for the new bitmap to keep the correct proportions
			float ratio = (float) Math.ceil(scaleHeight / ((float) height / (float) width));

			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(ratio / width, scaleHeight / height);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(
					bitmap, 0, 0, width, height, matrix, true);
			// The source bitmap was decoded just for this call and is not yet cached, so it is
			// recycled once the scaled copy exists.
			bitmap.recycle();
			
			bitmap = resizedBitmap;
		}

		return bitmap;
	}

	public Map<String, String> getImageNames() {
		return this.imageNames;
	}

	public Map<String, FontStyle> getFonts() {
		return this.fonts;
	}

	public Map<String, String> getColorNames() {
		return this.colorValues;
	}

    @Override
    public void onThemeUpdated(String newVersion) {
        DynappDataStore.syncKey(context, "themeUpdater");
        ThemeManager.resetTheme(context);
    }

}
