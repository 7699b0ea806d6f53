/*
 * Describes how to call a backend: a base URL, an auth type, a realm, extra headers, a timeout,
 * and actions keyed by HTTP status ranges, all parsed from a JSON string. The two applyHeaders
 * overloads add the same headers in the same order. First come the app's auth and installation
 * headers for the data-object type, then a Basic auth header from AuthActivityHost when auth is
 * handled and the realm has stored credentials. Last come the configured headers, with values
 * resolved against the content node.
 */
package se.lanteno.dynapp.view.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class AuthRequirement {
  private static final String TAG = AuthRequirement.class.getSimpleName();
  /**
   * Content node that configured header values are resolved against.
   */
  private ContentNode content;

  private static enum AuthType { DEFAULT, DYNAPP_DATA_OBJECT }

  private String realm = "";
  private boolean handlesAuth = false;
  private String url;
  private AuthType authType;
  private JSONObject headers;
  private int timeout;
  private JSONArray responseActions;

  public AuthRequirement(String uri, ContentNode content) {
    this.content = content;

    try {
      JSONObject json = new JSONObject(uri);
      url = json.getString("url");
      // Only "dynappdataobject" selects the data-object type; any other or missing type gives
      // DEFAULT.
      if ("dynappdataobject".equals(json.optString("type"))) {
        authType = AuthType.DYNAPP_DATA_OBJECT;
      } else {
        authType = AuthType.DEFAULT;
      }
      headers = json.optJSONObject("headers");
      realm = json.optString("realm");
      handlesAuth = json.optBoolean("handlesauth", false);
      timeout = json.optInt("timeout", 0);
      responseActions = json.optJSONArray("responseaction");

    } catch (JSONException je) {
      // Any text that is not a JSON object with a "url" string becomes the URL itself. realm stays
      // empty, handlesAuth false and timeout 0, and headers and response actions stay null.
      url = uri;
      authType = AuthType.DEFAULT;
    }
  }

  public String getRealm() {
    return realm;
  }

  public boolean handlesAuth() {
    return handlesAuth;
  }

  public String buildUrl(JSONObject json) {
    // Appends the "path" value with no separator; a missing path gives the base URL unchanged.
    return url + json.optString("path", "");
  }

  public String buildUrl(String path) {
    return url + path;
  }

  public int getTimeout() {
    return timeout;
  }

  /**
   * Returns the first entry whose inclusive range holds the code. minstatuscode defaults to 0 and
   * maxstatuscode to the minimum, so {"minstatuscode":401} matches only 401, and
   * {"minstatuscode":500,"maxstatuscode":599} matches 503. Returns null when nothing matches.
   */
  public JSONObject getResponseAction(int statusCode) throws JSONException {
    if (responseActions != null) {
      for (int i = 0; i < responseActions.length(); i++) {
        JSONObject action = responseActions.getJSONObject(i);
        int min = action.optInt("minstatuscode", 0);
        int max = action.optInt("maxstatuscode", min);
        if (statusCode >= min && statusCode <= max) {
          return action;
        }
      }
    }
    return null;
  }

  public void applyHeaders(Context context, HttpRequestBase request) {
    if (AuthType.DYNAPP_DATA_OBJECT == authType) {
      try {
        AppConfig config = AppConfig.getInstance(context);
        request.addHeader(config.getAuthHeader());
        request.addHeader(config.getInstallationHeader());
      } catch (IOException e) {
        Log.e(TAG, "Failed to add proxy authorization", e);
      }
    }
    BasicHeader header;
    // hasCredentials may load the realm from storage here.
    if (handlesAuth() && AuthActivityHost.getInstance(context).hasCredentials(getRealm())) {
      request.addHeader(AuthActivityHost.getInstance(context).createAuthHeader(getRealm()));
    }
    if (headers != null) {
      // addHeader appends, so a configured header with the same name as an auth header is sent as
      // well rather than replacing it.
      Iterator<String> it = headers.keys();
      while (it.hasNext()) {
        String headerName = it.next();
        try {
          String value = headers.getString(headerName);
          value = BindingResolver.resolveString(context, value, content);
          header = new BasicHeader(headerName, value);
          request.addHeader((Header)header);
        } catch (JSONException e) {
          Log.e(TAG, "Failed to add header", e);
        }
      }
    }
  }

  public void applyHeaders(Context context, HttpURLConnection con) {
    if (AuthType.DYNAPP_DATA_OBJECT == authType) {
      try {
        AppConfig config = AppConfig.getInstance(context);
        Header header = config.getAuthHeader();
        con.addRequestProperty(header.getName(), header.getValue());
        header = config.getInstallationHeader();
        con.addRequestProperty(header.getName(), header.getValue());
      } catch (IOException e) {
        Log.e(TAG, "Failed to add proxy authorization", e);
      }
    }
    if (handlesAuth() && AuthActivityHost.getInstance(context).hasCredentials(getRealm())) {
      Header header = AuthActivityHost.getInstance(context).createAuthHeader(getRealm());
      con.addRequestProperty(header.getName(), header.getValue());
    }
    if (headers != null) {
      Iterator<String> it = headers.keys();
      while (it.hasNext()) {
        String headerName = it.next();
        try {
          // Each value is resolved against the content before the property is added.
          con.addRequestProperty(headerName, BindingResolver.resolveString(context, headers.getString(headerName), content));
        } catch (JSONException e) {
          Log.e(TAG, "Failed to add header", e);
        }
      }
    }
  }
}
