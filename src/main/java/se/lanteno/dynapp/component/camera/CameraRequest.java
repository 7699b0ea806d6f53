/*
 * Parses a camera action URI into immutable settings. The URI action becomes the CameraState, and
 * query parameters give the media type, size, quality and length limits. The configuration origin
 * is kept alongside for a later lookup by the barcode dialog.
 */
package se.lanteno.dynapp.component.camera;

import android.net.Uri;
import android.text.TextUtils;

import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.UriRequest;
import se.lanteno.dynapp.helpers.CellConfigUtils;

public class CameraRequest extends UriRequest {

    private final CameraState state;

    private final MediaType mediaType;

    private final int maxSize;

    private final int quality;

    private final int maxLength;

    private final String origin;

    /**
     * Parses a string into a camera request.
     *
     * @param request The string request.
     * @param origin The configuration origin.
     * @return The request.
     * @throws InvalidRequestException if the request is invalid.
     */
    public static CameraRequest parse(String request, String origin) throws InvalidRequestException {
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new CameraRequest(Uri.parse(request), origin);
    }

    private CameraRequest(Uri uri, String origin) {
        super(uri);
        // A missing or unrecognized action gives UNKNOWN, and a missing or unknown type gives
        // IMAGE; both parsers ignore case, so type=Video gives VIDEO.
        state = CameraState.parse(getAction());
        mediaType = MediaType.parse(uri.getQueryParameter("type"));
        maxSize = getIntParam("maxsize", 0);
        quality = CellConfigUtils.parseQuality(uri.getQueryParameter("quality"));
        // 600 is the fallback passed to getIntParam; CameraCapture sends maxLength as the video
        // duration limit, which MediaStore reads in seconds.
        maxLength = getIntParam("maxlength", 600);
        this.origin = origin;
    }

    /** @return true if low quality, false otherwise. */
    public boolean isLowQuality() {
        // CameraCapture uses this for the video quality extra: quality 39 counts as low and sends
        // 0, while 40 sends 1.
        return quality < 40;
    }

    public CameraState getState() {
        return state;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getQuality() {
        return quality;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getOrigin() {
        return origin;
    }
}
