/*
 * Opens the system share chooser with plain text taken from a JSON parameter that holds "content"
 * and optional "type" and "title".
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;

public class ShareActionHandler extends BaseActionHandler {
	private static final String TAG = ShareActionHandler.class.getSimpleName();
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("share");

	@Override
	protected boolean handleAction(Context context, Action action) {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			JSONObject data = action.parameterJson();
			// "type" defaults to "text"; a parameter that yields no JSON gives null here, and it,
			// like any other type, falls through to false.
			String type = data != null ? data.optString("type", "text") : null;
			if ("text".equals(type)) {
				// "content" is required; without it a JSONException is logged and the action
				// returns false.
				String shareText = data.getString("content");
				String title = data.optString("title", null);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				if (title != null) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				} else {
					// Without a title no subject extra is set, and the chooser heading shows the
					// shared text itself.
					title = shareText;
				}

				context.startActivity(Intent.createChooser(shareIntent, title));
				return true;
			}
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to read share data", ex);
		}
		return false;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}
}
