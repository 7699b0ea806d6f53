/*
 * Reads max-age, stale-if-error and stale-while-revalidate from Cache-Control response headers and
 * converts them from seconds to milliseconds. Values in an optional cache configuration object
 * then override the header values key by key. The resulting CacheControl holds zero for any
 * directive that neither source set.
 */
package se.lanteno.dynapp.backend;

import org.apache.http.Header;
import org.json.JSONObject;

public class CacheControlParser {

    public static CacheControl parseCacheControl(Header[] headers, JSONObject cacheConfig) {
        CacheControl cacheControl = new CacheControl();

        // Header names match case-insensitively and every Cache-Control header is read; a
        // directive seen later overwrites an earlier one.
        for (Header header : headers) {
            if ("cache-control".equalsIgnoreCase(header.getName())) {
                String[] values = header.getValue().split(",");
                for (String value : values) {
                    if (value == null) {
                        continue;
                    }
                    value = value.toLowerCase().trim();
                    if (value.startsWith("max-age=")) {
                        // Seconds become milliseconds, so "max-age=60" gives 60000. A non-numeric
                        // value makes Integer.parseInt throw NumberFormatException out of this
                        // method.
                        cacheControl.maxAge = Integer.parseInt(value.substring("max-age=".length())) * 1000;
                    } else if (value.startsWith("stale-if-error=")) {
                        cacheControl.staleIfError = Integer.parseInt(value.substring("stale-if-error=".length())) * 1000;
                    } else if (value.startsWith("stale-while-revalidate=")) {
                        cacheControl.staleWhileRevalidate = Integer.parseInt(value.substring("stale-while-revalidate=".length())) * 1000;
                    }
                }
            }
        }

        if (cacheConfig != null) {
            if (cacheConfig.has("max-age")) {
                // Configured values win over headers; a key present with a non-numeric value gives
                // 0 through optInt.
                cacheControl.maxAge = cacheConfig.optInt("max-age") * 1000;
            }
            if (cacheConfig.has("stale-if-error")) {
                cacheControl.staleIfError = cacheConfig.optInt("stale-if-error") * 1000;
            }
            if (cacheConfig.has("stale-while-revalidate")) {
                cacheControl.staleWhileRevalidate = cacheConfig.optInt("stale-while-revalidate") * 1000;
            }
        }

        return cacheControl;
    }

    public static class CacheControl {
        private int maxAge = 0;
        private int staleIfError = 0;
        private int staleWhileRevalidate = 0;

        /**
         * True when any of the three directives is positive.
         */
        public boolean hasDirectives() {
            return maxAge > 0 || staleIfError > 0 || staleWhileRevalidate > 0;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public int getStaleIfError() {
            return staleIfError;
        }

        public int getStaleWhileRevalidate() {
            return staleWhileRevalidate;
        }
    }
}
