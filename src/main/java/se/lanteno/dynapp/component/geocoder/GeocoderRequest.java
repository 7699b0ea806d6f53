/*
 * Parses a geocoder URI into a command and, for lookups, coordinates, then starts the matching
 * work. The last path segment selects the command. A LOOKUP must carry both "lat" and "lon" query
 * parameters or construction throws. Unknown commands still construct, but execute only logs them.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;
import se.lanteno.dynapp.adapter.EventBus;

public class GeocoderRequest extends UriRequest {
    private static final String tag = GeocoderRequest.class.getSimpleName();

    private final GeocoderCommand command;
    /**
     * Latitude and longitude stay null for any command other than LOOKUP.
     */
    private Double latitude;
    private Double longitude;

    public static GeocoderRequest parse(String uri) throws InvalidRequestException {
        if (TextUtils.isEmpty(uri))
            throw new InvalidRequestException("Request is empty");
        return new GeocoderRequest(Uri.parse(uri));
    }

    protected GeocoderRequest(Uri uri) throws InvalidRequestException {
        super(uri);
        command = GeocoderCommand.fromString(uri.getLastPathSegment());
        switch (command) {
            case LOOKUP:
                latitude = getBoxedDoubleParam("lat");
                longitude = getBoxedDoubleParam("lon");
                // A null from either parameter rejects the whole request, so a GeocodeTask never
                // sees a missing coordinate.
                if (latitude == null || longitude == null) {
                    throw new InvalidRequestException("Invalid request " + latitude + "," + longitude);
                }
                break;
            default:
                Log.w(tag, "Unknown command " + uri);
                break;
        }
    }

    public void execute(Context context, EventBus listener) {
        switch (command) {
            case LOOKUP:
                // Each call starts a fresh AsyncTask. AsyncTask.execute has to be invoked on the
                // main thread, so execute inherits that rule.
                new GeocodeTask(context, listener, this).execute();
                break;
            default:
                Log.w(tag, "Unhandled request: " + this);
        }
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
