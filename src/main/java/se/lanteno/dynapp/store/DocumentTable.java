package se.lanteno.dynapp.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class DocumentTable {

	private final static String tag = DocumentTable.class.getName();
	private final StoreDatabase database;
	private final StoreConfig storeConfig;
	/**
	 * A set, so repeated writes to one table yield a single URI per sync.
	 */
	private Set<String> pendingUris = new HashSet<String>();

	private List<String> tableNames;

	public DocumentTable(Context context, StoreConfig config) {
		storeConfig = config;
		database = StoreDatabase.getInstance(context, config);
		SQLiteDatabase helper = database.getWritableDatabase();
		tableNames = StoreJsonUtils.listTables(helper);
	}

	public String getLast() {
		String last = null;
		SQLiteDatabase db = database.getWritableDatabase();
		db.beginTransaction();

		try {
			String sql = "select last from last";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				last = SqlUtils.getStringOrNull(c, 0);
			}

			db.setTransactionSuccessful();
			SqlUtils.closeQuietly(c);
		} catch (SQLException ex) {
			Log.e(tag, "Query failed: " + "select last from last", ex);
		} finally {
			SqlUtils.endTransactionQuietly(db);
		}

		return last;
	}

	public void deleteByIdentifier(String identity) {
		String[] tables = tableNames.toArray(new String[tableNames.size()]);
		SQLiteDatabase db = database.getWritableDatabase();
		db.beginTransaction();

		try {
			String[] where = new String[] { identity };
			for (String tableName : tables) {
				// Table names come from document data, so each is quoted as an SQL identifier with
				// embedded single quotes doubled. A URI is tracked only when at least one row was
				// removed, so deleting an unknown identifier adds nothing to broadcast.
				if (db.delete("'" + tableName.replace("'", "''") + "'", "identifier = ?", where) > 0) {
					trackUri(tableName);
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Log.e(tag, "Failed to delete item " + identity, ex);
		} finally {
			SqlUtils.endTransactionQuietly(db);
		}
	}

	public void setLast(String id) {
		ContentValues values = new ContentValues();
		values.put("last", id);
		SQLiteDatabase db = database.getWritableDatabase();
		try {
			db.beginTransaction();
			// Deleting first keeps at most one row, because the insert leaves the url key column
			// null and so never replaces an earlier row.
			db.delete("last", null, null);
			db.insertWithOnConflict("last", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			SqlUtils.endTransactionQuietly(db);
		}
	}

	private void upsert(String tableName, ContentValues values) {
		// The URI is tracked before the insert, so it stays recorded even if the insert fails and
		// is rolled back.
		trackUri(tableName);

		SQLiteDatabase db = database.getWritableDatabase();
		try {
			db.beginTransaction();
			// Runs inside the transaction and checks the cache with the unquoted name, before the
			// name is rewritten as a quoted identifier.
			ensureTable(db, tableName);
			tableName = "'" + tableName.replace("'", "''") + "'";
			db.insertWithOnConflict(tableName, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);

			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Log.e(tag,
					"Insert into " + tableName + " failed for "
							+ values.get("identifier"), ex);
		} finally {
			SqlUtils.endTransactionQuietly(db);
		}
	}

	private void ensureTable(SQLiteDatabase db, String tableName) {
		// A name enters the cache only after the create statement succeeds, and create if not
		// exists makes a cache miss on an existing table harmless.
		if (!tableNames.contains(tableName)) {
			String createTable = "create table if not exists '" + tableName.replace("'", "''")
					+ "'(" + "identifier text primary key, "
					+ "lastmodified text, " + "document text" + ")";
			db.execSQL(createTable);
			tableNames.add(tableName);
		}
	}

	public void putDocument(String id, JSONObject document)
			throws JSONException {
		ContentValues values = new ContentValues();
		// getString throws JSONException when doc_type or doc_lastmodified is missing, so such
		// documents are never stored.
		String doct = document.getString("doc_type");
		values.put("identifier", id);
		values.put("lastmodified", document.getString("doc_lastmodified"));
		values.put("document", document.toString());
		upsert(doct, values);
	}

	private void trackUri(String tableName) {
		String uri = "store://" + storeConfig.getName() + "/" + tableName;
		pendingUris.add(uri);
	}

	public void syncPendingUris(Context context) {
		// Broadcasts even when nothing is pending, passing an empty array in that case.
		GroupChangeRegistry.broadcastChanges(context,
				pendingUris.toArray(new String[pendingUris.size()]),
				new String[0]);
		pendingUris.clear();
	}
}
