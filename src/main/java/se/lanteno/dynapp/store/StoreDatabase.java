/*
 * Opens one SQLite database file per store key, named store-key.db, and returns the same helper
 * for repeated requests with that key. Each database is switched to write-ahead logging when its
 * helper is first created. A fresh file gets only the last table, and DocumentTable adds document
 * tables later as it needs them.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreDatabase extends SQLiteOpenHelper {

	private static Map<String, StoreDatabase> instances = new ConcurrentHashMap<String, StoreDatabase>();

	public static synchronized StoreDatabase getInstance(Context context,
			StoreConfig store) {
		String key = store.getStoreKey();
		// getInstance is synchronized, so two threads asking for one key cannot create two helpers
		// for the same file.
		if (!instances.containsKey(key)) {
			createInstance(context, key);
		}

		return instances.get(key);
	}

	private static synchronized void createInstance(Context context, String key) {
		String name = "store-" + key + ".db";
		StoreDatabase database = new StoreDatabase(
				context.getApplicationContext(), name);
		enableWal(database);
		instances.put(key, database);
	}

	private static void enableWal(StoreDatabase database) {
		Cursor c = null;
		try {
			c = database.getWritableDatabase().rawQuery(
					"PRAGMA journal_mode=WAL", null);
			c.moveToNext();
		} finally {
			SqlUtils.closeQuietly(c);
		}
	}

	private StoreDatabase(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists last (last text, url text primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
