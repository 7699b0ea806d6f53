package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's own settings: read from the settings file shipped in assets ({@code appconfig.json}),
 * with the server, group, app and credentials that {@link #configureFromUri} sets kept in
 * preferences until {@link #clearConfig}. Builds the server URLs and request headers and names the
 * plug-in classes the factories load.
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

    /** The settings file in assets. */
    static final String ASSET_NAME = "appconfig.json";
    private static final String PREFS_NAME = "appconfig";
    private static final String INSTALLATION_PREFS_NAME = "installation";
    private static final String INSTALLATION_HEADER = "x-dynapp-installation-id";

    private static final List<ConfigListener> listeners = new ArrayList<ConfigListener>();
    private static AppConfig instance;

    private final Context context;
    private final JSONObject settings;
    private final String baseUrl;
    private final String group;
    private final String app;
    private final String user;
    private final String password;
    private final String backendUser;
    private final String backendPassword;
    private final String installationId;

    private AppConfig(Context context, JSONObject settings) {
        this.context = context;
        this.settings = settings;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString("baseurl", settings.optString("baseurl"));
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.group = prefs.getString("group", settings.optString("group"));
        this.app = prefs.getString("app", settings.optString("app"));
        this.user = prefs.getString("user", settings.optString("user"));
        this.password = prefs.getString("password", settings.optString("password"));
        this.backendUser = prefs.getString("backenduser", settings.optString("backenduser"));
        this.backendPassword = prefs.getString("backendpassword", settings.optString("backendpassword"));
        this.installationId = loadInstallationId(context);
    }

    /**
     * The settings with what configureFromUri set.
     *
     * @throws IOException when the settings file can't be read
     */
    public static synchronized AppConfig getInstance(Context context) throws IOException {
        // Made for the application it is asked from (a test starts a new one each time).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppConfig(context.getApplicationContext(), readSettings(context));
        }
        return instance;
    }

    /**
     * As getInstance, for callers that can't go on without the settings file.
     */
    public static AppConfig loadFromAssets(Context context) {
        try {
            return getInstance(context);
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + ASSET_NAME, e);
        }
    }

    public static AppConfig getConfig(Context context) {
        return loadFromAssets(context);
    }

    public static void addListener(ConfigListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Keeps the values of a URI like
     * {@code event-switch://?username=&password=&group=&app=&hostname=&backenduser=&backendpassword=}
     * until clearConfig. The host name replaces the host of the base URL in use; its scheme and port
     * stay unless the host name has a port.
     */
    public static void configureFromUri(Context context, String configUri) {
        Uri uri = Uri.parse(configUri);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        putIfGiven(editor, "user", uri.getQueryParameter("username"));
        putIfGiven(editor, "password", uri.getQueryParameter("password"));
        putIfGiven(editor, "group", uri.getQueryParameter("group"));
        putIfGiven(editor, "app", uri.getQueryParameter("app"));
        putIfGiven(editor, "backenduser", uri.getQueryParameter("backenduser"));
        putIfGiven(editor, "backendpassword", uri.getQueryParameter("backendpassword"));
        String host = uri.getQueryParameter("hostname");
        if (!TextUtils.isEmpty(host)) {
            try {
                Uri base = Uri.parse(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("baseurl", readSettings(context).optString("baseurl")));
                // A host name with a port (e.g. a test server on this machine) keeps its own port.
                String authority = base.getPort() == -1 || host.contains(":") ? host : host + ":" + base.getPort();
                editor.putString("baseurl", base.buildUpon().encodedAuthority(authority).build().toString());
            } catch (IOException e) {
                Log.e(TAG, "Could not read " + ASSET_NAME + ", host name not kept", e);
            }
        }
        editor.commit();
        changed();
    }

    /**
     * Drops what configureFromUri kept, so the shipped settings apply again.
     */
    public static void clearConfig(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        changed();
    }

    private static void putIfGiven(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        }
    }

    private static void changed() {
        synchronized (AppConfig.class) {
            instance = null;
        }
        List<ConfigListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<ConfigListener>(listeners);
        }
        for (ConfigListener listener : copy) {
            listener.onConfigChanged();
        }
    }

    private static JSONObject readSettings(Context context) throws IOException {
        InputStream in = context.getAssets().open(ASSET_NAME);
        try {
            return new JSONObject(IoUtils.readString(in));
        } catch (JSONException e) {
            IOException ioe = new IOException("Invalid " + ASSET_NAME);
            ioe.initCause(e);
            throw ioe;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Made on first use and kept for as long as the app is installed.
     */
    private static synchronized String loadInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INSTALLATION_PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    /** A setting, or null when it is absent or empty. */
    private String setting(String key) {
        String value = settings.optString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private String lookup(String mapKey, String name) {
        JSONObject map = settings.optJSONObject(mapKey);
        if (map == null || name == null) {
            return null;
        }
        String value = map.optString(name, null);
        return TextUtils.isEmpty(value) ? null : value;
    }

    public String getUiBuilder() {
        return setting("uibuilder");
    }

    public String getActionHandler() {
        return setting("actionhandler");
    }

    public String getActivity() {
        return setting("activity");
    }

    public String getLocalCache() {
        return setting("localcache");
    }

    public String getKeyValueStoreProvider() {
        return setting("keyvaluestoreprovider");
    }

    public String getViewBinderProvider() {
        return setting("viewbinderprovider");
    }

    public String getFormFieldProvider() {
        return setting("formfieldprovider");
    }

    public String getFieldValidatorProvider() {
        return setting("fieldvalidatorprovider");
    }

    public String getBackendCacheProvider() {
        return setting("backendcacheprovider");
    }

    public String getComponentProvider() {
        return setting("componentprovider");
    }

    public String getFcmDelegate() {
        return setting("fcmdelegate");
    }

    public String getPersistEncrypted() {
        return setting("persistencrypted");
    }

    /** The ContentSource class for a content URI host, or null. */
    public String findContentProvider(String id) {
        return lookup("contentproviders", id);
    }

    /** The DocumentStoreFactory class for a store name, or null. */
    public String findDocumentStore(String name) {
        return lookup("documentstores", name);
    }

    /** The token whose change forces the bundled content to be copied again; null never forces. */
    public String getForceBootstrap() {
        return setting("forcebootstrap");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getGroup() {
        return group;
    }

    public String getApp() {
        return app;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getBackendUser() {
        return backendUser;
    }

    public String getBackendPassword() {
        return backendPassword;
    }

    public String getInstallationId() {
        return installationId;
    }

    /** {@code <baseUrl>/rest/groups/<group>/apps/<app>} */
    public String getAppUrl() {
        return baseUrl + "/rest/groups/" + group + "/apps/" + app;
    }

    /**
     * The URL of a data item; an empty name gives the manifest.
     *
     * @param encodedName the item name, URL encoded
     */
    public String getDataUrl(String encodedName) {
        return getAppUrl() + "/data" + (TextUtils.isEmpty(encodedName) ? "" : "/" + encodedName);
    }

    /** The URL of a data object, e.g. the path of a {@code data-objects:} URI. */
    public String getDataObjectUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return getAppUrl() + "/dataobjects";
        }
        return getAppUrl() + "/dataobjects" + (path.startsWith("/") ? path : "/" + path);
    }

    public String getStatisticsUrl() {
        return getAppUrl() + "/statistics";
    }

    /** Basic credentials of the app user for the server's proxy (data objects, backends). */
    public Header getAuthHeader() {
        return new BasicHeader("Proxy-Authorization", basic(user, password));
    }

    /** Basic credentials of the app user for the app's own server (sync, push, statistics). */
    public Header getAuthHeaderNonPreemptive() {
        return new BasicHeader("Authorization", basic(user, password));
    }

    public Header getInstallationHeader() {
        return new BasicHeader(INSTALLATION_HEADER, installationId);
    }

    public HttpExecutor createRequestProcessor() {
        return new DefaultRequestProcessor();
    }

    private static String basic(String name, String secret) {
        try {
            byte[] bytes = (name + ":" + secret).getBytes("UTF-8");
            return "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
