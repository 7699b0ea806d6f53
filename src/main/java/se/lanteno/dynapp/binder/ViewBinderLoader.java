/*
 * Lazily creates the app's BinderProvider, preferring the class named in the app config.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.AppConfig;

public class ViewBinderLoader {
	
	private static final String TAG = ViewBinderLoader.class.getSimpleName();
	
	private static BinderProvider provider = null;
	
	public static BinderProvider getProvider(Context context) {
		if (provider == null) {
			provider = createProvider(context);
		}
		return provider;
	}
	
	/**
	 * The configured class is created through its no-argument constructor. A missing name, a class
	 * that is not a BinderProvider, or any exception falls back to ViewBinderProvider.
	 */
	private static BinderProvider createProvider(Context context) {
		try {
			AppConfig config = AppConfig.loadFromAssets(context);
			if (config.getViewBinderProvider() != null) {
				Class<?> cls = Class.forName(config.getViewBinderProvider());
				Object obj = cls.newInstance();
				if (obj instanceof BinderProvider) {
					return (BinderProvider) obj;
				}
 			}
		}
		catch (Exception e) {
			Log.e(TAG, "Could not create ViewBinderProvider", e);
		}
		return new ViewBinderProvider();
	}
	
}
