/*
 * Switches the app language through the LocalizationManager singleton to the raw parameter string,
 * reporting success without checking the value.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.helpers.SetUtils;

public class SetLanguageActionHandler extends BaseActionHandler {
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("set-language");

	@Override
	protected boolean handleAction(Context context, Action action) {
		LocalizationManager.getInstance().setLanguage(action.getParameter());
		return true;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}
}
