/*
 * Shows a short toast whose text is the action parameter resolved against bound content.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.SetUtils;

public class ToastActionHandler extends BaseActionHandler {
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("toast");

	@Override
	protected boolean handleAction(Context context, Action action) {
		boolean success = false;
		ContentNode actionBoundContent = action.buildContent(context);
		// When the action builds no content, the parameter parsed as JSON serves as the content
		// source instead; a non-JSON parameter leaves it null.
		if (actionBoundContent == null) {
			try {
				actionBoundContent = new JsonContent(action.parameterJson());
			} catch (JSONException e) {
				// ignore as this is not an error, the parameter not being json
				// is not an error.
			}
		}
		String message = BindingResolver.resolveString(context, action.getParameter(), actionBoundContent);
		// An empty resolved message shows nothing and returns false.
		if (!TextUtils.isEmpty(message)) {
			// The application context is used for the toast.
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			success = true;
		}
		return success;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}
}
