/*
 * Shows a Google map for a detail screen with a pin for the current selection, one pin per item of
 * the screen's content, and optional extra pins loaded from a separate JSON file, all set up by
 * the screen config. onCreateView adds the child map fragment tagged "map" and starts isDirty.
 * isDirty clears the map, builds the pins and their bounds through runInBackground, and then asks
 * the map fragment for the map. onMapReady draws the pins and frames the camera, reading the
 * fields the load filled in. Tapping an item pin's info window starts the configured detail
 * action.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentLoader;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.resources.LayoutResources;

/**
 * Displays a details map 
 */
public class DetailMapFragment extends DynappBaseFragment implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

	private static final String TAG = DetailMapFragment.class.getSimpleName();
	
	/**
	 * Item content for the screen; it is built into item pins and, when forwardcontent is true,
	 * passed along to the detail action.
	 */
	private ContentArray content = null;
	private ViewBinder itemBindings = null;
	/**
	 * Pins built from content and itembindings; only these open a detail when their info window is
	 * tapped.
	 */
	private List<MapPin> itemMarkers = null;
	private List<MapPin> staticMarkers = null; // items always shown in the map
	/**
	 * Box around every pin that has a position, or null when none has one; moveCamera uses it when
	 * the map is not centred on a single pin.
	 */
	private LatLngBounds bounds = null;
	
	private String detailAction = null;
	private String detailParameter = null;
	private boolean forwardContent; // Whether the parent content should be forwarded to the detail screen action.
	
	/**
	 * Pin for the action's selection, drawn with hue 240; null when there is no "bindings" array,
	 * no selection, or the pin cannot be built.
	 */
	private MapPin selectionMarker;
	private ViewBinder selectionBindings;
	private boolean showUserPosition;
	private GoogleMap map;
	/**
	 * Hue for the additional-location pins, read from the config with 210 as the fallback.
	 */
	private float markerHue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reloads the map content asynchronously.
	 */
	private void isDirty() {
		// load runs through runInBackground, while onStart and onResult are loader callbacks.
		// onStart clears any drawn pins first, and onResult fetches the map only after the fields
		// below are filled.
		runInBackground(new ContentLoader<Void>() {

			@Override
			public Void load() {
				return loadMapData();
			}
			
			@Override
			public void onStart() {
				super.onStart();
				loadConfig();
			}
			
			public Void loadMapData() {
				// First load the state
				getStateJson();
				content = getItemsContent();
				JSONObject config = getConfig();
				
				// content is read even without a config, but every other field keeps its value
				// from the previous load when getConfig returns null.
				if (config != null) {
					showUserPosition = config.optBoolean("showuserposition", false);
					// Read map config
					detailAction = config.optString("detailaction");
					detailParameter = config.optString("detailparameter");
					forwardContent = config.optBoolean("forwardcontent", false);
					itemBindings = new ViewBinder(config.optJSONArray("itembindings"));

					// Create items markers if available
					if (itemBindings != null && content != null) {
						// Item pins are rebuilt only here, so when bindings or content are missing
						// the list from an earlier load is left as it was.
						itemMarkers = MapPin.createMarkers(getActivity(), content, itemBindings);
					}

					// Collect all marker positions for the bounds
					LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
					
					// Get the selection marker
					selectionMarker = resolveHeight(config);
					if (selectionMarker != null) {
						boundsBuilder.include(selectionMarker.getPosition());
					}
					// Adjust bounds
					if (itemMarkers != null) {
						for (MapPin marker : itemMarkers) {
							// Pins without a position are skipped here, so they do not affect the
							// bounds.
							if (marker.getPosition() != null) {
								boundsBuilder.include(marker.getPosition());
							}
						}
					}
					if (staticMarkers != null) {
						for (MapPin marker : staticMarkers) {
							if (marker.getPosition() != null) {
								boundsBuilder.include(marker.getPosition());
							}
						}
					}
					
					try {
						// With a single item pin and nothing else, the bounds are one point;
						// moveCamera then centres on that pin at zoom 15 instead.
						bounds = boundsBuilder.build();
					} catch (IllegalStateException e) {
						// No points for the map.
						bounds = null;
					}
					
				}
				
				return null;
			}

			@Override
			public void onResult(Void contentProvider) {
				loadContentProvider();
			}
			
		});
	}
	
	/**
	 * Builds staticMarkers from the optional "additionallocations" object. Its "content" must name
	 * a ".json" file, which is read through readVerifiedString and parsed either as an object
	 * holding the array under "itemcontentkey" (default "items") or, failing that, as a bare
	 * array. Any exception, such as a missing "content" or "itembindings" key, is logged and
	 * leaves staticMarkers null.
	 */
	private void getStateJson() {
		staticMarkers = null;
		JSONObject config = getConfig();
		JSONObject stateJson = config != null ? config.optJSONObject("additionallocations") : null;
		try {
			if (stateJson != null) {
				markerHue = (float)stateJson.optDouble("hue", 210);
				// Hues outside 0 to 330 fall back to 210; for example, 345 becomes 210, while 0
				// and 330 are kept.
				if (markerHue < 0 || markerHue > 330) {
					markerHue = 210;
				}
				String contentUri = stateJson.getString("content");
				if (!TextUtils.isEmpty(contentUri) && contentUri.endsWith(".json")) {
					String contentText = getPageContext().readVerifiedString(contentUri);
					JSONArray content = null;
					try {
						content = new JSONObject(contentText).optJSONArray(stateJson.optString("itemcontentkey", "items"));
					} catch (JSONException e) {
						// Reached when the text is not a JSON object; if it is not an array
						// either, the exception goes to the outer catch.
						content = new JSONArray(contentText);
					}
					ViewBinder markerBindings = null;
					ContentArray markerContent = null;
					if (content != null) {
						markerBindings = new ViewBinder(stateJson.getJSONArray("itembindings"));
						markerContent = new JsonContentArray(content);
					}
					
					if (markerBindings != null && contentUri != null) {
						// Runs only when the array was found, so an object without the item key
						// leaves staticMarkers null.
						staticMarkers = MapPin.createMarkers(getActivity(), markerContent, markerBindings);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load static content");
		}
	}

	/**
	 * Builds the selection pin from the config's "bindings" array and the action's selection
	 * content, and keeps selectionBindings as a side effect. A pin that throws
	 * IllegalArgumentException is logged, and null is returned.
	 */
	private MapPin resolveHeight(JSONObject config) {
		JSONArray marker = config.optJSONArray("bindings");
		ContentNode selection = getAction().getSelectionContent();
		if (marker != null && selection != null) {
			selectionBindings = new ViewBinder(marker);
			try {
				return new MapPin(getActivity(), selection, selectionBindings);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not parse selection marker", e);
			}
		}
		return null;
	}

	@Override
	protected boolean hidesContentWhileLoading() {
		return false;
	}
	
	/**
	 * Removes all drawn pins before a reload; it does nothing before the map is first ready.
	 */
	private void loadConfig() {
		if (map != null) {
			map.clear();
		}
	}

	private void loadContentProvider() {
		SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentByTag("map");
		// The child map fragment is added in onCreateView, so null here means that view was never
		// created.
		if(mapFragment == null) {
			Log.w(TAG, "Can not reload map before content is loaded");
		} else {
			mapFragment.getMapAsync(this);
		}
	}
	
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		startMap();
		// startMap has already drawn the pins, so this clear drops that set and the calls below
		// draw each pin once more. Every pin's tag then holds the id of the marker that stays on
		// the map.
		map.clear();
		map.setMyLocationEnabled(showUserPosition);
		DynappDataStore dappStore = new DynappDataStore(getActivity(), sessionKey);
		addMarkers(map, itemMarkers, null);
		if (selectionMarker != null) {
			// The selection pin uses hue 240, item pins pass null, and additional-location pins
			// use markerHue.
			Marker marker = map.addMarker(selectionMarker.toMarkerOptions(dappStore, 240f));
			selectionMarker.setTag(marker.getId());
		} 
		addMarkers(map, staticMarkers, markerHue);
		// This frames the pins with animation; the camera-change listener set in startMap also
		// frames them once without animation on the first camera change.
		moveCamera(true);
	}
	
	/**
	 * Adds one map marker per pin and stores the marker id as the pin's tag, which the info-window
	 * handler matches later; a null list adds nothing.
	 */
	private void addMarkers(GoogleMap map, List<MapPin> markers, Float hue) {
		DynappDataStore dappStore = new DynappDataStore(getActivity(), sessionKey);
		if (markers != null) {
			for (MapPin item : markers) {
				Marker marker = map.addMarker(item.toMarkerOptions(dappStore, hue));
				item.setTag(marker.getId());
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view container is prepared with the screen content
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Add the map view to the container
		View mapview = inflater.inflate(LayoutResources.Layouts.map, (ViewGroup)v.findViewById(LayoutResources.Ids.content), true);
		
		// The layout's own compass image reframes the pins with animation, and the map's built-in
		// compass is turned off below.
		ImageView compass = (ImageView)mapview.findViewById(LayoutResources.Ids.compass);
		compass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveCamera(true);
			}
		});

		GoogleMapOptions options = new GoogleMapOptions();
		options.compassEnabled(false);
		options.liteMode(false);
		options.mapToolbarEnabled(false);
		SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
		// Tagged "map" so loadContentProvider can find it; it is added before the reload starts,
		// once: a recreated view keeps the child fragment it had.
		if (getChildFragmentManager().findFragmentByTag("map") == null) {
			getChildFragmentManager().beginTransaction().add(LayoutResources.Ids.mapContainer, mapFragment, "map").commit();
		}
		
		// Perform flow to fill the views
		isDirty();
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// map is null on the first start, so startMap only logs; on later starts it redraws the
		// pins on the map kept from before.
		startMap();
	}

	/**
	 * Sets the map's listeners and item pins; runs on start and when the map is ready, which
	 * comes after the first start.
	 */
	private void startMap() {
		if (map == null) {
			Log.e(TAG, "Unable to add markers to null map");
			return;
		}
		// Clearing first means a repeated call does not stack duplicate markers.
		map.clear();

		map.setMyLocationEnabled(showUserPosition);
		map.setOnCameraChangeListener(this);
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Only item pins lead to a detail; selection and additional-location pins are
				// never in this list.
				if (itemMarkers != null) {
					for (MapPin item : itemMarkers) {
						if (marker.getId().equals(item.getTag())) {
							DetailMapFragment.this.showDetail(item);
							break;
						}
					}
				}
				
			}
		});
		
		addMarkers(map, itemMarkers, null);
		if (selectionMarker != null) {
			Marker marker = map.addMarker(selectionMarker.toMarkerOptions(new DynappDataStore(getActivity(), sessionKey), 240f));
			selectionMarker.setTag(marker.getId());
		}
		addMarkers(map, staticMarkers, markerHue);
		
	}
	
	/**
	 * Builds the detail action from detailaction and detailparameter, both resolved against the
	 * tapped item, with this screen's action as parent and the item as selection. The whole
	 * content goes along only when forwardContent is true.
	 */
	private void showDetail(MapPin item) {
		ContentNode child = item.getItem();
		String action;
		String parameter;
		action = detailAction;
		parameter = detailParameter;
		
		Action.Builder actionBuilder = new Action.Builder();
		if (forwardContent) {
			actionBuilder.setContent(content);
		}
		actionBuilder
			.setAction(getActivity(), action, child)
			.setParameter(getActivity(), parameter, child)
			.setParentAction(getAction())
			.setSelection(child)
			.buildAndPerform(getActivity());
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (map == null) {
			Log.e(TAG, "Unable to update with null map");
			return;
		}
		// Update the camera bounds to encapsulate the markers when map is loaded
		moveCamera(false);
		// Should only find bounds initially, remove listener to make sure the user view is not changed.
		map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)null);
	}
	
	private void moveCamera(boolean animate) {
		if (map == null) {
			Log.e(TAG, "Can not reset null map.");
			return;
		}
		// With neither item pins nor a selection, the camera is left where it is, even if
		// additional-location pins exist.
		if (itemMarkers == null && selectionMarker == null) {
			return;
		}
		CameraUpdate change;
		LatLng center;
		float zoom = 1;
		// Centred mode covers exactly one item pin with no selection, or a selection with a null
		// item list. A selection plus an empty item list goes to the bounds branch instead.
		if ((itemMarkers != null && itemMarkers.size() == 1 && selectionMarker == null) || (itemMarkers == null && selectionMarker != null)) {
			// This is a marker centered app, render the map with the marker in the middle
			if (selectionMarker != null) {
				center = selectionMarker.getPosition();
			} else {
				center = itemMarkers.get(0).getPosition();
			}
			zoom = 15;
			change = CameraUpdateFactory.newLatLngZoom(center, zoom);
		} else {
			// Position the camera using the bounds
			if (bounds != null) {
				// 128 is the padding in pixels kept around the bounds.
				change = CameraUpdateFactory.newLatLngBounds(bounds, 128);
			} else {
				// With nothing to frame, the whole world is shown around latitude 0, longitude 0.
				change = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1);
			}
		}
		try {
			if (animate) {
				map.animateCamera(change);
			} else {
				map.moveCamera(change);
			}
		} catch (IllegalStateException e) {
			// A failure while applying the update, such as a bounds update before the map has a
			// size, is logged and the camera stays put.
			Log.e(TAG, "Could not move camera", e);
		}
	}
	
	@Override
	public void onThemeUpdated(String theme) {
		super.onThemeUpdated(theme);
		// A theme change reruns the whole load and redraw.
		isDirty();
	}
	
	/**
	 * Screen provider that creates this fragment with the action attached and reports it as a
	 * detail screen.
	 */
	public static class Factory implements ScreenProvider {
		
		@Override
		public Fragment createFragment(Action action) {
			return DynappBaseFragment.attachAction(new DetailMapFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
		
	}

}
