/*
 * Saves one or more local content documents built from an action's JSON configuration, off the
 * main thread, and can report the result as an application-scoped event. handleAction only queues
 * the work on the shared executor; the task reads the configuration, picks either a content list
 * (possibly replaced by an array found under a resolved key) or the single built content, and
 * turns each entry into a document spec with createDocumentSpec. The specs go to the
 * LocalContentStore singleton through saveAll or save. When the configuration carries a request
 * id, a status event is posted on the main looper to the context's event bus, if it has one.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.local.Attachment;
import se.lanteno.dynapp.content.local.ContentDocument;
import se.lanteno.dynapp.content.local.LocalContentException;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.host.ExecutorHolder;

public class SaveObjectActionHandler extends BaseActionHandler {
	private static final String TAG = SaveObjectActionHandler.class.getSimpleName();
	private static final Set<String> ACTION_NAMES = SetUtils.setOf("save-object");

	@Override
	protected boolean handleAction(final Context context, final Action action) {
		// handleAction returns true as soon as the task is queued, so its result never reflects
		// the save; callers learn the outcome only through the status event.
		Executor executor = ExecutorHolder.getInstance().getExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A missing configuration ends the task after logging, and no status event is
				// sent, because the request id is read from that same configuration.
				JSONObject config = action.getConfiguration(new DynappDataStore(context));
				if (config == null) {
					Log.e(TAG, "Missing configuration for action: " + action);
					return;
				}
				ContentArray contentList = action.loadContentList(context);
				ContentNode content = action.buildContent(context);

				if (config.has("itemcontentkey")) {
					// The action is set to create multiple objects from one
					// content list.
					// This is done using a specified content key, which is
					// assumed to resolve to an array in the content.
					final String itemContentKey = BindingResolver.resolveString(context, config.optString("itemcontentkey"), content);
					try {
						// On a miss the list keeps the value from loadContentList, so a failed key
						// lookup falls back to the action's own list, or to the single-object path
						// if that list is null.
						contentList = content.getArray(itemContentKey);
					} catch (final ContentNotFoundException ex) {
						Log.e(TAG, "itemcontentkey " + itemContentKey + " did not match any values in content.");
					}
				}

				boolean saveDone;
				if (contentList != null) {
					// Create a spec for each entry in the content list
					List<ContentDocument> objectSpecs = new ArrayList<ContentDocument>();
					// A spec that can't be built is logged and left out, so the other entries are
					// still saved and saveDone reflects only the store's answer for the specs that
					// were built.
					for (int i=0; i<contentList.size(); i++) {
						ContentNode instanceContent = contentList.getItem(i);
						try {
							ContentDocument objectSpec = createDocumentSpec(context, config, instanceContent);
							objectSpecs.add(objectSpec);
						} catch (LocalContentException ex) {
							Log.e(TAG, "Failed to create document specification from configuration: " + config + "\nWith content: " + content);
						}
					}
					LocalContentStore contentStore = LocalContentStore.getInstance(context);
					saveDone = contentStore.saveAll(objectSpecs);
				} else {
					try {
						ContentDocument spec = createDocumentSpec(context, config, content);
						LocalContentStore contentStore = LocalContentStore.getInstance(context);
						saveDone = contentStore.save(spec);
					} catch (LocalContentException e) {
						Log.e(TAG, "Failed to create document specification from action: " + action);
						saveDone = false;
					}
				}

				if (config != null && config.has("requestid")) {
					String requestId = config.optString("requestid");
					// With requestid "abc" the event is named "event:save-object/abc/status" and
					// carries "success" or "error".
					String eventName = "event:save-object/" + requestId + "/status";
					final Event resultEvent = new Event(
							EventScope.APPLICATION,
							eventName,
							saveDone ? "success" : "error",
							false);

					// Posting through a main-looper Handler moves the event bus call from the
					// executor thread onto the UI thread.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							EventBus eventBus = getEventBroker(context);
							if (eventBus != null) {
								eventBus.post(resultEvent);
							}
						}
					});
				}
			}
		});
		return true;
	}

	private EventBus getEventBroker(Context context) {
		// Only a context implementing EventBusProvider yields a bus; for any other context the
		// status event is dropped.
		return (context instanceof EventBusProvider ? ((EventBusProvider) context).getEventBus() : null);
	}

	@Override
	public Set<String> getActions() {
		return ACTION_NAMES;
	}

	/**
	 * Builds a document whose type is the resolved "object" value, then walks the "bindings"
	 * array, resolving each binding's "property" against the content. A property of "identifier"
	 * sets the document id from the resolved source; a binding with a "type" becomes an attachment
	 * whose content uid is the resolved source string; any other binding becomes a property, so
	 * {"property":"title","source":…} puts the resolved value under "title". A JSON error or an
	 * empty bindings array ends in LocalContentException, which callers must catch.
	 */
	private ContentDocument createDocumentSpec(Context context, JSONObject config, ContentNode content) throws LocalContentException {
		ContentDocument.DocumentBuilder spec;
		try {
			spec = ContentDocument.builder();
			String objectType = BindingResolver.resolveString(context, config.getString("object"), content);
			spec.setType(objectType);

			JSONArray bindings = config.getJSONArray("bindings");
			if (bindings != null && bindings.length() > 0) {
				for (int i=0; i<bindings.length(); i++) {
					JSONObject binding = bindings.getJSONObject(i);
					String property = BindingResolver.resolveString(context, binding.getString("property"), content);
					if ("identifier".equals(property)) {
						String id = BindingResolver.resolveString(context, binding.getJSONObject("source"), content);
						spec.setId(id);
					} else {
						JSONObject sourceSpec = binding.getJSONObject("source");
						if (binding.has("type")) {
							String contentUid = BindingResolver.resolveString(context, sourceSpec, content);

							spec.addAttachment(new Attachment(property, binding.getString("type"), contentUid));
						} else {
							spec.putProperty(property, BindingResolver.resolveValue(context, sourceSpec, content));
						}
					}
				}
				return spec.build();
			}
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to resolve object configuration from specification: " + config);
		}
		// Reached both after a JSONException and when the bindings array is empty, so a
		// configuration with no bindings can't produce a document.
		throw new LocalContentException("Could not parse object from configuration: " + config.toString());
	}
}
