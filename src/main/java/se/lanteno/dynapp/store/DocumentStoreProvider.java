/*
 * Maps a configured store name to a DocumentStoreFactory. It creates each factory by reflection
 * from a class name supplied by AppConfig and caches one instance per class name. Callers normally
 * go through the process-wide getInstance singleton. If a lookup yields no class name, names a
 * class that is not a DocumentStoreFactory, or fails during reflection, it falls back to one
 * shared DefaultDocumentStore.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.AppConfig;

public class DocumentStoreProvider {

	private final static String tag = DocumentStoreProvider.class
	 .getSimpleName();

	private static DocumentStoreProvider instance;

	private final Context appContext;
	private final Map<String, DocumentStoreFactory> stores = new HashMap<String, DocumentStoreFactory>();
	private final AppConfig settings;
	private final DefaultDocumentStore defaultStore;

	public static synchronized DocumentStoreProvider getInstance(Context context) {
		if (instance == null) {
			instance = new DocumentStoreProvider(context);
		}

		return instance;
	}

	public DocumentStoreProvider(Context context) {
		this.appContext = context.getApplicationContext();
		this.settings = AppConfig.loadFromAssets(context.getApplicationContext());
		this.defaultStore = new DefaultDocumentStore(context.getApplicationContext());
	}

	public DocumentStoreFactory getDocumentStore(String name) {
		try {
			String storeClass = settings.findDocumentStore(name);
			if (!TextUtils.isEmpty(storeClass)) {
				// The cache is keyed by class name, not store name, so several store names
				// configured with the same class share one initialised factory.
				if (stores.containsKey(storeClass)) {
					return stores.get(storeClass);
				} else {
					Class<?> loadedClass = Class.forName(storeClass);
					// newInstance needs an accessible no-argument constructor, and init runs once,
					// before the factory is cached.
					Object documentStoreFactory = loadedClass.newInstance();
					if (documentStoreFactory instanceof DocumentStoreFactory) {
						((DocumentStoreFactory) documentStoreFactory).init(appContext);
						stores.put(storeClass, (DocumentStoreFactory) documentStoreFactory);	
						return (DocumentStoreFactory) documentStoreFactory;
					}
				}
			} 
		} catch (Exception ex) {
			Log.e(tag, "Could not create document store for: " + name, ex);
		}

		return defaultStore;
	}
}
