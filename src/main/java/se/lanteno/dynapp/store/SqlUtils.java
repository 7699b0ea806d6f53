/*
 * Small helpers that read nullable cursor columns and release cursors and transactions without
 * letting cleanup failures escape.
 */
package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SqlUtils {
	private final static String tag = SqlUtils.class.getSimpleName();

	protected static String getStringOrNull(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception ignored) {
			}
		}
	}

	protected static void endTransactionQuietly(SQLiteDatabase db) {
		// Checking inTransaction lets callers end unconditionally in finally, even when
		// beginTransaction was never reached or threw.
		if (db != null && db.inTransaction()) {
			try {
				db.endTransaction();
			} catch (IllegalStateException e) {
				Log.w(tag,
						"Ignoring benign failure while ending transaction.", e);
			}
		}
	}
}
