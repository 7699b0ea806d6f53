/*
 * Ranges for Bluetooth beacons on request and publishes the matches as application events. handle
 * checks device support and the fine location permission, then parses a BeaconRequest. LISTEN
 * replaces any request with the same id and starts ranging; STOP ends ranging for that id.
 * Requests live in a map keyed by id. The BeaconManager is bound through BeaconServiceConnector
 * when a request needs it and unbound once the map is empty. Each ranging callback is matched to
 * requests by region, turned into JSON of the beacons within each request's distance, posted on
 * the UI thread, and counted against that request's limit.
 */
package se.lanteno.dynapp.component.proximity;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.permission.PermissionDeniedListener;

public class ProximityComponent extends AbstractComponent implements RangeNotifier, BeaconServiceConnector.ReadyListener {

    private static final String TAG = ProximityComponent.class.getSimpleName();
    /**
     * An entry stays here from LISTEN until STOP or until its limit is reached. A non-empty map
     * keeps the service bound, even for entries that have no region.
     */
    private final Map<String, BeaconRequest> requests;
    private final BeaconManager beaconManager;
    private final BeaconServiceConnector consumer;

    public ProximityComponent(Context appContext) {
        super(appContext);
        this.requests = new HashMap<>();
        this.beaconManager = BeaconManager.getInstanceForApplication(appContext);
        this.consumer = new BeaconServiceConnector(appContext, this);
    }

    @Override
    public boolean handle(final Context context, final Action action) {
        if (!BeaconSupport.isSupported(context)) {
            // This is the only path that returns false. Otherwise handle returns true before the
            // request is processed.
            return false;
        }

        com.karumi.dexter.Dexter.checkPermission(new PermissionDeniedListener(context, permission.ACCESS_FINE_LOCATION) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                BeaconRequest request;
                try {
                    request = BeaconRequest.parse(action.getParameter());
                } catch (InvalidRequestException e) {
                    Log.e(TAG, "Could not parse request from parameter: " + action.getParameter());
                    return;
                }
                switch (request.getBeaconAction()) {
                    case LISTEN:
                        BeaconSupport.configure(beaconManager, request);
                        // Removes the previous request with this id and stops its region first, so
                        // a repeated LISTEN restarts with new settings instead of adding a
                        // duplicate. If it was the only request, the manager is unbound here and
                        // bound again by startRanging.
                        stopListening(request.getRequestId());
                        requests.put(request.getRequestId(), request);
                        startRanging();
                        break;
                    case STOP:
                        stopListening(request.getRequestId());
                        break;
                    default:
                        Log.w(TAG, "Unsupported method " + request.getBeaconAction() + " for request " + request);
                }
            }
        }, permission.ACCESS_FINE_LOCATION);
        return true;
    }

    private void startRanging() {
        // When the manager is not yet bound, binding comes first, and the new request starts later
        // in onReady. When it is already bound, pending requests start at once.
        if (!beaconManager.isBound(consumer)) {
            beaconManager.bind(consumer);
        } else {
            startPendingRanging();
        }
    }

    private void stopListening(String requestId) {
        BeaconRequest request = requests.get(requestId);
        if (request != null) {
            stopRanging(request);
        }
    }

    private void stopRanging(BeaconRequest request) {
        // The request is removed before unbindIfIdle checks the map, so stopping the last request
        // unbinds the manager.
        requests.remove(request.getRequestId());
        try {
            beaconManager.stopRangingBeaconsInRegion(request.getRegion());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed to stop ranging for beacons in region: " + request.getRegion());
        }
        unbindIfIdle();
    }

    private void unbindIfIdle() {
        // Unbinds only when no request remains, including requests whose region was null and that
        // never ranged.
        if (requests.size() < 1) {
            beaconManager.unbind(consumer);
        }
    }

    @Override
    public void onReady() {
        // Called when the bound service connects. The range notifier is added here, and then each
        // request that is not yet active starts ranging.
        beaconManager.addRangeNotifier(this);
        startPendingRanging();
    }

    private void startPendingRanging() {
        for (BeaconRequest request : requests.values()) {
            // Active requests are skipped, so a region is not started twice when this runs again
            // after a new LISTEN.
            if (!request.isActive()) {
                startRangingRegion(request);
            }
        }
    }

    private void startRangingRegion(BeaconRequest request) {
        Region region = request.getRegion();
        if (region != null) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                // The request is marked active only when the start call succeeds. A failed or
                // region-less request stays inactive, and the next startPendingRanging tries it
                // again.
                request.setActive(true);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to start ranging for beacons in region: " + region);
            }
        } else {
            Log.e(TAG, "To listen for beacons, at least a uuid is needed: " + request.toString());
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // iterate over a copy, requests may be removed once their limit is reached
        for (final BeaconRequest request : new ArrayList<>(requests.values())) {
            // Each request whose region equals the ranged region gets its own event and its own
            // limit count.
            if (region.equals(request.getRegion())) {
                String eventValue = null;
                try {
                    eventValue = buildEventValue(beacons, request);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not produce event value from beacons." + e);
                }
                // A null value posts nothing and does not count toward the limit. It comes from an
                // empty beacon list, from no beacon within distance, or from a JSON error.
                if (eventValue != null) {
                    if (!(getAppContext() instanceof DynappApplication)) {
                        // Publishing needs the application object to find the foreground activity,
                        // so any other application class throws here.
                        throw new RuntimeException(TAG + " needs a " + DynappApplication.class.getSimpleName() + " to be able to publish event value.");
                    }
                    final String value = eventValue;
                    Activity activity = ((DynappApplication) getAppContext()).getForegroundActivity();
                    // With no foreground activity the event is dropped, yet the hit below still
                    // counts toward the limit.
                    if (activity != null) {
                        // post the event on the ui thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The event is posted under event:proximity/<requestId>/value.
                                getEventBus().post(new Event(EventScope.APPLICATION, "event:proximity/" + request.getRequestId() + "/value", value, true));
                            }
                        });
                    }
                    if (request.limitReached()) {
                        // Removes the request and stops its region, which may also unbind the
                        // manager.
                        stopRanging(request);
                    }
                }
            }
        }
    }

    /**
     * A single beacon in the callback gives a JSON object. Two or more beacons give a JSON array
     * of the matching ones. For example, beacons at 1, 5 and 20 with distance 10 give an array of
     * two objects.
     */
    private String buildEventValue(Collection<Beacon> beacons, BeaconRequest request) throws JSONException {
        String value = null;
        if (!beacons.isEmpty()) {
            if (beacons.size() == 1) {
                Beacon beacon = beacons.iterator().next();
                if (matches(beacon, request)) {
                    value = BeaconData.of(beacon).toJson().toString();
                }
            } else {
                JSONArray jsonArray = new JSONArray();
                for (Beacon beacon : beacons) {
                    if (matches(beacon, request)) {
                        jsonArray.put(BeaconData.of(beacon).toJson());
                    }
                }
                if (jsonArray.length() > 0) {
                    value = jsonArray.toString();
                }
            }
        }
        return value;
    }

    private boolean matches(Beacon beacon, BeaconRequest request) {
        // The check is inclusive, so a beacon exactly at the request distance matches.
        return beacon.getDistance() <= request.getDistance();
    }

    /**
     * Factory
     */
    public static class Factory implements ComponentFactory {
        @Override
        public Object create(Context context) {
            return createComponent(context);
        }

        @Override
        public String getName() {
            return "proximity";
        }

        public Component createComponent(Context context) {
            return new ProximityComponent(context);
        }
    }
}
