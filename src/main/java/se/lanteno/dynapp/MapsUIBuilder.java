/*
 * Adds map, places and place-detail screens to the base UI builder. They are registered after
 * super(), so any default with the same name is replaced.
 */
package se.lanteno.dynapp;

import se.lanteno.dynapp.view.DetailMapFragment;
import se.lanteno.dynapp.view.PlaceDetailFragment;
import se.lanteno.dynapp.view.PlacesFragment;

public class MapsUIBuilder extends DynappUIBuilder {
	public MapsUIBuilder() {
		super();
		registerViewCreator("view-map", new DetailMapFragment.Factory());
		registerViewCreator("view-places", new PlacesFragment.Factory());
		registerViewCreator("view-placedetail", new PlaceDetailFragment.PlaceDetailFragmentFactory());
	}

}
