/*
 * Downloads one or more HTTP resources on a background thread and writes each response body to the
 * cache path named by its RequestSource. Each request is sent through the request processor that
 * AppConfig creates, using one DefaultHttpClient for the whole batch. The Intent given to the
 * constructor gets a "success" extra, is returned from doInBackground, and is then sent as a local
 * broadcast from onPostExecute on the main thread. MediaPlayerService listens for that broadcast
 * before it prepares a downloaded file.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IoUtils;

public class AudioDownloadTask extends AsyncTask<RequestSource, Void, Intent> {
    
    private static final String LOG_TAG = AudioDownloadTask.class.getSimpleName();
    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    private Intent resultIntent;
    protected final Context context;
    
    public AudioDownloadTask(Intent intent, Context context) {
        this.resultIntent = intent;
        this.context = context;
    }
       
    @Override
    protected Intent doInBackground(RequestSource... resourceList) {
        // Success starts as true, and any failing item sets it to false. Nothing sets it back, so
        // one failure among several sources marks the whole batch as failed.
        resultIntent.putExtra("success", true);
        for (RequestSource resourceConfig : resourceList) {
            try {
                String outFilePath = resourceConfig.getCachePath();
                HttpRequestBase get = resourceConfig.buildRequest();

                HttpResponse response = AppConfig.getInstance(context).createRequestProcessor()
                        .execute(httpClient, get);
                // Only status 200 writes a file. Any other status, such as 404, leaves the cache
                // path untouched, records failure and logs the reason phrase.
                if (response.getStatusLine().getStatusCode() == 200) {
                    FileOutputStream out = null;
                    try {
                        InputStream in = response.getEntity().getContent();
                        out = new FileOutputStream(outFilePath);
                        IoUtils.copy(in, out);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Could not create temporary file.");
                        resultIntent.putExtra("success", false);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Could not close stream.");
                                resultIntent.putExtra("success", false);
                            }
                        }
                    }
                } else {
                    resultIntent.putExtra("success", false);
                    Log.w(LOG_TAG, response.getStatusLine().getReasonPhrase());
                }
            } catch (IOException e) {
                resultIntent.putExtra("success", false);
                Log.w(LOG_TAG, "Could not load file.");
            } catch (NullPointerException e) {
                resultIntent.putExtra("success", false);
                Log.w(LOG_TAG,
                        "Most probably problem with authorization, DefaultHttpClient "
                                + "should not throw NullPointerExceptions.", e);
            }
        }
        // Shutting down the connection manager after the loop releases the client's connections,
        // and the client can't be used again after this.
        httpClient.getConnectionManager().shutdown();
        
        return resultIntent;
    }
    
    @Override
    protected void onPostExecute(Intent resultIntent) {
            broadcastResult(resultIntent);
    }
    
    /**
     * The Intent sent is the one the task holds. doInBackground returned that same object, so it
     * is also what onPostExecute receives.
     */
    protected void broadcastResult(Intent resultIntent) {
        if (this.resultIntent != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(this.resultIntent);
        }
    }
    
}
