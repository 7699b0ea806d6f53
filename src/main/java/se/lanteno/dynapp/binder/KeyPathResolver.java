/*
 * Looks values up in content nodes by dotted key path, falling back to the event bus and then the
 * environment. It also loads content from a source address, through either the local store or a
 * provider chosen by scheme. resolveKeyPath walks the path, and resolveOperator handles
 * "@"-prefixed steps.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.DynappEnvironment;
import se.lanteno.dynapp.adapter.EventBusException;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.LocalQueryException;
import se.lanteno.dynapp.content.local.QueryUriParser;

public class KeyPathResolver {
	
	private static final String TAG = KeyPathResolver.class.getSimpleName();
	
	private KeyPathResolver() {
		
	}

	/**
	 * Tries the node first, then the current event value for the same key path, then the
	 * environment; an event bus failure is logged and the environment is used.
	 */
	public static String resolveKeyPathValue(Context context, ContentNode node, String keyPath) {
		Object value = resolveKeyPath(node, keyPath);
		if (value == null) {
			String eventValue;
			try {
				eventValue = EventBusHelper.resolveEventValue(context, keyPath);
				if (eventValue != null) {
					return eventValue;
				}
			} catch (EventBusException e) {
				Log.e(TAG, "Failed to fetch current event value for keyPath: " + keyPath, e);
			}
		}
		return value != null ? value.toString() : DynappEnvironment.getInstance().get(keyPath);
	}

    public static Object resolveKeyPath(ContentNode node, String keyPath) {
    	Object value = null;
    	if (keyPath != null && node != null) {
    		// Each segment but the last selects a child object; a segment followed by an "@"
    		// operator selects an array, which the operator reduces to one node.
    		String[] parts = keyPath.split("\\.");
    		if (parts.length != 0) {
    			try {
    				int index = 0;
    				while (index < parts.length - 1) {
    					if (parts[index + 1].startsWith("@")) {
							node = resolveOperator(node.getArray(parts[index]), parts[++index]);
							if (index >= parts.length - 1) {
								// The operator ends the key path, so its result is the value
								return node;
							}
    					}
    					else {
    						node = node.getObject(parts[index]);
    					}
    					index++;
    				}
    				// Any missing object, array or value throws ContentNotFoundException, which
    				// leaves the result null.
    				value = node.getValue(parts[parts.length - 1]);
    			} catch (ContentNotFoundException e) {
    			}
    		}
    	}
    	return value;
    }

	private static ContentNode resolveOperator(ContentArray array,
			String op) throws ContentNotFoundException {
		// Only "@firstObject" on a non-empty array is handled; anything else counts as not found.
		if ("@firstObject".equals(op) && array.size() > 0) {
			return array.getItem(0);
		}
		throw new ContentNotFoundException("No value for operator: " + op);
	}

	/**
	 * Text containing "://" is routed by its URI scheme. The scheme "local" queries the local
	 * content store; any other scheme, or none, goes to a provider from ContentProviderFactory,
	 * which is closed even when loading throws. IOException from the provider propagates, while a
	 * bad local query is logged and gives null.
	 */
	public static Object fetchValue(Context context, String source) throws IOException {
		Object value = null;
		if (!TextUtils.isEmpty(source)) {
			String scheme = source.contains("://") ? Uri.parse(source).getScheme() : null;
			if ("local".equals(scheme)) {
				try {
					value = LocalContentStore.getInstance(context).query(QueryUriParser.parse(source));
				} catch (LocalQueryException e) {
					Log.e(TAG, "Could not create query for local content");
				}		
				
			}
			else {
				ContentSource provider = ContentProviderFactory.createProvider(context, scheme);
				try {
					value = provider.load(source);
				} finally {
					provider.close();
				}
			}
		}
		return value;
	}
}
