/*
 * Contract for views that fill themselves from a content node, given a view binder and view
 * actions.
 */
package se.lanteno.dynapp.cell;

import java.util.List;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;

public interface ContentBindable {

	public void bind(ViewBinder viewBinder, List<ViewAction> viewActions, ContentNode content);
	
}
