/*
 * Downloads a store's update feed to its cache file and applies it through the store's document
 * factory, deleting the cache file before and after. Exceptions raised during the update are
 * rethrown as IOException. sneakyThrow lets throwables propagate without being declared, so
 * callers may receive any throwable type at runtime.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.helpers.FormatUtils;

public class UpdateDownloader {
	private final static String tag = UpdateDownloader.class.getName();

	protected static void update(Context context, AppConfig settings,
			DefaultHttpClient httpClient, StoreConfig store) throws IOException {
		try {
			try {
				// Clearing first keeps applyDeltas from reading a file left by an earlier run, and
				// the finally delete removes the file even on failure.
				store.deleteCache(context);
				download(context, settings, httpClient, store);
				// applyDeltas runs only after download returns normally, because download rethrows
				// every failure.
				DocumentStoreFactory documentStoreFactory = DocumentStoreProvider
						.getInstance(context).getDocumentStore(store.getName());

				documentStoreFactory.applyDeltas(store);
			} catch (Exception e) {
				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			} finally {
				store.deleteCache(context);
			}
		} catch (Throwable t) {
			throw UpdateDownloader.<RuntimeException>sneakyThrow(t);
		}
	}

	private static void download(Context context, AppConfig settings,
			DefaultHttpClient httpClient, StoreConfig store) {
		try {
			long start = System.currentTimeMillis();
			HttpExecutor rp = settings.createRequestProcessor();
			InputStream inputStream = null;
			FileOutputStream fos = null;
			try {
				HttpResponse response = rp.execute(httpClient,
						store.createRequest(context, settings));
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 aborts before the cache file is opened, so nothing is
				// written.
				if (statusCode != 200) {
					throw new IOException(String.format(
							"Update request failed, status code %s", statusCode));
				}
				String bytesToRead = FormatUtils.formatBytes(response.getEntity()
						.getContentLength());
				Log.d(tag, "Downloading update for " + store + ": " + bytesToRead);
				inputStream = response.getEntity().getContent();
				fos = new FileOutputStream(store.getCacheFile(context));
				IoUtils.copy(inputStream, fos);
			} finally {
				IoUtils.closeQuietly(inputStream);
				IoUtils.closeQuietly(fos);
				// Cleanup and timing sit in finally, so the duration is logged for failed requests
				// too.
				long delta = System.currentTimeMillis() - start;
				Log.d(tag, String.format("Update (" + store + ") request took %s ms.", delta));

			}
		} catch (Throwable t) {
			throw UpdateDownloader.<RuntimeException>sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
