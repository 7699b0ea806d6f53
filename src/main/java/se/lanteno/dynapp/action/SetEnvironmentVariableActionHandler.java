/*
 * Stores a user value in the DynappEnvironment singleton from a JSON parameter holding "key" and
 * an optional "value".
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappEnvironment;
import se.lanteno.dynapp.helpers.SetUtils;

public class SetEnvironmentVariableActionHandler extends BaseActionHandler {

	private static final Set<String> ACTION_NAMES = SetUtils.setOf("set-environment-variable");
	
	@Override
	protected boolean handleAction(Context context, Action action) {
		try {
			JSONObject json = action.parameterJson();
			if (json != null) {
				// "key" is required; without it a JSONException is logged and the action returns
				// false.
				String key = json.getString("key");
				// A missing "value" passes null on to addUserValue.
				String value = json.optString("value", null);
				
				DynappEnvironment env = DynappEnvironment.getInstance();
				// The log shows whatever addUserValue returns, not the value passed in.
				Object prop = env.addUserValue(key, value);
				Timber.i("Updated environment variable: " + prop);
				return true;
			} else {
				Timber.w("Invalid set-environment-variable parameter");
			}
		} catch (JSONException ex) {
			Timber.w(ex, "Invalid set-environment-variable");
		}
		return false;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}

}
