package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.DefaultContentProvider;
import se.lanteno.dynapp.content.local.LocalContentProvider;

/**
 * Routes requests to different providers depending on which document store it loads from.
 * 
 *
 */
public class DynappContentProviderRouter implements ContentSource {

    private static final String TAG = DynappContentProviderRouter.class.getSimpleName();

    private final Context appContext;
    private final DefaultContentProvider defaultProvider;
    private final DynappDataStore configSource;
    /**
     * Stays null when the registry fails to load; getProvider then skips store resolution and only
     * the prefix and default routes remain.
     */
    private StoreRegistry storeConfig;
    private ThemeUpdateListener listener;

    /**
     * Keyed by store name, so every address in one store shares a single provider.
     */
    private final Map<String, ContentSource> contentProviders = new HashMap<String, ContentSource>();
    /**
     * Keyed by the full address, so each distinct local or meta address gets its own provider
     * instance.
     */
    private final Map<String, ContentSource> localProviders = new HashMap<String, ContentSource>();
    private final Map<String, ContentSource> metaProviders = new HashMap<String, ContentSource>();

    public DynappContentProviderRouter(Context context) {
        this.appContext = context.getApplicationContext();
        LocalizationManager.initialize(context);
        this.defaultProvider = new DefaultContentProvider(context);
        this.configSource = new DynappDataStore(context.getApplicationContext());
        try {
            this.storeConfig = StoreRegistry.load(configSource);
        } catch (StoreConfigException e) {
            // Leave storeConfig as null
        } catch (IOException e) {
            Log.e(TAG, "Could not read document store configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid document store configuration", e);
        }

    }

    @Override
    public boolean hasItem(String itemAddress) {
        // A null or empty address reports false without being routed.
        return !TextUtils.isEmpty(itemAddress) && getProvider(itemAddress).hasItem(itemAddress);
    }

    @Override
    public Object load(String itemAddress) throws IOException {
        return getProvider(itemAddress).load(itemAddress);
    }

    @Override
    public void setListener(ThemeUpdateListener listener) {
        this.listener = listener;
        // Only store providers and the default provider are updated here; meta and local providers
        // receive a listener only when one is already set at the moment they are created.
        for (String uri : contentProviders.keySet()) {
            contentProviders.get(uri).setListener(listener);
        }
        defaultProvider.setListener(listener);
    }

    @Override
    public void close() {
        // Nothing is released unless a listener is set, and clearing it first makes a second close
        // do nothing. The cached maps keep their entries.
        if (this.listener != null) {
            this.listener = null;
            for (String uri : contentProviders.keySet()) {
                contentProviders.get(uri).close();
            }
            for (String uri : metaProviders.keySet()) {
                metaProviders.get(uri).close();
            }
            for (String uri : localProviders.keySet()) {
                localProviders.get(uri).close();
            }
            defaultProvider.close();
        }
    }

    private ContentSource getProvider(String uri) {
        // Registry resolution is tried first, so an address the registry matches goes to its store
        // even if it also starts with a meta or local prefix.
        if (storeConfig != null) {
            StoreConfig descriptor = storeConfig.resolve(uri);
            if (descriptor != null) {
                ContentSource contentProvider = contentProviders.get(descriptor.getName());
                if (contentProvider == null) {
                    // Lazy-load document store
                    DocumentStoreFactory documentStore = DocumentStoreProvider.getInstance(appContext).getDocumentStore(descriptor.getName());
                    contentProvider = documentStore.createContentProvider(appContext, descriptor);
                    contentProviders.put(descriptor.getName(), contentProvider);
                    if (listener != null) {
                        contentProvider.setListener(listener);
                    }
                }
                return contentProvider;
            }
        }
        if (uri != null && uri.startsWith("store://meta")) {
            // Lazy-load meta provider
            ContentSource metaProvider = metaProviders.get(uri);
            if (metaProvider == null) {
                metaProvider = new MetaContentProvider(appContext);
                metaProviders.put(uri, metaProvider);
                if (listener != null) {
                    metaProvider.setListener(listener);
                }
            }
            return metaProvider;
        } else if (uri != null && uri.startsWith("local://")) {
            // Lazy-load local provider
            ContentSource localProvider = localProviders.get(uri);
            if (localProvider == null) {
                localProvider = new LocalContentProvider(appContext);
                localProviders.put(uri, localProvider);
                if (listener != null) {
                    localProvider.setListener(listener);
                }
            }
            return localProvider;
        }
        // Anything not matched above, including a null address, falls back to the default
        // provider.
        return defaultProvider;
    }

    @Override
    public Uri getUri2(String sourceAddress) throws IOException {
        return getProvider(sourceAddress).getUri2(sourceAddress);
    }

}
