/*
 * Both factory methods pick a ContentSource in the same order. Built-in providers cover the null
 * or empty case and the preprocessor case. Otherwise a class name is looked up in the app
 * configuration, and DynappContentProviderRouter is used when none is configured or construction
 * fails. A configured class must implement ContentSource and have a public constructor that takes
 * a Context.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.store.DynappContentProviderRouter;

/**
 * Creates content providers by host name or uri scheme, using the providers configured for the
 * app and falling back to the router.
 *
 * @see se.lanteno.dynapp.store.DynappContentProviderRouter
 */
public class ContentProviderFactory {

  private static final String TAG = ContentProviderFactory.class.getSimpleName();

  public static ContentSource createProvider(Context context, String host) {
    if (host == null) {
      return new DefaultContentProvider(context);
    }

    if ("data-items-preprocessor".equals(host)) {
      return new PreprocessorContentProvider(context);
    }

    try {
      String cls = AppConfig.loadFromAssets(context).findContentProvider(host);
      if (cls != null) {
        // Any failure here lands in the catch below and falls through to the router: a missing
        // class, no public Context constructor, or a type that fails the cast.
        return (ContentSource) Class.forName(cls).getConstructor(Context.class).newInstance(context);
      }
    } catch (Exception e) {
      Log.e(TAG, "Could not create content provider", e);
    }

    return new DynappContentProviderRouter(context);
  }

  public static ContentSource createProviderForUri(Context context, String uriString) {
    if (TextUtils.isEmpty(uriString)) {
      return new DefaultContentProvider(context);
    }

    Uri uri = Uri.parse(uriString);

    String host = uri.getScheme();
    if (TextUtils.isEmpty(host)) {
      // A string with no scheme but with a query, such as "items.json?match=title", goes to the
      // preprocessor, which reads those query parameters. Without a query, the default provider
      // serves it.
      if (TextUtils.isEmpty(uri.getQuery())) {
        return new DefaultContentProvider(context);
      } else {
        return new PreprocessorContentProvider(context);
      }
    }

    try {
      String cls = AppConfig.loadFromAssets(context).findContentProvider(host);
      if (cls != null) {
        return (ContentSource) Class.forName(cls).getConstructor(Context.class).newInstance(context);
      }
    } catch (Exception e) {
      Log.e(TAG, "Could not create content provider", e);
    }

    return new DynappContentProviderRouter(context);
  }
}
