package se.lanteno.dynapp.host;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.binder.DateFormatCache;
import se.lanteno.dynapp.view.auth.AuthRequirement;

@SuppressWarnings("WeakerAccess")
public class MediaUploader {
  private static final String TAG = MediaUploader.class.getSimpleName();

  /**
   * Uploads a given media {@link File} below {@code url} on a background thread, together with
   * a metadata entry. The file is deleted afterwards.
   * @param context for authentication
   * @param audioFile file to upload
   * @param authRequirement to use for authentication
   * @param url the file will be saved at
   * @param sender the audio message was recorded by, for metadata
   * @param duration of the audio file, for metadata
   */
  public static void uploadMedia(final Context context,
                                 final File audioFile,
                                 final AuthRequirement authRequirement,
                                 final String url,
                                 final String sender,
                                 final float duration) {
    // Each upload runs on a new plain thread, not on ExecutorHolder's executor.
    Thread thread = new Thread() {
      @Override
      public void run() {
        // A missing file is skipped entirely, and nothing is deleted.
        if (audioFile.exists()) {
          String urlPrefix = authRequirement.buildUrl(url);
          try {
            Date now = new Date();
            // Add timestamp to file name
            String timeStamp = DateFormatCache.getFormat("yyyy-MM-dd'_'HH:mm:ss").format(now);
            String filePath = urlPrefix + timeStamp;
            String filename = filePath + "/audio.m4a";

            // Upload the audio file
            HttpResult result = putFile(filename, context, audioFile, authRequirement, "audio/mp4");
            if (!result.isSuccessful()) {
              // getBody throws when no body was read, and that IOException lands in the catch
              // below.
              Log.e(TAG, "Error uploading: " + result.getBody());
              return;
            }

            // Fetch root file to update with metadata
            result = sendGet(urlPrefix + timeStamp, context, authRequirement);
            if (!result.isSuccessful()) {
              Log.e(TAG, "Error uploading: " + result.getBody());
              return;
            }

            JSONObject json = new JSONObject(result.getBody());
            // sender, duration, etc
            json.put("sender", sender);
            // Formatted with one decimal in the default locale, so 12.34f gives "12.3".
            json.put("duration", String.format("%.1f", duration));
            json.put("date", DateFormatCache.getFormat("yyyy-MM-dd' 'HH:mm:ss").format(now));

            // Upload the root file
            result = sendPut(urlPrefix + timeStamp, context, json.toString(), authRequirement, "application/json");
            if (!result.isSuccessful()) {
              Log.e(TAG, "Error uploading: " + result.getBody());
              return;
            }
          } catch (JSONException e) {
            Log.e(TAG, "Could not upload media file", e);
          } catch (IOException e) {
            Log.e(TAG, "Could not process request to upload file", e);
          } finally {
            // This runs on every path, including the early returns, so the file is removed even
            // after a failed upload.
            audioFile.delete();
          }
        }
      }
    };
    thread.start();
  }

  /**
   * Performs an HTTP GET to the URL and returns the result.
   * @param url to fetch
   * @param context for authentication
   * @param authRequirement to use for authentication
   * @return the result when contacting the URL
   */
  private static HttpResult sendGet(String url, Context context, AuthRequirement authRequirement) throws IOException {
    URL getUrl = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
    connection.setRequestMethod("GET");
    authRequirement.applyHeaders(context, connection);

    // The result is read before disconnect, which would close the streams.
    HttpResult result = new HttpResult(connection);
    connection.disconnect();
    return result;
  }

  /**
   * Sends an HTTP PUT of the given string to {@code url}.
   * @param url to upload to
   * @param json data to upload
   * @param authRequirement to use for authentication
   */
  private static HttpResult sendPut(String url,
                                    Context context,
                                    String json,
                                    AuthRequirement authRequirement,
                                    String contentType) throws IOException {
    URL putUrl = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) putUrl.openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("PUT");
    authRequirement.applyHeaders(context, connection);
    connection.addRequestProperty("Content-Type", contentType);
    connection.addRequestProperty("Accept", "text/plain");

    // Upload the content
    OutputStream os = connection.getOutputStream();
    // Encoded with the platform default charset, which is UTF-8 on Android.
    os.write(json.getBytes());

    HttpResult result = new HttpResult(connection);
    connection.disconnect();
    return result;
  }

  /**
   * Puts a file using a {@code PUT} request and returns the result.
   *
   * @param url url to upload media to
   * @param context for authentication
   * @param file  file to upload
   * @param authRequirement to use for authentication
   */
  private static HttpResult putFile(final String url,
                                    final Context context,
                                    final File file,
                                    final AuthRequirement authRequirement,
                                    String contentType) throws IOException {
    // Setup connection
    URL putUrl = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) putUrl.openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("PUT");

    authRequirement.applyHeaders(context, connection);
    connection.addRequestProperty("Content-Type", contentType);
    connection.addRequestProperty("Accept", "text/plain");

    OutputStream outputStream = connection.getOutputStream();
    InputStream inputStream = new FileInputStream(file);

    IoUtils.copy(inputStream, outputStream);
    HttpResult result = new HttpResult(connection);
    connection.disconnect();
    return result;
  }

  /**
   * Represents a result from contacting a URL.
   */
  private static class HttpResult {
    private int responseCode;
    private String responseMessage;
    private String responseBody;

    HttpResult(HttpURLConnection connection) {
      // -1 marks a missing connection or an unreadable status, so isSuccessful returns false.
      responseCode = -1;
      if (connection == null) {
        Log.e(TAG, "No connection to get result from");
      } else {
        try {
          responseCode = connection.getResponseCode();
          responseMessage = connection.getResponseMessage();
          InputStream is = connection.getInputStream();
          // The \A delimiter matches only the start of input, so next() returns the whole stream.
          // An empty body throws NoSuchElementException and leaves the body null.
          responseBody = new Scanner(is).useDelimiter("\\A").next();
        } catch (IOException e) {
          Log.e(TAG, "Could not read response", e);
          // Error statuses make getInputStream throw, so the error stream is read instead. The
          // status code that was already read is kept.
          InputStream errStream = connection.getErrorStream();
          // Read the error body instead
          try {
            if (errStream != null) {
              responseBody = new Scanner(errStream).useDelimiter("\\A").next();
            }
          } catch (NoSuchElementException e2) {
            Log.e(TAG, "No error text", e);
            responseBody = null;
          }
        } catch (NoSuchElementException e) {
          Log.e(TAG, "No response", e);
          responseBody = null;
        }
      }
    }

    /**
     * Gets the body from this HTTP stream result.
     *
     * @return the body as a raw string
     * @throws IOException if there was an error reading the response
     */
    public String getBody() throws IOException {
      if (responseBody == null) {
        throw new IOException("Could not read from HttpURLConnection in stream");
      }
      return responseBody;
    }

    /**
     * Whether this result is a successful request (status code >= 200 and < 300).
     *
     * @return {@code true} if the status code is 2xx
     */
    public boolean isSuccessful() {
      return (this.responseCode >= 200 && this.responseCode < 300);
    }
  }
}
