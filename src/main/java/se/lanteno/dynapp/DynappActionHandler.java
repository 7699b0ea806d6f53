/*
 * Routes actions to handlers by action name: each registered handler is stored under every name it
 * reports from getActions, and incoming actions are matched by that name. canHandle is the main
 * entry point; it checks that the mapped handler accepts the key, tells every statistics recorder
 * and an updatable context, and only then passes the action on through dispatchAction. The class
 * is itself an ActionHandler2 that answers for all registered names.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.action.AddCalendarEventActionHandler;
import se.lanteno.dynapp.action.BackActionHandler;
import se.lanteno.dynapp.action.BackendRequestActionHandler;
import se.lanteno.dynapp.action.ContentProviderPokeActionHandler;
import se.lanteno.dynapp.action.DeleteLocalContentActionHandler;
import se.lanteno.dynapp.action.DeleteObjectActionHandler;
import se.lanteno.dynapp.action.DirectionsActionHandler;
import se.lanteno.dynapp.action.DismissDialogActionHandler;
import se.lanteno.dynapp.action.EmailActionHandler;
import se.lanteno.dynapp.action.HandleLinkActionHandler;
import se.lanteno.dynapp.action.HapticActionHandler;
import se.lanteno.dynapp.action.LogActionHandler;
import se.lanteno.dynapp.action.MarkAllReadActionHandler;
import se.lanteno.dynapp.action.MarkReadActionHandler;
import se.lanteno.dynapp.action.MarkUnreadActionHandler;
import se.lanteno.dynapp.action.MediaPlayerActionHandler;
import se.lanteno.dynapp.action.OpenAppActionHandler;
import se.lanteno.dynapp.action.OpenDocumentActionHandler;
import se.lanteno.dynapp.action.OpenLockActionHandler;
import se.lanteno.dynapp.action.OpenUrlActionHandler;
import se.lanteno.dynapp.action.OpenYoutubeActionHandler;
import se.lanteno.dynapp.action.PhoneActionHandler;
import se.lanteno.dynapp.action.PlayAudioActionHandler;
import se.lanteno.dynapp.action.RefreshDataItemsActionHandler;
import se.lanteno.dynapp.action.RemoveBackendCacheActionHandler;
import se.lanteno.dynapp.action.ResetUnreadCountActionHandler;
import se.lanteno.dynapp.action.ResetValuesActionHandler;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.action.ReturnToViewActionHandler;
import se.lanteno.dynapp.action.SMSActionHandler;
import se.lanteno.dynapp.action.SaveObjectActionHandler;
import se.lanteno.dynapp.action.SequenceActionHandler;
import se.lanteno.dynapp.action.SetBadgeCountActionHandler;
import se.lanteno.dynapp.action.SetEnvironmentVariableActionHandler;
import se.lanteno.dynapp.action.SetLanguageActionHandler;
import se.lanteno.dynapp.action.ShareActionHandler;
import se.lanteno.dynapp.action.ShowDialogActionHandler;
import se.lanteno.dynapp.action.ToastActionHandler;
import se.lanteno.dynapp.action.UIBuilderActionHandler;
import se.lanteno.dynapp.action.UpdateLocalContentActionHandler;
import se.lanteno.dynapp.action.statistics.DefaultStatisticsRecorder;
import se.lanteno.dynapp.action.statistics.StatisticsActionRecorder;
import se.lanteno.dynapp.action.datepicker.DatePickerActionHandler;
import se.lanteno.dynapp.fragment.UpdateListener;
import se.lanteno.dynapp.component.ComponentActionHandler;

public class DynappActionHandler implements ActionHandler2 {

	private static final String TAG = DynappActionHandler.class.getSimpleName();

	/**
	 * Maps each action name to one handler; a handler appears once for each name it declares, and
	 * a later registration for the same name replaces the earlier one.
	 */
	private final Map<String, ActionHandler2> handlers = new HashMap<String, ActionHandler2>();

	/**
	 * Recorders told about each accepted action; as a HashSet it drops an equal recorder added
	 * twice and visits recorders in no fixed order.
	 */
	private final Set<StatisticsActionRecorder> listeners = new HashSet<StatisticsActionRecorder>();

	/**
	 * Registers the 42 built-in handlers in a fixed order, so where two declare the same name the
	 * later one in this list wins; the context is passed only to the two handlers that take it.
	 */
	public DynappActionHandler(Context context) {
		registerHandler(new PhoneActionHandler());
		registerHandler(new SMSActionHandler());
		registerHandler(new EmailActionHandler());
		registerHandler(new OpenUrlActionHandler());
		registerHandler(new OpenDocumentActionHandler());
		registerHandler(new DirectionsActionHandler());
		registerHandler(new OpenYoutubeActionHandler());
		registerHandler(new OpenLockActionHandler());
		registerHandler(new PlayAudioActionHandler());
		registerHandler(new ReturnToViewActionHandler());
		registerHandler(new ToastActionHandler());
		registerHandler(new BackActionHandler());
		registerHandler(new ShowDialogActionHandler());
		registerHandler(new BackendRequestActionHandler());
		registerHandler(new SequenceActionHandler());
		registerHandler(new ResetValuesActionHandler());
		registerHandler(new ResetUnreadCountActionHandler());
		registerHandler(new RefreshDataItemsActionHandler());
		registerHandler(new ContentProviderPokeActionHandler());
		registerHandler(new RestartActionHandler());
		registerHandler(new DismissDialogActionHandler());
		registerHandler(new MediaPlayerActionHandler());
		registerHandler(new LogActionHandler());
		registerHandler(new UpdateLocalContentActionHandler());
		registerHandler(new DeleteLocalContentActionHandler());
		registerHandler(new SetLanguageActionHandler());
		registerHandler(new ShareActionHandler());
		registerHandler(new SetEnvironmentVariableActionHandler());
		registerHandler(new HandleLinkActionHandler());
		registerHandler(new OpenAppActionHandler());
		registerHandler(new MarkReadActionHandler());
		registerHandler(new MarkUnreadActionHandler());
		registerHandler(new MarkAllReadActionHandler());
		registerHandler(new SetBadgeCountActionHandler());
		registerHandler(new UIBuilderActionHandler(context));
		registerHandler(new ComponentActionHandler(context));
		registerHandler(new AddCalendarEventActionHandler());
		registerHandler(new SaveObjectActionHandler());
		registerHandler(new DeleteObjectActionHandler());
		registerHandler(new DatePickerActionHandler());
		registerHandler(new RemoveBackendCacheActionHandler());
		registerHandler(new HapticActionHandler());

		addListener(new DefaultStatisticsRecorder());
	}

	/**
	 * Puts each of the handler's declared names into the map, logging when a name is already
	 * taken; a replaced handler stays mapped under any other names it declared.
	 */
	protected void registerHandler(ActionHandler2 handler) {
		for (String actionName : handler.getActions()) {
			if (handlers.containsKey(actionName)) {
				Log.d(TAG, "Overriding action: " + actionName);
			}
			handlers.put(actionName, handler);
		}
	}

	protected void addListener(StatisticsActionRecorder listener) {
		listeners.add(listener);
	}

	/**
	 * Looks up the handler by action name and returns its canHandle result, or false when none is
	 * registered; unlike canHandle it skips the key check, the recording and the update notice.
	 */
	public boolean dispatchAction(Context context, Action action) {
		ActionHandler2 handler = handlers.get(action.getActionName());
		if (handler != null) {
			return handler.canHandle(context, action);
		}
		return false;
	}

	/**
	 * A null key or a name with no handler gives false; otherwise the registered handler decides,
	 * so a handler may reject a name it is mapped under.
	 */
	@Override
	public boolean canHandleKey(Context context, String key) {
		if (key != null) {
			ActionHandler2 handler = handlers.get(key);
			return handler != null && handler.canHandleKey(context, key);
		} else {
			return false;
		}
	}

	@Override
	public boolean canHandle(Context context, Action action) {
		// A null action or one with an empty name counts as handled: true is returned and nothing
		// is recorded or dispatched.
		if (action != null && !TextUtils.isEmpty(action.getActionName())) {
			if (canHandleKey(context, action.getActionName())) {
				// Recording and the update notice happen before dispatch, so an action whose
				// handler then fails is still counted; a handler that accepts the key but returns
				// false from canHandle gives one record, one onUpdated call, the warning and
				// false.
				for (StatisticsActionRecorder listener : listeners) {
					listener.record(context, action);
				}
				if (context instanceof UpdateListener) {
					((UpdateListener) context).onUpdated();
				}
				boolean result = dispatchAction(context, action);
				if (!result) {
					Log.w(TAG, "Unhandled action: " + action);
				}
				return result;
			} else {
				Log.w(TAG, "Can not handle action: " + action);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns the map's live key view, not a copy, so it reflects later registrations, and
	 * removing a name through it removes that mapping.
	 */
	@Override
	public Set<String> getActions() {
		return handlers.keySet();
	}
}
