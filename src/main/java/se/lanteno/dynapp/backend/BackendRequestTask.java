/*
 * Runs one configured backend HTTP request off the main thread and hands the result either to the
 * request's configured response actions or to scene events on the foreground activity's event bus.
 * onPreExecute first replays a cached body when the cache store holds one, and a fresh hit sets
 * fromCache so doInBackground skips the network. doInBackground sends the request, reads the whole
 * body and stores successful bodies in the cache under a name hashed from path and body.
 * onPostExecute then hides the wait dialog, falls back to a fresh cache entry on failure, offers
 * an auth dialog on 401, and performs the matching action or posts status and response events. The
 * fields statusCode, exception, fromCache and usedStaleCache carry state between these phases,
 * which run in AsyncTask order.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.dialog.ProgressDialogManager;
import se.lanteno.dynapp.helpers.ContextUtils;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.view.auth.AuthActivityHost;
import se.lanteno.dynapp.view.auth.AuthDialog;
import se.lanteno.dynapp.view.auth.AuthRequirement;
import se.lanteno.dynapp.view.auth.CredentialProvider;

public class BackendRequestTask extends AsyncTask<Void, Void, String> {

    protected final UUID uuid = UUID.randomUUID();
    private final static String tag = BackendRequestTask.class.getSimpleName();

    /**
     * Holds the application context; the foreground activity and its event bus are looked up
     * through it each time they are needed.
     */
    protected final Context context;
    private final AuthRequirement backendConfig;
    private final ScreenType viewMode;
    private final JSONObject requestConfig;
    private final String requestBody;

    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Stays 0 when no response arrives, for example after an IOException; findResponseAction
     * treats 0 while offline as a connectivity error.
     */
    private int statusCode = 0;
    private IOException exception;
    private final String requestId;
    /**
     * fromCache means a fresh cached body was already delivered, so no network call is made;
     * usedStaleCache means a stale body was delivered while the network call still runs. In both
     * cases onPostExecute does nothing with the network result.
     */
    protected boolean fromCache, usedStaleCache;
    protected String cacheFileName;
    /**
     * Random per task, so showWaitDialog and hideWaitDialog address this task's own progress
     * dialog.
     */
    private final String dialogTag;

    public BackendRequestTask(Context context, AuthRequirement backendConfig, JSONObject requestConfig, String requestBody, ScreenType viewMode) {
        this.context = context.getApplicationContext();
        this.backendConfig = backendConfig;
        this.viewMode = viewMode;
        this.requestConfig = requestConfig;
        this.requestBody = requestBody;
        // Falls back to "0", giving event names such as event:backend/0/status.
        this.requestId = requestConfig.optString("requestid", "0");

        String path = getRequestConfig().optString("path");
        String pathToHash = path;
        // The body is part of the cache key, so requests to one path with different bodies get
        // separate entries.
        if (null != requestBody) {
            pathToHash = path + requestBody;
        }
        // For path "/items" and no body the name is "/items".hashCode() followed by ".cachefile";
        // two keys with equal hash codes share one file.
        cacheFileName = String.valueOf(pathToHash.hashCode()) + ".cachefile";

        this.dialogTag = UUID.randomUUID().toString();
    }

    @Override
    protected void onPreExecute() {
        EventBus eventBus = findEventBus();

        // A cached entry is replayed and the network skipped; an entry needing refresh is replayed
        // but still fetched. If loadFromCache returns false, neither flag is set and the request
        // runs normally, though without a wait dialog or "active" status.
        if (CacheStoreProvider.get(context).isCached(context, cacheFileName)) {
            if (loadFromCache()) {
                fromCache = true;

                // With response actions, loadFromCache has already performed the action for 200;
                // without them it posted a response event, which this status follows.
                if (!hasResponseActions() && eventBus != null) {
                    sendStatusEvent(eventBus, "cache");
                }
            }
        }
        else if (CacheStoreProvider.get(context).needsRefresh(context, cacheFileName)) {
            if (loadFromCache()) {
                usedStaleCache = true;

                if (!hasResponseActions() && eventBus != null) {
                    sendStatusEvent(eventBus, "cache");
                }
            }
        }
        else if (hasResponseActions()) {
            showWaitDialog();
        }
        else if (eventBus != null) {
            sendStatusEvent(eventBus, "active");
        }
    }

    /**
     * Returns null when the context is not a DynappApplication, no activity is in the foreground,
     * or that activity provides no bus; callers then post nothing.
     */
    private EventBus findEventBus() {
        if (context instanceof DynappApplication) {
            FragmentActivity activity = ((DynappApplication) context).getForegroundActivity();
            if (activity instanceof EventBusProvider) {
                return ((EventBusProvider) activity).getEventBus();
            }
        }
        return null;
    }

    private void sendStatusEvent(EventBus eventBus, String status) {
        // Status values posted by this class are cache, active, success and error.
        eventBus.post(new Event(EventScope.SCENE, "event:backend/" + requestId + "/status", status, true));
    }

    /**
     * Posts {"statuscode":..., "body":...}; a body that parses as a JSON object is embedded as an
     * object, anything else (including a JSON array) as a string, and the body key is left out
     * when the body is null or empty.
     */
    private void sendResponseEvent(EventBus eventBus, int statusCode, String responseBody) {
        JSONObject event = new JSONObject();
        try {
            event.put("statuscode", statusCode);

            if (!TextUtils.isEmpty(responseBody)) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    event.put("body", json);
                } catch (JSONException e) {
                    event.put("body", responseBody);
                }
            }

            eventBus.post(new Event(EventScope.SCENE, "event:backend/" + requestId + "/response", event.toString(), true));
        } catch (JSONException e) {
            Log.e(tag, "Could not create response event", e);
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        String responseBody = null;
        InputStream responseStream = null;
        // On a fresh cache hit the network is skipped and "" is returned; onPostExecute ignores it
        // because fromCache is set.
        if (!fromCache) {

            String urlString = backendConfig.buildUrl(requestConfig);
            String body = requestBody;
            HttpRequestBase request = createRequest(urlString, body);

            // Headers are added after the request is built; backend auth headers come after the
            // Dynapp headers.
            SyncService.addDynappHeaders(request);
            backendConfig.applyHeaders(context, request);

            if (ContextUtils.isDebuggable(context)) {
                Log.d(tag, request.getMethod() + " " + request.getURI().toString());

                if (null != body) {
                    Log.d(tag, "Body: \n" + body);
                }
            }

            try {
                // statusCode is taken from any status line, including error codes, so later steps
                // can choose an action for it.
                HttpResponse response = AppConfig.getInstance(context).createRequestProcessor().execute(httpClient, request);
                statusCode = response.getStatusLine().getStatusCode();

                if (ContextUtils.isDebuggable(context)) {
                    Log.d(tag, "Response (" + statusCode + ")");
                }

                HttpEntity entity = response.getEntity();

                if (null != entity) {
                    String charset = null;
                    try {
                        charset = EntityUtils.getContentCharSet(entity);
                    }
                    catch (ParseException e) {
                    }
                    // A missing or unparsable Content-Type charset falls back to UTF-8.
                    if (null == charset) {
                        charset = "UTF-8";
                    }

                    responseStream = entity.getContent();
                    responseBody = "";

                    try {
                        // The \A delimiter makes the whole stream one token; an empty stream
                        // throws NoSuchElementException and leaves the body as "".
                        responseBody = new Scanner(responseStream, charset).useDelimiter("\\A").next();
                    }
                    catch (NoSuchElementException e) {}

                    if (ContextUtils.isDebuggable(context)) {
                        Log.d(tag, "Body:\n" + responseBody);
                    }

                    // Only 2xx bodies reach the cache, and cacheResponse stores them only when
                    // cache-control directives apply.
                    if (statusCode >= 200 && statusCode < 300) {
                        cacheResponse(response.getAllHeaders(), responseBody);
                    }
                    // The finally block still runs after this return, closing the stream and
                    // shutting down the connection manager, so this task's client serves just this
                    // one request.
                    return responseBody;
                }
            }
            catch (IOException e) {
                this.exception = e;
                Log.e(tag, "Could not complete request", e);
            }
            finally {
                IoUtils.closeQuietly(responseStream);
                httpClient.getConnectionManager().shutdown();
            }

            // Reached when the response has no entity or an IOException occurred.
            return null;
        }

        return "";
    }

    @Override
    protected void onPostExecute(String body) {
        // Nothing is done when a cached body was already delivered in onPreExecute.
        if (!fromCache && !usedStaleCache) {
            EventBus eventBus = findEventBus();

            if (hasResponseActions()) {
                hideWaitDialog();

                // Either branch counts as handled and leaves the block empty: a non-2xx response
                // with a fresh cache entry that replays successfully, or a 401 when the backend
                // handles auth and the dialog is shown. Short-circuiting means loadFromCache runs
                // only for failures with a fresh entry; a 500 with a fresh entry runs the action
                // for 200 on the cached body instead.
                if (((statusCode < 200 || statusCode >= 300) && CacheStoreProvider.get(context).isFresh(context, cacheFileName) && loadFromCache()) || //Unsuccessful response, use cached
                    (statusCode == 401 && showAuthDialog())) { //Not authed, show authdialog

                }
                else {

                    try {
                        // Any other outcome, including status 0 after an IOException, picks the
                        // action for the actual status; a null body is passed on as is.
                        JSONObject action = findResponseAction(getStatusCode());
                        if (null == action) {
                            Log.e(tag, "No default action");
                        } else {
                            performAction(action, body);
                        }
                    } catch (JSONException e) {
                        Log.e(tag, "Could not resolve an action from configuration", e);
                    }
                }
            }
            else if (eventBus != null){
                // On the event path a 401 first posts the response and an error status; when the
                // auth dialog is shown, handling stops, otherwise the general handling below runs
                // as for any other status.
                if (statusCode == 401) {
                    sendResponseEvent(eventBus, statusCode, body);
                    sendStatusEvent(eventBus, "error");

                    if (showAuthDialog()) {
                        return;
                    }
                }

                // The same fresh-cache fallback as the action path; when it replays, only a
                // "cache" status follows.
                if (!((statusCode < 200 || statusCode >= 300) && CacheStoreProvider.get(context).isFresh(context, cacheFileName) && loadFromCache())) { //Unless an unsuccessful response was replaced by the cache
                    // An IOException leaves statusCode at 0, so an error event with the exception
                    // message replaces the response event.
                    if (exception != null) {
                        eventBus.post(new Event(EventScope.SCENE, "event:backend/" + requestId + "/error", exception.getLocalizedMessage(), true));

                        sendStatusEvent(eventBus, "error");
                    }
                    else {
                        sendResponseEvent(eventBus, statusCode, body);

                        if (statusCode >= 200 && statusCode < 300) {
                            sendStatusEvent(eventBus, "success");
                        }
                        else {
                            sendStatusEvent(eventBus, "error");
                        }
                    }
                    try {
                        // Event-driven requests can still run the backend's fallback action for
                        // this status, after the events are posted.
                        JSONObject action = backendConfig.getResponseAction(statusCode);
                        if (null != action) {
                            performAction(action, body);
                        }
                    } catch (JSONException e) {
                        Log.e(tag, "Could not read fallback responseaction");
                    }
                } else {
                    sendStatusEvent(eventBus, "cache");
                }
            }
        }
    }

    /**
     * Returns true only when the backend handles auth; the dialog is attached to the current
     * foreground activity.
     */
    private boolean showAuthDialog() {
        if (getBackendConfig().handlesAuth()) {
            // The retry goes through BackendRegistry with the same arguments, so a new request is
            // sent rather than this task rerun.
            AuthDialog authDialog = AuthDialog.newInstance(new RetryWithCredentials(AuthActivityHost.getInstance(getActivity())), getBackendConfig().getRealm());
            authDialog.show(getActivity().getSupportFragmentManager(), "authdialog");
            return true;
        }
        return false;
    }

    /**
     * Keeps the credentials the auth dialog takes in AuthActivityHost and sends this request again
     * with them; a cancelled dialog (null realm) sends nothing.
     */
    private class RetryWithCredentials implements CredentialProvider {
        private final AuthActivityHost host;

        RetryWithCredentials(AuthActivityHost host) {
            this.host = host;
        }

        @Override
        public void setCredentials(String domain, String username, String password, String realm) {
            host.setCredentials(domain, username, password, realm);
            if (realm != null) {
                BackendRegistry.getInstance(context).executeRequest(context, backendConfig, requestConfig, requestBody, viewMode);
            }
        }

        @Override
        public String getDomain(String realm) {
            return host.getDomain(realm);
        }

        @Override
        public String getUsername(String realm) {
            return host.getUsername(realm);
        }
    }

    /**
     * The first action whose range minstatuscode..maxstatuscode holds the status wins;
     * maxstatuscode defaults to minstatuscode, so {"minstatuscode":404} matches only 404 and an
     * action with neither matches only 0. Among non-matching actions the last one marked default
     * is kept, but it is used only when the backend has no fallback for the status. Throws
     * JSONException when "responseaction" is missing or holds non-objects.
     */
    protected JSONObject findResponseAction(int statusCode) throws JSONException {
        JSONObject selectedByDefault = null;
        JSONArray responseActionArray = requestConfig.getJSONArray("responseaction");
        for (int i = 0; i < responseActionArray.length(); i++) {
            JSONObject action = responseActionArray.getJSONObject(i);

            int minStatusCode = action.optInt("minstatuscode", 0),
                maxStatusCode = action.optInt("maxstatuscode", minStatusCode);
            if (minStatusCode <= statusCode && statusCode <= maxStatusCode) {
                return action;
            } else if (action.optBoolean("default", false)) {
                selectedByDefault = action;
            }
        }

        // Status 0 while offline yields a built-in dialog with the localized internet error, ahead
        // of any backend fallback or default.
        if (statusCode == 0 && !ContextUtils.isOnline(context)) {
            return new JSONObject().put("action", "show-dialog").put("parameter", LocalizationManager.getInstance().getString(AppResources.StringIds.error_internet));
        }
        else {
            JSONObject fallbackAction = backendConfig.getResponseAction(statusCode);
            if (fallbackAction == null) {
                Log.d(tag, "No matching action for " + statusCode + ", using default");
                fallbackAction = selectedByDefault;
            }
            return fallbackAction;
        }
    }

    private FragmentActivity findActivity() {
        if (context instanceof DynappApplication) {
            return ((DynappApplication) context).getForegroundActivity();
        }
        return null;
    }

    protected void performAction(JSONObject action, String body) {
        // Read before the activity lookup so the finally block can apply it even when building or
        // performing the action fails.
        boolean removeCurrentView = action.optBoolean("removecurrentview", false);

        FragmentActivity activity = findActivity();
        if (activity == null) {
            Log.e(tag, "Could not get hold of activity to handle action");
        }
        else {
            try {
                // A JSON object becomes the action's content, a JSON array is set as content
                // separately, and any other body is passed as the selection.
                Object root = parseContent(body);

                Action.Builder actionBuilder;
                if (root instanceof ContentNode) {
                    ContentNode content = (ContentNode)root;
                    actionBuilder = new Action.Builder().applyJson(activity, action, content);
                }
                else if (root instanceof ContentArray) {
                    ContentArray contentArray = (ContentArray)root;
                    actionBuilder = new Action.Builder().applyJson(activity, action, null);
                    actionBuilder.setContent(contentArray);
                }
                else { //Just a string, probably
                    actionBuilder = new Action.Builder().applyJson(activity, action, null);
                    actionBuilder.setSelection(body);
                }

                Action actionToPerform = actionBuilder.build(activity);

                // An unsupported action is routed to the catch below, so it is logged and not
                // performed.
                if (!actionToPerform.isSupported(activity)) {
                    throw new Exception("Unsupported action: " + actionToPerform);
                }

                actionToPerform.perform(activity);
            } catch (Exception e1) {
                Log.e(tag, "Failed to perform action", e1);
            } finally {
                if (removeCurrentView) {
                    // In a tablet detail pane the pane is popped or replaced by the default
                    // detail; elsewhere the whole activity is closed.
                    if (ViewUtils.isTablet(activity) && this.viewMode == ScreenType.DETAIL) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack();
                        } else if (activity instanceof DynappActivity) {
                            ((DynappActivity)activity).openDefaultDetail();
                        }
                    } else {
                        activity.finish();
                    }
                }
            }
        }
    }

    /**
     * Tries a JSON object, then a JSON array; a null or non-JSON body yields null, which
     * performAction treats as plain text.
     */
    protected Object parseContent(String body) {
        Object root = null;
        try {
            root = body != null ? new JsonContent(body) : null;
        } catch (JSONException e) {
            try {
                JSONArray jsonArrayRoot = new JSONArray(body);
                root = new JsonContentArray(jsonArrayRoot);
            } catch (JSONException jsonException) {
                root = null;
            }
        }
        return root;
    }

    protected HttpRequestBase createRequest(String urlString, String body) {
        return RequestFactory.createRequest(context, this.requestConfig, urlString, body);
    }

    protected void showWaitDialog() {
        FragmentActivity activity = findActivity();

        // optString gives "" when no waitmessage is configured; the result is resolved through the
        // binding resolver.
        String message = BindingResolver.resolveString(activity, this.requestConfig.optString("waitmessage"), null);

        ProgressDialogManager.getInstance().show(activity, dialogTag, message);
    }

    protected void hideWaitDialog() {
        ProgressDialogManager.getInstance().dismiss(findActivity(), dialogTag);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public FragmentActivity getActivity() {
        return findActivity();
    }

    public JSONObject getRequestConfig() {
        return requestConfig;
    }

    protected AuthRequirement getBackendConfig() {
        return backendConfig;
    }

    private boolean hasResponseActions() {
        // Any array under "responseaction" counts, even an empty one, in which case only fallback
        // or offline actions can match.
        JSONArray responseaction = this.requestConfig.optJSONArray("responseaction");
        if (responseaction != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs the normal post-execution handling as a 408 with body "{}", so a configured 408 action,
     * fallback or event applies.
     */
    public void onTimeout() {
        this.statusCode = 408;
        onPostExecute("{}");
    }

    private void cacheResponse(Header[] headers, String body) {
        // Directives come from the response headers together with the request's optional "cache"
        // settings; without any, nothing is stored.
        CacheControlParser.CacheControl cacheControl = CacheControlParser.parseCacheControl(headers, getRequestConfig().optJSONObject("cache"));

        if (cacheControl.hasDirectives()) {
            storeInCache(body, cacheControl.getMaxAge(), cacheControl.getStaleIfError(), cacheControl.getStaleWhileRevalidate());
        }
    }

    protected void storeInCache(String body, int maxAge, int staleIfError, int staleWhileRevalidate) {
        if (!"".equals(cacheFileName)) {
            // getBytes uses the platform default charset, the same one loadFromCache uses when
            // decoding.
            CacheStoreProvider.get(context).write(context, cacheFileName, new ByteArrayInputStream(body.getBytes()), maxAge, staleIfError, staleWhileRevalidate);
        }
    }

    /**
     * Replays the cached body as a 200 response, through a response event when no actions are
     * configured or by performing the action for 200. Returns false when no entry exists, reading
     * fails, or no action resolves for 200; otherwise true, even when no event bus was found.
     */
    protected boolean loadFromCache() {
        InputStream fileInputStream = CacheStoreProvider.get(context).read(context, cacheFileName);

        if (fileInputStream != null) {
            try {
                byte[] data = IoUtils.readBytes(fileInputStream);
                String responseString = new String(data);

                if (!hasResponseActions()) {
                    EventBus eventBus = findEventBus();
                    if (eventBus != null) {
                        sendResponseEvent(eventBus, 200, responseString);
                    }
                }
                else {
                    try {
                        JSONObject action = findResponseAction(200);
                        if (null != action) {
                            performAction(action, responseString);
                        }
                        else {
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    }
                }

                return true;

            } catch (IOException e) {
                return false;
            } finally {
                // The cache stream is closed on every path once it has been opened.
                IoUtils.closeQuietly(fileInputStream);
            }
        }

        return false;
    }
}
