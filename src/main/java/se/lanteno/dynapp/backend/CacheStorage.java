package se.lanteno.dynapp.backend;

import android.content.Context;

import java.io.InputStream;

/**
 * Keeps backend responses by key (e.g. "97.cachefile") with three lifetimes in milliseconds,
 * counted from the time of writing: max-age (served without asking the backend),
 * stale-if-error (served when the backend fails) and stale-while-revalidate (served while
 * a fresh copy is fetched). DefaultCacheStore is the default; AppConfig may name another.
 */
public interface CacheStorage {

    void write(Context context, String key, InputStream body, int maxAge, int staleIfError, int staleWhileRevalidate);

    /** The stored body, or null when there is none or it has expired. */
    InputStream read(Context context, String key);

    void delete(Context context, String key);

    /** True while the entry is within max-age. */
    boolean isCached(Context context, String key);

    /** True while the entry is within max-age plus stale-if-error. */
    boolean isFresh(Context context, String key);

    /** True while the entry is within max-age plus stale-while-revalidate. */
    boolean needsRefresh(Context context, String key);
}
