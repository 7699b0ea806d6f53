/*
 * Runs a list of inner actions one after another, each built from a JSON step. The steps come from
 * the action's parameter array, or, if the parameter isn't a JSON array, from the parameter read
 * as a verified string from DynappDataStore and parsed. Each step becomes an Action resolved
 * against chained selection and built content, takes over the outer action's selection, title and
 * extra, and is performed synchronously in list order.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.content.ChainedContent;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class SequenceActionHandler extends BaseActionHandler {
	private static final String TAG = SequenceActionHandler.class.getSimpleName();
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("sequence");

	@Override
	protected boolean handleAction(Context context, Action action) {
		boolean allOk = false;
		JSONArray sequence = null;
		try {
			sequence = action.getParameterArray();
		} catch (JSONException ignored) {
			// Try to resolve as string parameter
			try {
				DynappDataStore dynappStore = new DynappDataStore(context);
				sequence = new JSONArray(dynappStore.readVerifiedString(action.getParameter()));
			} catch (JSONException ignored1) {
				Log.e(TAG, "Could not resolve action parameter: " + action.getParameter());
			} catch (IOException ignored1) {
				Log.e(TAG, "Could not read data item: " + action.getParameter());
			}
		}
		if (sequence != null) {
			ContentNode content = action.buildContent(context);
			ContentNode selectionContent = action.getSelectionContent();
			// One chained content offers both the selection content and the action's built content
			// to every step's bindings.
			ChainedContent chainedContent = new ChainedContent(selectionContent, content);
			for (int i=0; i<sequence.length(); i++) {
				JSONObject step;
				try {
					step = sequence.getJSONObject(i);
				} catch (JSONException ex) {
					Log.e(TAG, "Could not resolve action for step " + i + " in sequence: " + sequence);
					// A step that isn't a JSON object stops the sequence there and returns false,
					// although the steps before it have already run.
					return allOk;
				}
				Action.Builder builder = new Action.Builder()
						.applyJson(context, step, chainedContent, false)
						.setSelection(action.getSelection())
						.setTitle(action.getTitle())
						.setExtra(action.getExtra());
				if (!step.has("content")) {
					// No inner content configuration is in place; pass on
					// the content manually
					builder.setContent(action.getContent());
				}
				Action innerAction = builder.build(context);
				// A failing inner action is only logged; later steps still run and the sequence
				// still reports true.
				if (!innerAction.perform(context)) {
					Log.w(TAG, "Action in sequence not working: " + innerAction);
				}
			}
			allOk = true;
		}
		// False only when no step list could be resolved or a step wasn't an object.
		return allOk;
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}
}
