/*
 * Parses a beacon request URI into an action, a type, a maximum distance, a hit limit and an
 * optional AltBeacon Region. The region is built from the uuid, major and minor query parameters.
 * The request also holds mutable state that ProximityComponent updates while ranging: whether
 * ranging has started and how many results have been delivered. Without a uuid the region is null,
 * and the request cannot be ranged.
 */
package se.lanteno.dynapp.component.proximity;

import android.net.Uri;
import android.text.TextUtils;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;

public class BeaconRequest extends UriRequest {

    private final BeaconAction action;
    private final String type;
    private final Region region;
    private double distance;
    private int limit;
    /**
     * Counts delivered results. Only limitReached increments it.
     */
    private int hitCount = 0;
    /**
     * Set once ranging has started for this request's region, so startPendingRanging skips the
     * request afterwards.
     */
    private boolean active;

    private BeaconRequest(Uri uri) {
        super(uri);
        this.action = BeaconAction.fromString(uri.getLastPathSegment());
        this.type = parseRequestId(uri);
        // Beacons whose reported distance is above this value are filtered out. The default 10.0
        // accepts beacons up to 10.0.
        this.distance = getDoubleParam("distance", 10.0);
        // A limit of 0, the default, means results are delivered until STOP.
        this.limit = getIntParam("limit", 0);
        this.region = buildRegion(parseUuid(uri.getQueryParameter("uuid")),
                toIdentifier(getIntegerParam("major")),
                toIdentifier(getIntegerParam("minor")));
    }

    public static BeaconRequest parse(String request) throws InvalidRequestException {
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new BeaconRequest(Uri.parse(request));
    }

    private Region buildRegion(Identifier uuid, Identifier major, Identifier minor) {
        Region region = null;
        // No uuid means no region, even when major or minor is given.
        if (uuid != null) {
            String name = regionName(uuid, major, minor);
            region = new Region(name, uuid, major, minor);
        }
        return region;
    }

    private String regionName(Identifier uuid, Identifier major, Identifier minor) {
        // A missing major or minor is appended as the text "null". So uuid U with major 1 and no
        // minor gives se.lanteno.beaconregion-U1null.
        return "se.lanteno.beaconregion-" + uuid.toString() +
            (major != null ? major.toString() : null) +
            (minor != null ? minor.toString() : null);
    }

    private String parseRequestId(Uri uri) {
        String requestId = "iBeacon";

        // The first "type" value is used. "iBeacon" is used when the parameter is absent.
        for (String name : uri.getQueryParameterNames()) {
            if ("type".equals(name)) {
                requestId = uri.getQueryParameter(name);
                break;
            }
        }
        return requestId;
    }

    private Identifier parseUuid(String uuidParam) {
        return uuidParam != null ? Identifier.parse(uuidParam) : null;
    }

    private Identifier toIdentifier(Integer integerParam) {
        return integerParam != null ? Identifier.fromInt(integerParam) : null;
    }

    public boolean limitReached() {
        // Each call counts one hit, so with limit 3 the third call returns true. With a limit of 0
        // or less, the count never increments and the method always returns false.
        return limit > 0 && ++hitCount >= limit;
    }

    public BeaconAction getBeaconAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Region getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
