/*
 * Keeps each realm's domain, username and password in an in-memory map. The map is filled lazily
 * from the persistence handler and written back to it on a background task whenever credentials
 * are set. Lookups go through hasCredentials, which loads a realm from storage on a cache miss;
 * getDomain, getUsername and createAuthHeader all build on it. Stored bytes are three
 * length-prefixed strings in the order domain, username, password. One shared instance keeps the
 * Context from its first getInstance call.
 */
package se.lanteno.dynapp.view.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.PersistenceHandlerFactory;

/**
 * Credential provider which caches and stores the credentials for a particular
 * domain and realm.
 */
public class AuthActivityHost implements CredentialProvider {
  private static final String TAG = AuthActivityHost.class.getSimpleName();
  private static AuthActivityHost sInstance = null;

  private Context context;
  private HashMap<String, Credentials> credentials;

  private AuthActivityHost(Context context) {
    this.context = context;
    credentials = new HashMap<String, Credentials>();
  }

  /**
   * The context passed on the first call is the one used for every later load and save.
   */
  public static AuthActivityHost getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new AuthActivityHost(context);
    }
    return sInstance;
  }

  @Override
  public void setCredentials(String domain, String username, String password, String realm) {
    // only store credentials when a realm is given (a null realm means the attempt was cancelled)
    if (realm != null) {
      Credentials cred = new Credentials();
      cred.domain = domain;
      cred.password = password;
      cred.username = username;

      storeCredentials(realm, cred);
    }
  }

  @Override
  public String getDomain(String realm) {
    Credentials credentials = getCredentials(realm);
    // May read storage on the first lookup of a realm.
    return credentials != null ? credentials.domain : "";
  }

  @Override
  public String getUsername(String realm) {
    Credentials credentials = getCredentials(realm);
    return credentials != null ? credentials.username : "";
  }

  public class Credentials {
    private String domain;
    private String username;
    private String password;

    /**
     * Reads a signed 2-byte big-endian length, then that many bytes decoded as UTF-8; a short read
     * throws IOException. For example, a 3-byte field is stored as the length 3 followed by its 3
     * bytes.
     */
    private String readField(DataInputStream in) throws IOException {
      short length = in.readShort();
      byte[] domainBuffer = new byte[length];
      if (in.read(domainBuffer) < length) {
        throw new IOException("Unexpected end of buffer");
      }
      return new String(domainBuffer, "UTF-8");
    }

    public void deserialize(byte[] bytes) {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      DataInputStream in = new DataInputStream(bin);
      try {
        domain = readField(in);
        username = readField(in);
        password = readField(in);
      } catch (IOException ioe) {
        Log.e(TAG, "Could not read credentials", ioe);
      }

    }

    public byte[] serialize() {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      byte[] ret = null;
      try {
        // Each field is written as writeShort of its byte length followed by the bytes, the layout
        // readField expects.
        out.writeShort(domain.getBytes().length);
        out.write(domain.getBytes());
        out.writeShort(username.getBytes().length);
        out.write(username.getBytes());
        out.writeShort(password.getBytes().length);
        out.write(password.getBytes());
        ret = bout.toByteArray();
      } catch (IOException ioe) {
        // should never happen on ByteArrayOutputStream
        // however, by catching this exception the write statements do not have to be wrapped in a try-catch
        Log.e(TAG, "Could not create or write credentials", ioe);
      }
      return ret;
    }
  }

  /**
   * Returns false without caching when nothing is stored, so a missing realm is looked up in
   * storage again on every call.
   */
  private boolean loadCredentials(String realm) {
    long start = System.currentTimeMillis();
    // check stored values for this realm
    byte[] stored = PersistenceHandlerFactory.getHandler(context).load(context, realm);
    if (stored != null) {
      Credentials c = new Credentials();
      c.deserialize(stored);
      credentials.put(realm, c);
      start = System.currentTimeMillis() - start;
      Log.i(TAG, "Time to load cred:" + start);
      return true;
    } else {
      return false;
    }
  }

  public boolean hasCredentials(String realm) {
    if (credentials.containsKey(realm)) {
      return true;
    } else {
      return loadCredentials(realm);
    }
  }

  /**
   * Null when neither the cache nor storage has the realm.
   */
  public Credentials getCredentials(String realm) {
    return hasCredentials(realm) ? credentials.get(realm) : null;
  }

  public Header createAuthHeader(String realm) {
    Credentials cred = getCredentials(realm);
    if (cred == null) {
      // if credentials not present then provide empty values
      cred = new Credentials();
      cred.domain = "";
      cred.username = "";
      cred.password = "";
    }
    String credStr = cred.domain + "\\" + cred.username + ":" + cred.password;
    String base64Cred = Base64.encodeToString(credStr.getBytes(), Base64.NO_WRAP);
    return new BasicHeader("Authorization", "Basic " + base64Cred);
  }

  /**
   * The cache is updated at once, so reads see the new values before the save finishes.
   * Serialization happens on the calling thread, and only the save runs in the background.
   */
  public void storeCredentials(String realm, Credentials cred) {
    credentials.put(realm, cred);
    new AsyncTask<CredentialEntry, Void, Void>() {
      @Override
      protected Void doInBackground(CredentialEntry... credentialEntries) {
        CredentialEntry entry = credentialEntries[0];
        PersistenceHandlerFactory.getHandler(context).save(entry.context, entry.realm, entry.data);
        return null;
      }
    }.execute(new CredentialEntry(context, realm, cred.serialize()));
  }

  /**
   * Bundles the save arguments, because the task takes a single parameter type.
   */
  private static class CredentialEntry {
    private Context context;
    private String realm;
    private byte[] data;

    CredentialEntry(Context context, String realm, byte[] data) {
      this.context = context;
      this.realm = realm;
      this.data = data;
    }
  }
}
