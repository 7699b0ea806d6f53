/*
 * Tracks device location for URI-driven tracking requests keyed by request id, using the fused
 * location provider through one Google API client. handle waits for fine-location permission;
 * START then registers a request and starts updates, and STOP removes one. Starting connects the
 * client first when needed, and onConnected re-enters startLocationUpdates. Each fix goes to every
 * request, after which updateRequests drops finished ones; when none are pending it removes
 * updates and disconnects.
 */
package se.lanteno.dynapp.component.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.permission.PermissionDeniedListener;

public class LocationHandler extends AbstractComponent implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String tag = LocationHandler.class.getSimpleName();

    public static class LocationFactory implements ComponentFactory {
        @Override
        public Object create(Context context) {
            return createHandler(context);
        }

        @Override
        public String getName() {
            return "location";
        }

        public Component createHandler(Context context) {
            return new LocationHandler(context);
        }
    }

    /**
     * Keyed by request id, so a second START with the same id replaces the earlier entry.
     */
    private final Map<String, LocationTrackingRequest> requests = new HashMap<>();
    private final GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * True from the moment updates are requested until updateRequests finds no pending request; it
     * keeps requestLocationUpdates from being called twice.
     */
    private boolean started;

    @SuppressWarnings("WeakerAccess")
    public LocationHandler(Context appContext) {
        super(appContext);

        apiClient = new GoogleApiClient.Builder(appContext)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

        createLocationRequest();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(tag, "Connection suspended");
        // Reconnecting leads to onConnected, which calls startLocationUpdates again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(tag, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        // Every tracked request gets an error event, e.g. "7 Connection failed." for code 7.
        // updateRequests then removes only requests that already reached their limit, so
        // unfinished ones stay in the map.
        for (LocationTrackingRequest request : requests.values()) {
            request.sendError(getEventBus(), connectionResult.getErrorCode() + " Connection failed.");
        }
        updateRequests();
    }

    @Override
    public boolean handle(Context activityContext, final Action action) {
        // Parsing and tracking happen only inside the grant callback, and handle returns true
        // without waiting for the permission outcome.
        PermissionDeniedListener myPermissionListener = new PermissionDeniedListener(activityContext, Manifest.permission.ACCESS_FINE_LOCATION) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                LocationTrackingRequest request;
                try {
                    // A malformed parameter is only logged here; the caller has already been told
                    // the action was handled.
                    request = LocationTrackingRequest.parse(action.getParameter());
                } catch (InvalidRequestException e) {
                    Log.e(tag, "Could not handle action", e);
                    return;
                }

                switch (request.getCommand()) {
                    case START: {
                        // keep track of counter
                        LocationTrackingRequest existing = requests.get(request.getRequestId());
                        if (existing != null) {
                            // Carrying the count over means a restarted request continues toward
                            // its limit. With limit 5 and 3 fixes already delivered, a new START
                            // with the same id stops after 2 more.
                            request.copyCountFrom(existing);
                        }
                        requests.put(request.getRequestId(), request);
                        request.sendActiveStatus(getEventBus());
                        startLocationUpdates();
                        break;
                    }

                    case STOP:
                        // The finished status is posted using the STOP request's own id, even if
                        // no request with that id was tracked.
                        requests.remove(request.getRequestId());
                        request.sendFinishedStatus(getEventBus());
                        updateRequests();
                        break;

                    default:
                        Log.w(tag, "Unexpected request " + request);
                        break;
                }
            }
        };
        Dexter.checkPermission(myPermissionListener, Manifest.permission.ACCESS_FINE_LOCATION);
        return true;
    }

    /**
     * Removes finished requests and posts their finished status, stops updates when nothing is
     * pending, and disconnects the client whenever it is connected but not delivering updates.
     */
    private void updateRequests() {
        // check if all requests are satisfied, stop if so
        boolean hasPendingRequest = false;
        for (Iterator<LocationTrackingRequest> iterator = requests.values().iterator(); iterator.hasNext(); ) {
            LocationTrackingRequest rq = iterator.next();
            if (rq.isFinished()) {
                Log.d(tag, "Fulfilled: " + rq);
                // Removing through the iterator is needed because the map is modified while it is
                // being iterated.
                iterator.remove();
                rq.sendFinishedStatus(getEventBus());
            } else {
                hasPendingRequest = true;
            }
        }

        // stop updates if we have no valid requests to process
        if (!hasPendingRequest) {
            Log.d(tag, "Stopping location updates");
            // removeLocationUpdates needs a connected client, but started is reset regardless so a
            // later start requests updates again.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            started = false;
        }

        // disconnect if no requests are pending
        if (apiClient.isConnected() && !started) {
            Log.d(tag, "Disconnecting");
            apiClient.disconnect();
        }
    }

    /**
     * Handles three cases: already started does nothing, connected requests updates only if some
     * request is unfinished, and disconnected starts a connection.
     */
    private void startLocationUpdates() {
        if (started) {
            Log.d(tag, "Already started");
        }
        else if (apiClient.isConnected()) {
            boolean hasPendingRequest = false;
            for (LocationTrackingRequest request : requests.values()) {
                if (!request.isFinished()) {
                    hasPendingRequest = true;
                    break;
                }
            }
            if (hasPendingRequest) {
                Log.d(tag, "Starting to request location updates");
                started = true;
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                Log.d(tag, "No valid request");
            }
        } else {
            // connect is asynchronous; updates are requested later from onConnected.
            apiClient.connect();
            Log.d(tag, "Connecting - waiting");
        }
    }

    protected void createLocationRequest() {
        // Asks for high-accuracy fixes about every 2000 ms, accepting them as often as every 100
        // ms.
        locationRequest = new LocationRequest()
            .setInterval(2000)
            .setFastestInterval(100)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private synchronized void publishLocation(Location location) {
        Log.d(tag, "Publishing location: " + location + " to " + requests.size() + " requests");
        for (LocationTrackingRequest request : requests.values()) {
            // Each request applies its own accuracy filter and counts only the fixes it accepts.
            request.dispatchLocation(getEventBus(), location);
        }
        updateRequests();
    }

    @Override
    public void onLocationChanged(Location location) {
        publishLocation(location);
    }
}
