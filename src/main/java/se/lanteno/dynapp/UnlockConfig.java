/*
 * Reads a lock definition from a verified JSON file and answers questions about it: the expected
 * secret, the input and keyboard types, and the texts to show. A secret can be checked directly,
 * or stored in private preferences under the config's realm so that isStoredSecretMatch later
 * passes without input. runUnlockAction builds and performs the configured unlock action.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockConfig {
    private final JSONObject config;
    private Context context;
	
	public UnlockConfig(Context context, String path) throws IOException, JSONException {
		this.context = context;
		DynappDataStore dataStore = new DynappDataStore(context);
		String content = dataStore.readVerifiedString(path);
		config = new JSONObject(content);
	}
	
	public boolean isStoredSecretMatch() {
		// optString returns "" for a missing secret, so a config without one matches only a stored
		// empty string.
		String secret = config.optString("secret");
		return secret != null && secret.equals(getStoredSecret());
	}
	
	public boolean runUnlockAction(String content, String label, Bundle items) throws JSONException {
	    // A config without an unlockaction object throws JSONException here instead of returning
	    // false.
	    JSONObject unlockAction = config.getJSONObject("unlockaction");
	    Action action = new Action.Builder().applyJson(context, unlockAction, null)
	            .setContent(content)
	            .setTitle(label)
	            .setExtra(items)
	            .build(context);
	    return action.perform(context);
	}

	public boolean isSecretMatch(String secret) {
		String lockSecret = config.optString("secret");
		return lockSecret != null && lockSecret.equals(secret);
	}
	
	public String getMessage() {
        return config.optString("message", "");
    }
	
	public boolean isUnlockDeviceInput() {
		return "unlockdevice".equals(config.optString("inputtype"));
	}
	
	public int getKeyboardFlags() {
		String keyboardType = config.optString("keyboard", null);
		// Example: keyboard "numeric" with inputtype "password" gives TYPE_CLASS_NUMBER |
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS; any other keyboard value gives plain text.
		int flags = "numeric".equals(keyboardType) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
		if (isPasswordInput()) {
			flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		return flags;
	}
	
	public boolean isPasswordInput() {
		String inputType = config.optString("inputtype", null);
		return "password".equals(inputType);
	}
	
	public String getErrorMessage() {
		return config.optString("errormessage", LocalizationManager.getInstance().getString(R.string.lock_wrong_code));
	}
	
	private String getStoredSecret() {
		// Without a realm nothing is read or stored, so the stored-secret check fails and
		// storeSecret does nothing.
		String key = config.optString("realm");
		if (key != null && key.length() != 0) {
			return context.getSharedPreferences("DynappLocks", Context.MODE_PRIVATE).getString(key, (String)null);
		}
		return null;
	}
	
	public void storeSecret(String secret) {
		String key = config.optString("realm");
		if (key != null && key.length() != 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences("DynappLocks", Context.MODE_PRIVATE).edit();
			editor.putString(key, secret);
			editor.commit();
		}
	}
	
	public String getPlaceholder() {
		return config.optString("placeholder", "");
	}
}
