/*
 * Thin wrapper over GroupChangeRegistry for language updates. notifyLanguageChanged registers a
 * listener under a name and signals a change for that name. notifyUpdate removes a registration by
 * name, and notifyAll broadcasts the language update action.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class LanguageChangeNotifier {

	private static final String[] LANGUAGE_UPDATE_ACTIONS = new String[] { "CHANGE_LANGUAGE_UPDATE" };

	/**
	 * Register to get notified about language changes.
	 * 
	 * @param listener the notification listener
	 * @param beanName registration name
	 */
	public static void notifyLanguageChanged(Context context, ThemeUpdateListener listener, String beanName) {
		GroupChangeRegistry.register(context, listener, beanName);
		GroupChangeRegistry.notifyGroupChanged(context, beanName, "CHANGE_LANGUAGE_UPDATE");
	}
	
	public static void notifyUpdate(Context context, String reg) {
		GroupChangeRegistry.unregister(context, reg);
	}
	
	protected static void notifyAll(Context context) {
		GroupChangeRegistry.broadcastChanges(context, LANGUAGE_UPDATE_ACTIONS, null);
	}
}
