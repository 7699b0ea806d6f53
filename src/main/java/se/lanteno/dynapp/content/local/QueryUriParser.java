package se.lanteno.dynapp.content.local;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Parse query strings for local datastore queries.
 * 
 * General format is:
 * <code>{scheme}://{type}?{filter parameter}*</code>
 * Parameters get matched in the format field=value and the result is a list of items.
 * Using the field identifier results in a single result when one matches.
 * 
 * Special values:
 * <ul>
 * <li> _limit for result limit
 * <li> _sort for sort field (defaults to lastmodified).
 * <li> _descending for descending sort order (true or false).
 * </ul>
 */
public class QueryUriParser {
    public static final String TAG = QueryUriParser.class.getSimpleName();

	public static ContentQuery parse(String uri) throws LocalQueryException {
		if (!TextUtils.isEmpty(uri)) {
			Uri parsedUri = Uri.parse(uri);
			if (parsedUri != null) {
				String type = parsedUri.getHost();
				String identifier = null;
				Integer limit = null;
				String sortField = null;
				boolean descending = false;
				Map<String, String> filters = new HashMap<String, String>();
				for (String name : parsedUri.getQueryParameterNames()) {
					// Not part of the else chain below, so identifier is also added as a filter
					// and must match the document's "identifier" field.
					if ("identifier".equals(name)) {
						identifier = parsedUri.getQueryParameter(name);
					}
					if ("_limit".equals(name)) {
						try {
							// An unparsable _limit is logged and the limit stays null.
							limit = Integer.parseInt(parsedUri.getQueryParameter(name));
						} catch (NumberFormatException e) {
							Log.e(TAG, "Could not parse value of parameter _limit", e);
						}
					} else if ("_sort".equals(name)) {
						sortField = parsedUri.getQueryParameter(name);
					} else if ("_descending".equals(name)) {
						descending = Boolean.parseBoolean(parsedUri.getQueryParameter(name));
					} else {
						filters.put(name, parsedUri.getQueryParameter(name));
					}
				}
				return ContentQuery.builder()
				        .setViewName(uri)
						.setIdentifier(identifier)
						.setType(type)
						.setLimit(limit)
						.setSortField(sortField)
						.setDescending(descending)
						.setFilters(filters)
						.setQueryId(uri)
						.build();
			}
		}
		throw new LocalQueryException("Invalid parameter, could not resolve URI from parameter: " + uri);
	}
}
