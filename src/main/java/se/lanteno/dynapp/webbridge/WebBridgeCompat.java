/*
 * A second JavaScript interface for a WebView covering data items, actions, media player status
 * and backend requests. Data items, action checks and status are returned directly as the method's
 * value, and actions are built from separate arguments instead of JSON. Only backend requests
 * answer through named page functions, by loading a javascript: URL that calls the function with a
 * script literal. destroy unbinds the media player connection that getStatus may have opened.
 */
package se.lanteno.dynapp.webbridge;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.backend.RawResultReceiver;
import se.lanteno.dynapp.mediaplayer.MediaServiceConnection;
import se.lanteno.dynapp.view.auth.ResultType;

public class WebBridgeCompat {

    private static final String TAG = WebBridgeCompat.class.getSimpleName();

    public static final String STATUS_DOMAIN_MEDIA_PLAYER = "mediaplayer";

    private final WebView webView;
    private final Context context;

    /**
     * Created by the first media player status request and reused until destroy unbinds it.
     */
    private MediaServiceConnection mediaPlayer = null;

    public WebBridgeCompat( WebView webView ) {
        this.webView = webView;
        this.context = webView.getContext();
    }

    @JavascriptInterface
    public String getDataItemAsString( String id ) {
        final DynappDataStore dynappDataStore = new DynappDataStore(context);
        if( dynappDataStore.existsLocally( id ) ) {
            try {
                return dynappDataStore.readVerifiedString(id);
            } catch( IOException e ) {
                Log.e( TAG, "Could not load " + id, e);
            }
        }
        return null;
    }

    @JavascriptInterface
    public void postDataObject( String requestString, String body, String successCallbackName, String errorCallbackName, final boolean includeHeaders ) {
        try {
            // A body that is not a JSON object sends no request.
            JSONObject jsonBody = new JSONObject(body);
            String actionName;
            if( includeHeaders ) {
                actionName = createBytesRequest(successCallbackName, errorCallbackName).getActionName();
            } else {
                actionName = createStringRequest(successCallbackName, errorCallbackName).getAction();
            }
            BackendRequests.startPost(context, requestString, jsonBody, actionName, "dataobjects", includeHeaders ? ResultType.RAW : ResultType.STRING);
        } catch( JSONException e ) {
            // The parser message reaches the page only when the context is an Activity, because
            // runOnUiThread is used to get onto the UI thread; otherwise the error is only logged.
            if( !TextUtils.isEmpty(errorCallbackName)) {
                final String script = "javascript:" + errorCallbackName + "('" + WebBridge.escapeScriptString(e.getMessage()) + "');";
                if( context instanceof Activity ) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(script);
                        }
                    });
                }
            }
            Log.e(TAG, "Could not load body", e );
        }
    }

    @JavascriptInterface
    public void getDataObject( String requestString, String successCallbackName, String errorCallbackName ) {
        // Without the flag the backend is asked for a STRING result, as with includeHeaders false.
        getDataObject( requestString, successCallbackName, errorCallbackName, false );
    }

    @JavascriptInterface
    public void getDataObject( String requestString, String successCallbackName, String errorCallbackName, final boolean includeHeaders ) {
        String actionName;
        if( includeHeaders ) {
            actionName = createBytesRequest(successCallbackName, errorCallbackName).getActionName();
        } else {
            actionName = createStringRequest(successCallbackName, errorCallbackName).getAction();
        }
        BackendRequests.startGet(context, requestString, actionName, "dataobjects", includeHeaders ? ResultType.RAW : ResultType.STRING );
    }

    @JavascriptInterface
    public boolean canHandleAction( String actionId ) {
        // Answers synchronously with the handler's result instead of through a callback.
        return ActionDispatcherFactory.getActionHandler(context).canHandleKey(context, actionId);
    }

    @JavascriptInterface
    public boolean handleAction( String actionId, String parameter, String title, String content ) {
        // Returns whatever buildAndPerform reports. This overload sets no configuration or
        // affinity.
        return new Action.Builder()
                .setAction(actionId)
                .setParameter(parameter)
                .setTitle(title)
                .setContent(content)
                .buildAndPerform(context);
    }

    @JavascriptInterface
    public boolean handleAction( String actionId, String parameter, String title, String content, String configuration, String targetAction ) {
        // Besides the four basic fields, this overload passes a configuration and sets the
        // affinity from targetAction.
        return new Action.Builder()
                .setAction(actionId)
                .setParameter(parameter)
                .setConfiguration(configuration)
                .setTitle(title)
                .setContent(content)
                .setAffinity(targetAction)
                .buildAndPerform(context);
    }

    @JavascriptInterface
    public String getDataItemAsBase64( String id ) {
        // Any IOException from opening or reading leaves the bytes null, so a missing or
        // unreadable item gives null rather than an empty string.
        byte[] data = readDataItem(id);
        return data == null ? null : Base64.encodeToString( data, Base64.NO_WRAP );
    }

    private byte[] readDataItem( String id ) {
        final DynappDataStore store = new DynappDataStore(context);
        byte[] data = null;
        InputStream in = null;
        try {
            in = store.openStream(id);
            data = IoUtils.readBytes(in);
        } catch( IOException e ) {
            Log.e(TAG, "Could not read " + id, e);
        } finally {
            IoUtils.closeQuietly( in );
        }
        return data;
    }

    @JavascriptInterface
    public String getStatus( final String domain ) {
        // Any domain other than the media player returns null.
        if( STATUS_DOMAIN_MEDIA_PLAYER.equals(domain)) {
            if( mediaPlayer == null ) {
                mediaPlayer = new MediaServiceConnection(context);
            }
            return mediaPlayer.getStatus().toString();
        }
        return null;
    }

    public void destroy() {
        if( mediaPlayer != null ) {
            mediaPlayer.unbind();
        }
    }

    /**
     * Same one-shot register and unregister pattern as in WebBridge, but the success value goes in
     * as a script literal, so a JSON reply reaches the callback as an object, array, number or
     * boolean rather than as text.
     */
    private BackendResultReceiver createStringRequest( final String successCallbackName, final String errorCallbackName ) {
        final BackendResultReceiver resultReceiver = new BackendResultReceiver() {
            @Override
            public void onResult(int statusCode, String output) {
                String parameter = toScriptLiteral(output);
                final String script = "javascript:" + successCallbackName + "(" + parameter + ");";
                if (webView != null) {
                    webView.loadUrl(script);
                }
                unregister(context);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Failed to perform request: " + errorMessage);
                if (!TextUtils.isEmpty(errorCallbackName)) {
                    final String script = "javascript:" + errorCallbackName + "('" + WebBridge.escapeScriptString(errorMessage) + "');";
                    if (webView != null) {
                        webView.loadUrl(script);
                    }
                }
                unregister(context);
            }
        };
        resultReceiver.register(context);
        return resultReceiver;
    }

    /**
     * Turns a backend text reply into a JavaScript literal. If the whole text is one JSON value it
     * is used as is, with strings re-quoted. Anything else, including text that trails a value,
     * becomes one quoted string. Examples: {"a":1} stays {"a":1}, 42 stays 42, and hello world
     * becomes "hello world". A null reply gives the literal null.
     */
    private static String toScriptLiteral( String output ) {
        if( output == null ) {
            return "null";
        }
        try {
            JSONTokener tokener = new JSONTokener(output);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at the end of input, so this confirms nothing follows the
            // parsed value.
            if( tokener.nextClean() == 0 ) {
                if( value instanceof String ) {
                    return JSONObject.quote((String) value);
                }
                return String.valueOf(value);
            }
        } catch( JSONException e ) {
            // not a JSON value, passed on as a string below
        }
        return JSONObject.quote(output);
    }

    private RawResultReceiver createBytesRequest( final String successCallbackName, final String errorCallbackName ) {
        RawResultReceiver resultReceiver = new RawResultReceiver() {
            @Override
            public void onResult(int statusCode, byte[] output) {
                final String base64Data = Base64.encodeToString(output, Base64.NO_WRAP);
                // Base64 uses only letters, digits, +, / and =, so it can be wrapped in double
                // quotes without escaping.
                String parameter = "\"" + base64Data + "\"";
                final String script = "javascript:" + successCallbackName + "(" + parameter + ");";
                webView.loadUrl(script);
                unregister(context);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Failed to perform request: " + errorMessage);
                if (!TextUtils.isEmpty(errorCallbackName)) {
                    // Error text is single-quoted and escaped the same way as in WebBridge, while
                    // success values above are double-quoted.
                    final String script = "javascript:" + errorCallbackName + "('" + WebBridge.escapeScriptString(errorMessage) + "');";
                    webView.loadUrl(script);
                }
                unregister(context);
            }
        };
        resultReceiver.register(context);
        return resultReceiver;
    }

}
