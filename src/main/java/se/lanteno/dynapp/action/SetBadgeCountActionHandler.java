/*
 * Sets the launcher icon badge count through ShortcutBadger from an integer action parameter.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;

public class SetBadgeCountActionHandler extends BaseActionHandler {
	private static final String TAG = SetBadgeCountActionHandler.class.getSimpleName();
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("set-badge-count");

	@Override
	protected boolean handleAction(Context context, Action action) {
		boolean success = true;
		try {
			// The parameter must parse as a base-10 int, such as "3"; text like "three" or a null
			// parameter raises NumberFormatException.
			int badgeCount = Integer.parseInt(action.getParameter());
			ShortcutBadger.applyCountOrThrow(context, badgeCount);
		} catch (NumberFormatException ex) {
			Log.e(TAG, "Could not resolve badge count value from parameter: " + action.getParameter());
			success = false;
		} catch (ShortcutBadgeException e1) {
			// An unsupported launcher is only logged at debug level and the action still returns
			// true; only a bad number gives false.
			Log.d(TAG, "Launcher is not supported.");
		}
		return success;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}
}
