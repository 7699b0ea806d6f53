/*
 * Exposes methods to JavaScript in a WebView for checking and performing app actions, reading
 * locally stored data items, querying media player status and starting backend GET and POST
 * requests. Results go back asynchronously by loading a javascript: URL that calls a page function
 * whose name the page passed in. The value is either one escaped, single-quoted string or a
 * boolean. Methods called from JavaScript run off the UI thread, so direct results are posted to
 * the WebView's thread. Backend results come through receivers that register before the request
 * starts and unregister after their first result or error.
 */
package se.lanteno.dynapp.webbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.backend.RawResultReceiver;
import se.lanteno.dynapp.mediaplayer.MediaServiceConnection;
import se.lanteno.dynapp.view.auth.ResultType;

public class WebBridge {

    private static final String TAG = WebBridge.class.getSimpleName();

    public static final String STATUS_DOMAIN_MEDIA_PLAYER = "mediaplayer";

    private final WebView webView;
    private final Context context;

    /**
     * Created by the first media player status request and reused afterwards; destroy unbinds it.
     */
    private MediaServiceConnection mediaPlayer = null;

    public WebBridge( WebView webView ) {
        this.webView = webView;
        this.context = webView.getContext();
    }

    /**
     * Must be called when the WebView goes away so that a media player connection opened by
     * getStatus is released.
     */
    public void destroy() {
        if( mediaPlayer != null ) {
            mediaPlayer.unbind();
        }
    }

    /**
     * Reads the bridge script from a raw resource and runs it in the given WebView by loading it
     * as a javascript: URL. A read failure is only logged, which leaves the page without the
     * script.
     */
    public void inject( WebView webView ) {
        InputStream in = context.getResources().openRawResource(AppResources.RawRes.java_script_bridge);
        try {
            String js = IoUtils.readString(in);
            String encodedJs = "javascript:" + js;
            webView.loadUrl(encodedJs);
        } catch( IOException e ) {
            Log.e(TAG, "Failed to inject JavaScript Interface." + e );
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * The dialog can be closed with OK or back, but not by touching outside it.
     */
    @JavascriptInterface
    public void presentLegacyWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(AppResources.StringIds.dynapp_interface_legacy_warning_title));
        builder.setMessage(context.getString(AppResources.StringIds.dynapp_interface_legacy_warning_message));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @JavascriptInterface
    public void canHandleAction( String intent, final String callbackName ) {
        // The check runs on the calling thread; only the callback is posted to the WebView.
        final boolean canHandle = ActionDispatcherFactory.getActionHandler(context).canHandleKey(context,intent );
        postCallback(callbackName, canHandle);
    }

    @JavascriptInterface
    public void handleAction( String jsonAction ) {
        try {
            JSONObject json = new JSONObject(jsonAction);
            new Action.Builder().applyJson(context, json, null, true).buildAndPerform( context );
        } catch( JSONException e ) {
            // Invalid JSON is only logged, and the page gets no reply.
            Log.e(TAG, "Passed action invalid: " + jsonAction );
        }
    }

    @JavascriptInterface
    public void getDataItemAsString( String id, String successCallbackName, String errorCallbackName ) {
        final DynappDataStore store = new DynappDataStore(context);
        if( store.existsLocally( id ) ) {
            try {
                final String dataString = store.readVerifiedString(id);
                postResult(successCallbackName, dataString);
            } catch( IOException e ) {
                Log.e( TAG, "Could not load " + id, e);
                postResult(errorCallbackName, "data-item " + id + " could not be loaded");
            }
        } else {
            postResult(errorCallbackName, "data-item " + id + " not found");
        }
    }

    @JavascriptInterface
    public void getDataItemAsBase64( String id, String successCallbackName, String errorCallbackName ) {
        final DynappDataStore store = new DynappDataStore(context);
        if( store.existsLocally( id ) ) {
            try
            {
                // Opening and reading are caught separately so the error message tells whether the
                // item could not be opened ("loaded") or could not be read; NO_WRAP keeps the
                // Base64 free of line breaks.
                InputStream in = store.openStream( id );
                try {
                    final String base64Data = Base64.encodeToString( IoUtils.readBytes( in ), Base64.NO_WRAP );
                    postResult( successCallbackName, base64Data );
                } catch( IOException e ) {
                    Log.e( TAG, "Could not read " + id, e);
                    postResult(errorCallbackName, "data-item " + id + " could not be read");
                } finally {
                    IoUtils.closeQuietly( in );
                }
            } catch( IOException e ) {
                Log.e( TAG, "Could not load " + id, e);
                postResult(errorCallbackName, "data-item " + id + " could not be loaded");
            }
        } else {
            postResult(errorCallbackName, "data-item " + id + " not found");
        }
    }

    @JavascriptInterface
    public void getStatus( final String domain, final String callbackName ) {
        // Any other domain gets no reply, so the page's callback is never called.
        if( STATUS_DOMAIN_MEDIA_PLAYER.equals(domain)) {
            if( mediaPlayer == null ) {
                mediaPlayer = new MediaServiceConnection(context);
            }
            // The status object's toString is the text passed to the callback.
            postResult(callbackName, mediaPlayer.getStatus().toString());
        }
    }

    @JavascriptInterface
    public void getDataObject( String requestString, final boolean includeHeaders, String successCallbackName, String errorCallbackName ) {
        String actionName;
        // With includeHeaders the backend is asked for a RAW result, which reaches the page as
        // Base64. Otherwise it is asked for a STRING result, passed on as text. The receiver's
        // action name is what the request is started with, so the receiver is created and
        // registered first.
        if( includeHeaders ) {
            actionName = createBytesRequest(successCallbackName, errorCallbackName).getActionName();
        } else {
            actionName = createStringRequest(successCallbackName, errorCallbackName).getAction();
        }
        BackendRequests.startGet(context, requestString, actionName, "dataobjects", includeHeaders ? ResultType.RAW : ResultType.STRING );
    }

    @JavascriptInterface
    public void postDataObject( String requestString, String body, final boolean includeHeaders, String successCallbackName, String errorCallbackName ) {
        try {
            // The body must parse as a JSON object. Otherwise no request is sent, and the error
            // callback, if one is named, gets the parser's message.
            JSONObject jsonBody = new JSONObject(body);
            String actionName;
            if( includeHeaders ) {
                actionName = createBytesRequest(successCallbackName, errorCallbackName).getActionName();
            } else {
                actionName = createStringRequest(successCallbackName, errorCallbackName).getAction();
            }
            BackendRequests.startPost(context, requestString, jsonBody, actionName, "dataobjects", includeHeaders ? ResultType.RAW : ResultType.STRING);
        } catch( JSONException e ) {
            if( !TextUtils.isEmpty(errorCallbackName)) {
                postResult(errorCallbackName, e.getMessage());
            }
            Log.e(TAG, "Could not load body", e );
        }
    }

    /**
     * Each request gets its own receiver, which registers on the context at once and unregisters
     * after its first result or error. The status code is not passed on. An empty error callback
     * name means failures are only logged.
     */
    protected BackendResultReceiver createStringRequest( final String successCallbackName, final String errorCallbackName ) {
        final BackendResultReceiver resultReceiver = new BackendResultReceiver() {
            @Override
            public void onResult(int statusCode, String output) {
                runResultScript(successCallbackName, output);
                unregister(context);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Failed to perform request, error: " + errorMessage);
                if (!TextUtils.isEmpty(errorCallbackName)) {
                    runResultScript(errorCallbackName, errorMessage);
                }
                unregister(context);
            }
        };
        resultReceiver.register(context);
        return resultReceiver;
    }

    /**
     * Works like createStringRequest, but the raw bytes are Base64-encoded without line breaks
     * before they reach the success callback.
     */
    protected RawResultReceiver createBytesRequest( final String successCallbackName, final String errorCallbackName ) {
        RawResultReceiver resultReceiver = new RawResultReceiver() {
            @Override
            public void onResult(int statusCode, byte[] output) {
                final String base64Data = Base64.encodeToString(output, Base64.NO_WRAP);
                runResultScript(successCallbackName, base64Data);
                unregister(context);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "Failed to perform request, error: " + errorMessage);
                if (!TextUtils.isEmpty(errorCallbackName)) {
                    runResultScript(errorCallbackName, errorMessage);
                }
                unregister(context);
            }
        };
        resultReceiver.register(context);
        return resultReceiver;
    }

    /**
     * loadUrl has to run on the WebView's thread, and JavaScript interface calls arrive on another
     * thread, hence the post.
     */
    private void postCallback( final String callbackName, final boolean value ) {
        webView.post( new Runnable() {
            @Override
            public void run() {
                invokeCallback( callbackName, value );
            }
        });
    }

    private void invokeCallback( String callbackName, boolean value ) {
        if( webView != null ) {
            // The boolean is written into the script as the literal true or false, and
            // callbackName is inserted as is, so the page must pass an expression that names a
            // function.
            final String script = "javascript:var callback = " + callbackName + ";" +
                    "callback(" + value + ");";
            webView.loadUrl( script );
        }
    }

    /**
     * Use this from JavaScript interface methods. runResultScript alone loads the script on the
     * current thread.
     */
    protected void postResult( final String successCallbackName, final String data ) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                runResultScript( successCallbackName, data );
            }
        });
    }

    protected void runResultScript( String successCallbackName, String data ) {
        if( webView != null ) {
            // Null data becomes the text null inside the quotes, so the page receives the string
            // "null". For example, the data It's gives callback('It\'s').
            final String script = "javascript:var callback = " + successCallbackName + ";" +
                    "callback('" + escapeScriptString( data ) + "');";
            webView.loadUrl( script );
        }
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
     * A null value is returned unchanged.
     */
    static String escapeScriptString( String value ) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a'b followed by a newline and c becomes a\'b\nc.
        if( value == null ) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
