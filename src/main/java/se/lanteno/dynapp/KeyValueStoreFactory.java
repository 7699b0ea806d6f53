/*
 * Lazily builds one shared KeyValueStoreProvider. The class named by the asset config is created
 * through its first public constructor with no arguments. An empty name gives
 * DefaultKeyValueStoreProvider, and any failure while loading or creating becomes a
 * RuntimeException.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

public class KeyValueStoreFactory {
	private static KeyValueStoreProvider provider;
	
	public static synchronized KeyValueStoreProvider getProvider(Context context) {
		if (provider == null) {
			provider = createProvider(context);
		}
		
		return provider;
	}
	
	private static KeyValueStoreProvider createProvider(Context context) {
		try
		{
			AppConfig config = AppConfig.loadFromAssets(context);
			
			if ( !TextUtils.isEmpty(config.getKeyValueStoreProvider())) {
				
				// Instantiate the configured provider by its class name
				return (KeyValueStoreProvider) Class.forName(config.getKeyValueStoreProvider()).getConstructors()[0].newInstance();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return new DefaultKeyValueStoreProvider();
	}
}
