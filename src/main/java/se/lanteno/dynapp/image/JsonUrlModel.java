package se.lanteno.dynapp.image;

import org.json.JSONObject;

/**
 * A URL plus headers, with optional JSON extras. When extras are null, HttpUrlFetcher takes the
 * plain execute path.
 */
public class JsonUrlModel extends com.bumptech.glide.load.model.GlideUrl {
    private JSONObject extras;

    /**
     * Constructor.
     *
     * @param path  url to fetch from
     * @param headers http header map important header content for authentication
     */
    public JsonUrlModel(String path, com.bumptech.glide.load.model.Headers headers, JSONObject object) {
        super(path, headers);
        this.extras = object;
    }

    public JSONObject getExtras() {
        return extras;
    }
}
