/*
 * Loads an upright bitmap off the main thread and shrinks it so its longer side is at most
 * maxSize, keeping the aspect ratio. It then hands the result to the callback. AsyncTask runs
 * doInBackground on a worker thread and onPostExecute on the UI thread, so the callback may touch
 * views.
 */
package se.lanteno.dynapp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

public class ScaleBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

    private Context context;
    private BitmapCallback callback;
    private int maxSize;

    protected Bitmap loadScaledBitmap( Uri... uris ) {
        Uri targetImageUri = uris[0];
        Bitmap bitmap = ImageUtils.loadRotatedBitmap(context, targetImageUri);
        // A maxSize of zero or less turns scaling off, and a bitmap already within the limit is
        // returned as is. Example: maxSize 1024 and a 4000x3000 image give scaleFactor 0.256 and a
        // 1024x768 result; the int casts truncate any fraction.
        if( bitmap != null && maxSize > 0 &&  maxSize < Math.max( bitmap.getHeight(), bitmap.getWidth() )) {
            double scaleFactor = (double) maxSize / (double) Math.max(bitmap.getHeight(), bitmap.getWidth());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap( bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), true);
            // The source is recycled once the smaller copy exists, so only the returned bitmap may
            // be used afterwards.
            bitmap.recycle();
            bitmap = scaledBitmap;
        }
        return bitmap;
    }

    /**
     * The result is null when the image could not be decoded.
     */
    protected void notifyResult( Bitmap result ) {
        callback.onBitmapLoaded(result);
    }

    public ScaleBitmapTask(Context context, BitmapCallback callback, int maxSize ) {
        this.context = context;
        this.callback = callback;
        this.maxSize = maxSize;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        return loadScaledBitmap(uris);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        notifyResult(result);
    }

    public interface BitmapCallback {
        void onBitmapLoaded( Bitmap bitmap );
    }

}
