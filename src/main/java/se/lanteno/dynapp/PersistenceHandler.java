package se.lanteno.dynapp;

import android.content.Context;

/**
 * Saves and loads raw bytes by file path; PersistenceHandlerFactory chooses the implementation.
 */
public interface PersistenceHandler {

	public abstract void save(Context context, String filepath, byte[] data);

	public abstract byte[] load(Context context, String filepath);

}
