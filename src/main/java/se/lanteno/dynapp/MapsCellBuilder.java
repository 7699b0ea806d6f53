/*
 * Adds a map cell factory under the name "map" to the base dynamic cell builder's factories.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.cell.dynamic.DynappCellBuilder;
import se.lanteno.dynapp.cell.dynamic.view.MapCellFactory;

public class MapsCellBuilder extends DynappCellBuilder {

	public MapsCellBuilder(Context context) {
		super(context);

		registerFactory("map", new MapCellFactory());

	}
}
