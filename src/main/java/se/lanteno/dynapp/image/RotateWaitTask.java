package se.lanteno.dynapp.image;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Waits until the file behind the given uri has content, checking up to
 * 100 times with 100 ms in between, and then hands the uri to the
 * FileCallback.
 */
public class RotateWaitTask extends AsyncTask<Uri, Void, Uri> {

    private FileCallback callback;

    public RotateWaitTask( FileCallback callback ) {
        this.callback = callback;
    }

    protected Uri waitForFile( Uri... uris ) {
        Uri imageUri = uris[0];
        File imageFile = new File(imageUri.getPath());
        int numWaits = 0;
        while( numWaits < 100 && imageFile.length() <= 0 ) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
            numWaits++;
        }
        return imageUri;
    }

    protected void notifyResult( Uri imageUri ) {
        callback.onFileReady(imageUri);
    }

    @Override
    protected Uri doInBackground(Uri... uris) {
        return waitForFile(uris);
    }

    @Override
    protected void onPostExecute(Uri result) {
        notifyResult(result);
    }

    public interface FileCallback {
        void onFileReady( Uri fileUri );
    }

}
