/*
 * Supplies the view binder and the attribute binder to use for a given view.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

import se.lanteno.dynapp.binder.attribute.AttributeBinder;

public interface BinderProvider {

	ViewBinder binderFor(View view);

	AttributeBinder adapterFor(View view);

}
