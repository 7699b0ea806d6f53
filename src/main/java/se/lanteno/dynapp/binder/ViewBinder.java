package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;

/**
 * An interface for binding data to a given view
 */
public interface ViewBinder {
	/**
	 * Binds the action's source to the view. The binders shown here always return null.
	 */
	String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View view, ViewAction action, ContentNode parent);
}
