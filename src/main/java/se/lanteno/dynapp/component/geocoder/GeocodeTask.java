/*
 * Reverse-geocodes one coordinate pair off the main thread and posts the result as an
 * application-scoped event. doInBackground asks the platform Geocoder for at most one address and
 * turns it into a JSON "lookup" event or an "error" event. onPostExecute hands that result to
 * deliver, which posts it to the bus on the UI thread. Event types carry the request id, so
 * listeners can match each reply to its request.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;

public class GeocodeTask extends AsyncTask<Void, Void, Event> {
    private static final String tag = GeocodeTask.class.getSimpleName();

    private final Geocoder geocoder;
    private final EventBus listener;
    private final GeocoderRequest request;

    public GeocodeTask(Context context, EventBus listener, GeocoderRequest request) {
        this.geocoder = new Geocoder(context);
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected Event doInBackground(Void... params) {
        Event event = null;
        try {
            // Only one result is requested, so only the best match is used. A null or empty list
            // leaves event null, and deliver then logs instead of posting anything.
            List<Address> addresses = geocoder.getFromLocation(request.getLatitude(), request.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                event = buildEvent(addresses.get(0));
            }
        }
        catch (IllegalArgumentException e) {
            Log.e(tag, "Could not create address from invalid coordinates: " + request.getLatitude() + ", " + request.getLongitude(), e);
            event = buildErrorEvent("Invalid coordinates: " + request.getLatitude() + ", " + request.getLongitude());
        }
        catch (IOException e) {
            Log.e(tag, "I/O problem occurred, network might be unavailable", e);
            // An I/O failure still yields an error event so listeners are told, but its message is
            // empty.
            event = buildErrorEvent("");
        }
        return event;
    }

    @Override
    protected void onPostExecute(Event event) {
        deliver(event);
    }

    /**
     * A null event only happens when the geocoder returned no address. Nothing is posted in that
     * case, so listeners get neither a lookup nor an error event.
     */
    protected void deliver(Event event) {
        if (event != null) {
            listener.post(event);
        }
        else {
            Log.e(tag, "Failed to produce event for request: " + request);
        }
    }

    private Event buildEvent(Address address) {
        JSONObject json = new JSONObject();
        Event event;
        try {
            json.put("lat", request.getLatitude());
            json.put("lon", request.getLongitude());
            json.put("countrycode", address.getCountryCode());
            json.put("countryname", address.getCountryName());
            StringBuilder sb = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped
            // and formattedaddress is an empty string. With lines "A" and "B" the result is "A,
            // B", because the separator is added only before a following line.
            for (int idx = 0; idx <= address.getMaxAddressLineIndex(); idx++) {
                sb.append(address.getAddressLine(idx));
                if (idx + 1 <= address.getMaxAddressLineIndex()) {
                    sb.append(", ");
                }
            }
            json.put("formattedaddress", sb.toString());
            // For request id "r1" the type is "event:geocoder/r1/lookup"; buildErrorEvent uses the
            // same prefix ending in "/error".
            String eventType = "event:geocoder/" + request.getRequestId() + "/lookup";
            event = new Event(EventScope.APPLICATION, eventType, json.toString(), true);
        }
        catch (JSONException e) {
            Log.e(tag, "Could not create event from address", e);
            event = buildErrorEvent("Invalid address");
        }
        return event;
    }

    private Event buildErrorEvent(String message) {
        String eventType = "event:geocoder/" + request.getRequestId() + "/error";
        return new Event(EventScope.APPLICATION, eventType, message, true);
    }
}
