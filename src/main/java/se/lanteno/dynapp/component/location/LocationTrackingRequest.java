/*
 * Holds one location-tracking request parsed from a URI and produces the events for it. The last
 * path segment picks the command. "accuracy" (default 100) is the threshold a fix's accuracy must
 * be below, and "limit" (default 0, meaning unlimited) caps how many accepted fixes are delivered.
 * All events use the prefix "event:location/" plus the request id, followed by "/last", "/status"
 * or "/error".
 */
package se.lanteno.dynapp.component.location;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.DateFormatCache;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;

public class LocationTrackingRequest extends UriRequest {
    private static final String tag = LocationTrackingRequest.class.getSimpleName();

    private final int accuracy;
    private final int limit;
    private final String eventPrefix;
    private final LocationCommand command;
    /**
     * Counts only accepted fixes; LocationHandler copies it across restarts that reuse the same
     * id.
     */
    private int count = 0;

    public static LocationTrackingRequest parse(String uri) throws InvalidRequestException {
        if (TextUtils.isEmpty(uri))
            throw new InvalidRequestException("Request is empty");
        return new LocationTrackingRequest(Uri.parse(uri));
    }

    public LocationTrackingRequest(Uri uri) {
        super(uri);
        command = LocationCommand.fromString(uri.getLastPathSegment());
        accuracy = getIntParam("accuracy", 100);
        limit = getIntParam("limit", 0);
        eventPrefix = "event:location/" + getRequestId();
    }

    public void copyCountFrom(LocationTrackingRequest old) {
        this.count = old.count;
    }

    public void dispatchLocation(EventBus eventBus, Location location) {
        if (isAccurate(location)) {
            count++;
            Event event = new Event(EventScope.APPLICATION, eventPrefix + "/last", buildLocationJson(location), true);
            eventBus.post(event);
        }
    }

    private boolean isAccurate(Location location) {
        // Strictly less than: with the default 100, a fix reporting 100 or 150 is dropped and one
        // reporting 40 is posted.
        return location.getAccuracy() < accuracy;
    }

    public boolean isFinished() {
        // A limit of 0 never finishes; with limit 3 the request finishes after the third accepted
        // fix.
        return (limit != 0 && count >= limit);
    }

    private static String buildLocationJson(Location current) {
        JSONObject location = new JSONObject();

        try {
            // Position, accuracy, bearing and altitude are stored as strings, while the speed
            // values below are stored as numbers.
            location.put("lat", "" + current.getLatitude());
            location.put("lon", "" + current.getLongitude());
            location.put("accuracy", "" + current.getAccuracy());
            location.put("bearing", "" + current.getBearing());
            location.put("altitude", "" + current.getAltitude());

            JSONObject speed = new JSONObject();
            speed.put("meterpersecond", current.getSpeed());
            // Speed is converted from metres per second; 10 m/s gives 36 km/h and about 22.37 mph.
            speed.put("kilometerperhour", current.getSpeed() * 3.6);
            speed.put("milesperhour", current.getSpeed() * 2.23694);
            location.put("speed", speed);

            // getTime is in epoch milliseconds, and the pattern keeps second precision with no
            // zone suffix.
            String time = DateFormatCache.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(current.getTime()));
            location.put("time", time);
        }
        catch (JSONException e) {
            // On failure the fields added so far are still returned as JSON.
            Log.e(tag, "Could not create event");
        }
        return location.toString();
    }

    public void sendActiveStatus(EventBus eventBus) {
        Event event = new Event(EventScope.APPLICATION, eventPrefix + "/status", "active", true);
        eventBus.post(event);
    }

    public void sendFinishedStatus(EventBus eventBus) {
        Event event = new Event(EventScope.APPLICATION, eventPrefix + "/status", "finished", true);
        eventBus.post(event);
    }

    public void sendError(EventBus eventBus, String message) {
        Event event = new Event(EventScope.APPLICATION, eventPrefix + "/error", message, true);
        eventBus.post(event);
    }

    public LocationCommand getCommand() {
        return command;
    }

    @Override
    public String toString() {
        // Prints the full request URI, which the handlers use in their log messages.
        return uri.toString();
    }
}
