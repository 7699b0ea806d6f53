/*
 * Sends this installation's FCM token to the app server, or removes it, on AsyncTask's thread pool
 * so network I/O runs off the main thread. RegisterTask PUTs the stored token as JSON to "<app
 * url>/push-registrations/<installation id>" and sets the registered flag. UnregisterTask sends
 * DELETE to the same URL and clears the flag. Both add the auth and installation headers from
 * AppConfig and treat any status outside 200–299 as failure. Their results appear only as debug
 * log lines.
 */
package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;

public class FcmRegistrationTasks {
    private static final String TAG = FcmRegistrationTasks.class.getSimpleName();

    /**
     * Skips the request when the registered flag is already set; register sends regardless, as
     * needed after a token change.
     */
    public static void registerIfNeeded(Context context) {
        if (!FcmRegistration.isRegistered(context)) {
            // Null subscriptions leave the "subscriptions" field out of the request body.
            new RegisterTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void register(Context context) {
        new RegisterTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void unregister(Context context) {
        new UnregisterTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class RegisterTask extends AsyncTask<Void, Void, String> {
        private Context context;
        /**
         * Optional list of tags; null omits the field. Both RegisterTask constructions in this
         * class pass null.
         */
        private List<String> subscriptions;

        RegisterTask(Context context, List<String> subscriptions) {
            this.context = context;
            this.subscriptions = subscriptions;
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                // Returning null makes onPostExecute log nothing when FCM auto-init is off.
                if (!FcmRegistration.isFcmAvailable()) {
                    return null;
                } else {
                    String token = FcmRegistration.getToken(context);
                    // Without a stored token nothing is sent and the registered flag is left as it
                    // was.
                    if (token == null) {
                        return "No token from FCM available, nothing to register.";
                    }
                    sendRegistration(context, token, subscriptions);
                    // The flag is set only after sendRegistration returns without throwing, which
                    // means the server answered with a 2xx status.
                    FcmRegistration.setRegistered(context, true);
                    if (subscriptions != null) {
                        return "Registered subscriptions with DynApp server.";
                    }
                    return "Registered FCM with DynApp server.";
                }
            } catch (Exception ex) {
                msg = "Error: " + ex.getMessage();
                // Any failure, including a non-2xx status, clears the flag, so a later
                // registerIfNeeded call tries again.
                FcmRegistration.setRegistered(context, false);
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Runs on the main thread; empty or null messages are skipped.
            if (!TextUtils.isEmpty(msg)) {
                onRegistered(msg);
            }
        }

        protected void onRegistered(String msg) {
            Log.d(TAG, msg);
        }

        private void sendRegistration(Context context, String token, List<String> subscriptions)
                throws IOException, JSONException {
            AppConfig sessionStore = AppConfig.getInstance(context);
            String url = sessionStore.getAppUrl() + "/push-registrations/" + sessionStore.getInstallationId();
            HttpPut request = new HttpPut(url);
            request.setHeader("Content-Type", "application/json");
            request.addHeader(sessionStore.getAuthHeaderNonPreemptive());
            request.addHeader(sessionStore.getInstallationHeader());
            request.setEntity(buildRegistrationBody(token, subscriptions));
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = sessionStore
                        .createRequestProcessor()
                        .execute(client, request);
                int statusCode = response.getStatusLine().getStatusCode();
                // SC_OK is 200 and SC_MULTIPLE_CHOICES is 300, so only 200–299 pass: 204 is
                // accepted, 301 throws.
                if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    throw new IOException("Failed to register with DynApp, not 2xx Ok: " + statusCode + " using url: " + url);
                }
            } finally {
                // Shutting down in finally releases the connection even when execute or the status
                // check throws.
                client.getConnectionManager().shutdown();
            }
        }

        private HttpEntity buildRegistrationBody(String token, List<String> subscriptions)
                throws JSONException {
            JSONObject body = new JSONObject();
            // The body is {"regId":<token>,"deviceType":"google"}, plus a "subscriptions" array
            // when a list is given.
            body.put("regId", token);
            body.put("deviceType", "google");
            if (subscriptions != null) {
                JSONArray array = new JSONArray();
                for (String tag : subscriptions) {
                    array.put(tag);
                }
                body.put("subscriptions", array);
            }
            // The JSON text is sent encoded as UTF-8.
            return new StringEntity(body.toString(), "UTF-8");
        }
    }

    private static class UnregisterTask extends AsyncTask<Void, Void, String> {
        private final Context context;

        UnregisterTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg;
            try {
                // The server is contacted only when the registered flag is set.
                if (!FcmRegistration.isRegistered(context)) {
                    return "Not registered with DynApp server, ignoring unregister.";
                }
                AppConfig sessionStore = AppConfig.getInstance(context);
                String url = sessionStore.getAppUrl() + "/push-registrations/" + sessionStore.getInstallationId();
                HttpDelete request = new HttpDelete(url);
                request.setHeader("Content-Type", "application/json");
                request.addHeader(sessionStore.getAuthHeaderNonPreemptive());
                request.addHeader(sessionStore.getInstallationHeader());
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = sessionStore
                            .createRequestProcessor()
                            .execute(client, request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                        throw new IOException("Failed to unregister with DynApp, not 2xx Ok: " + statusCode + " using url: " + url);
                    }
                } finally {
                    client.getConnectionManager().shutdown();
                }
                // The flag is cleared only after a 2xx answer; on failure it stays set, so a later
                // unregister can retry.
                FcmRegistration.setRegistered(context, false);
                msg = "Unregistered for push notifications from: " + sessionStore.getAppUrl();
            } catch (IOException ex) {
                msg = "Failed to unregister app: " + ex.getMessage();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Every outcome is logged, including the not-registered case.
            onUnregistered(msg);
        }

        protected void onUnregistered(String msg) {
            Log.d(TAG, msg);
        }
    }

}
