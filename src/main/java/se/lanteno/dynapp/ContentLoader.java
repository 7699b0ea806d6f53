package se.lanteno.dynapp;

/**
 * A loading task.
 *
 * @param <ContentType> Type of content loaded by this content loader.
 */
public abstract class ContentLoader<ContentType> {
    /**
     * Run the content loading task.
     * @return the result of the loading task.
     */
    public abstract ContentType load();

    /**
     * Loading will begin.
     */
    public void onStart() {
    }

    /**
     * Called when the loading task has been completed.
     * @param result from the loading task.
     */
    public void onResult(ContentType result) {
    }

    /**
     * If this load error should be retried.
     * @return true if this load error should be retried.
     */
    public boolean isRetryable() {
        // Defaults to true. Subclasses override this to opt out of retries.
        return true;
    }
}
