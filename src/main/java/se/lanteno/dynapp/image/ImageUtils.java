/*
 * Loads a bitmap from a content uri and turns it upright using the EXIF orientation tag read from
 * a second stream of the same uri, and writes a bitmap as a JPEG to the file path of a uri. Both
 * methods log failures instead of throwing: loading yields null only when the pixels can't be
 * decoded, and saving reports success as a boolean.
 */
package se.lanteno.dynapp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import se.lanteno.dynapp.IoUtils;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * The uri is opened twice, once by getBitmap for the pixels and once here for the EXIF data,
     * because a decoded Bitmap carries no orientation tag.
     */
    public static Bitmap loadRotatedBitmap( final Context context, Uri imageUri ) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch( Exception e ) {
            Log.e(TAG, "No image to rotate.", e);
            // Callers must check for null, which comes back whenever decoding fails.
            return null;
        }
        InputStream in = null;
        int rotate = 0;
        try {
            in = context.getContentResolver().openInputStream(imageUri);
            ExifInterface exif = new ExifInterface(in);
            // A missing tag and the flipped or transposed orientations match no case, so rotate
            // stays 0. For example, ORIENTATION_ROTATE_90 gives rotate = 90, and a 4000x3000 photo
            // comes out 3000x4000.
            int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Matrix matrix = new Matrix();
            matrix.preRotate(rotate);
            // If reading the EXIF data or rotating throws, the catch keeps the unrotated bitmap
            // decoded above, and that bitmap is returned.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch( Exception e ) {
            Log.e(TAG, "Failed to rotate image " + rotate + " degrees", e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        return bitmap;
    }

    /**
     * The uri's path is opened as a plain file, so this needs a file uri rather than a content
     * uri. A missing bitmap or an unopenable path gives false.
     */
    public static boolean saveBitmapAsJpeg( Bitmap bitmap, int quality, Uri targetImageUri ) {
        if( bitmap == null ) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetImageUri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch( FileNotFoundException e ) {
            Log.d(TAG, "Failed to persist image", e );
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
        return true;
    }

}
