/*
 * Shows a list of places with a map of their pins, and opens the place's detail when a row or a
 * pin's info window is tapped. onCreateView adds the map child fragment and starts a ContentLoader
 * whose load fills places and builds the pins. onResult stores the pins, then showPlaces fills the
 * list and asks for the map. onMapReady adds a marker for each positioned pin and fits the camera.
 * Both tap paths end in showDetail, which reads the screen config each time.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ContentLoader;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.DynappResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.resources.LayoutResources;

/**
 * A list of places under a map with a pin for each ("itembindings" with "pinlocation" etc., as
 * in DetailMapFragment). Tapping a row or a pin's info window performs "detailaction" with
 * "detailparameter" and the place as selection, e.g. view-placedetail.
 */
public class PlacesFragment extends DynappBaseFragment implements OnMapReadyCallback {

	private static final String TAG = PlacesFragment.class.getSimpleName();

	private ContentArray places;
	private List<MapPin> pins;
	private ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(LayoutResources.Layouts.placedetail,
				(ViewGroup) root.findViewById(LayoutResources.Ids.content), true);
		list = (ListView) v.findViewById(android.R.id.list);

		GoogleMapOptions options = new GoogleMapOptions();
		options.mapToolbarEnabled(false);
		// The tag lookup finds a map fragment the child fragment manager has restored after
		// recreation, so a second one is not added on top of it.
		if (getChildFragmentManager().findFragmentByTag("map") == null) {
			getChildFragmentManager().beginTransaction()
					.add(LayoutResources.Ids.mapContainer, SupportMapFragment.newInstance(options), "map").commit();
		}

		// places is assigned inside load and read by showPlaces and the list adapter, so the list
		// can only be built once onResult has run.
		runInBackground(new ContentLoader<List<MapPin>>() {
			@Override
			public List<MapPin> load() {
				places = getItemsContent();
				JSONObject config = getConfig();
				// Returning null leaves pins null. showPlaces then returns early, so no list
				// adapter is set and no map is requested.
				if (places == null || config == null) {
					return null;
				}
				return MapPin.createMarkers(getActivity(), places, new ViewBinder(config.optJSONArray("itembindings")));
			}

			@Override
			public void onResult(List<MapPin> result) {
				pins = result;
				// pins is set before showPlaces asks for the map, so onMapReady always sees the
				// loaded pins.
				showPlaces();
			}
		});
		return root;
	}

	private void showPlaces() {
		JSONObject config = getConfig();
		// getActivity() is null when the fragment has been detached by the time the result
		// arrives.
		if (getActivity() == null || places == null || config == null) {
			return;
		}
		// The cell name is read from the nested "layout.cell". getView uses "cell-default" when it
		// is missing or empty.
		final String cell = JsonUtils.getStringByPath(config, "layout.cell");
		final ViewBinder bindings = new ViewBinder(config.optJSONArray("itembindings"));
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return places.size();
			}

			@Override
			public Object getItem(int position) {
				return places.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is built anew through the action handler, and convertView is not
				// reused.
				return UIBuilderFactory.getActionHandler(getActivity()).createView(getActivity(), parent,
						cell != null && cell.length() > 0 ? cell : "cell-default", DynappResources.LayoutIds.celldefault, bindings,
						places.getItem(position), null);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetail(places.getItem(position));
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");
		if (mapFragment != null) {
			// Registers this fragment as the callback, so onMapReady runs once the map is
			// available.
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Clearing first means a repeated onMapReady does not leave duplicate markers.
		map.clear();
		if (pins == null) {
			return;
		}
		DynappDataStore dataStore = new DynappDataStore(getActivity(), sessionKey);
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (MapPin pin : pins) {
			// A pin without a position gets no marker and no tag, and it is left out of the camera
			// bounds.
			if (pin.getPosition() != null) {
				// The marker id stored as the pin's tag is what the info window listener matches
				// against to find the tapped pin.
				pin.setTag(map.addMarker(pin.toMarkerOptions(dataStore, null)).getId());
				bounds.include(pin.getPosition());
			}
		}
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// A linear search over pins; the first pin whose tag equals the marker id is
				// opened.
				for (MapPin pin : pins) {
					if (marker.getId().equals(pin.getTag())) {
						showDetail(pin.getItem());
						break;
					}
				}
			}
		});
		try {
			// The second argument is the padding in pixels kept around the bounds of all placed
			// pins.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 128));
		} catch (IllegalStateException e) {
			// No positions, or the map is not laid out yet.
			Log.w(TAG, "Could not fit the places", e);
		}
	}

	private void showDetail(ContentNode place) {
		// config is not null-checked here; both callers are reached only after showPlaces has
		// found it non-null.
		JSONObject config = getConfig();
		// The place goes both into the action and parameter bindings and in as the selection, with
		// this screen's action as the parent.
		new Action.Builder()
				.setAction(getActivity(), config.optString("detailaction"), place)
				.setParameter(getActivity(), config.optString("detailparameter"), place)
				.setParentAction(getAction())
				.setSelection(place)
				.buildAndPerform(getActivity());
	}

	public static class Factory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return DynappBaseFragment.attachAction(new PlacesFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.MASTER;
		}
	}
}
