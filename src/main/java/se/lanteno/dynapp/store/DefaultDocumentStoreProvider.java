/*
 * Serves documents from the store's SQLite database by URI path: an address with no segments lists
 * the tables, one segment lists that table's documents with optional filtering, sorting and
 * paging, and two segments fetch one document by identifier. Each read runs inside a transaction
 * that is ended in a finally block, and results are wrapped as JsonContent around an object
 * holding an "items" array. Before querying, readContent reports the address's group key to
 * GroupChangeRegistry under this instance's random id. setListener and close register and
 * unregister a listener under that same id.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class DefaultDocumentStoreProvider implements ContentSource {

    private static final String TAG = DefaultDocumentStoreProvider.class.getName();

    /**
     * Random id for each instance, used as the registration key in GroupChangeRegistry by
     * setListener, close and the group notifications sent from readContent.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final Context appContext;
    private final StoreConfig descriptor;

    public DefaultDocumentStoreProvider(Context context, StoreConfig descriptor) {
        this.appContext = context.getApplicationContext();
        this.descriptor = descriptor;
    }

    @Override
    public boolean hasItem(String itemAddress) {
        SQLiteDatabase database = StoreDatabase.getInstance(appContext, descriptor).getWritableDatabase();
        Uri uri = Uri.parse(itemAddress);
        try {
            database.beginTransaction();
            // An address with no path segments names the store root, which is reported as present.
            if (uri.getPathSegments().size() < 1) {
                return true;
            }
            String table = uri.getPathSegments().get(0);
            if (uri.getPathSegments().size() < 2) {
                // One segment is a table name, checked against sqlite_master; two or more segments
                // check a row, and segments after the second are ignored.
                return tableExists(database, table);
            } else {
                String identifier = uri.getPathSegments().get(1);
                return documentExists(database, table, identifier);
            }
        } catch (Exception e) {
            // Any failure, such as the SQLiteException raised when querying a table that does not
            // exist, is reported as false rather than thrown.
            return false;
        } finally {
            SqlUtils.endTransactionQuietly(database);
        }
    }

    @Override
    public Object load(String itemAddress) throws IOException {
        return readContent(itemAddress);
    }

    /**
     * Gets a content node.
     */
    public ContentNode readContent(String itemAddress) throws IOException {
        // A null or empty address returns null without registering a group or opening the
        // database.
        if (!TextUtils.isEmpty(itemAddress)) {
            Uri uri = Uri.parse(itemAddress);
            // The group is registered before the query runs, so it is reported even if the read
            // then fails.
            registerSyncUri(uri);
            SQLiteDatabase database = StoreDatabase.getInstance(appContext, descriptor).getWritableDatabase();
            try {
                database.beginTransaction();
                if (uri.getPathSegments().size() < 1) {
                    try {
                        return listTables(database);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not parse tables", e);
                        return null;
                    }
                } else if (uri.getPathSegments().size() < 2) {
                    return listDocuments(database, uri);
                } else {
                    String table = uri.getPathSegments().get(0);
                    String identifier = uri.getPathSegments().get(1);

                    return getDocument(database, table, identifier);
                }
            } catch (android.database.sqlite.SQLiteException e) {
                // SQLite failures are rethrown as IOException, keeping the original as the cause
                // so callers only handle one exception type.
                IOException exception = new IOException(e.getMessage());
                exception.initCause(e);
                throw exception;
            } finally {
                SqlUtils.endTransactionQuietly(database);
            }
        }
        return null;
    }

    private void registerSyncUri(Uri uri) {
        StringBuilder key = new StringBuilder();
        if (uri.getScheme() != null) {
            key.append(uri.getScheme());
            key.append("://");
        }
        if (uri.getAuthority() != null) {
            key.append(uri.getAuthority());
        }
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 0) {
            if (uri.getAuthority() != null) {
                key.append("/");
            }
            key.append(pathSegments.get(0));
        }
        GroupChangeRegistry.notifyGroupChanged(appContext, instanceId, key.toString());
    }

    /**
     * Wraps each table name as {"name": table} inside {"items": [...]}; a table whose entry cannot
     * be built is logged and left out.
     */
    private ContentNode listTables(SQLiteDatabase database) throws JSONException {
        List<String> tables = StoreJsonUtils.listTables(database);
        JSONArray array = new JSONArray();
        for (String table : tables) {
            JSONObject entry = new JSONObject();
            try {
                entry.put("name", table);
                array.put(entry);
            } catch (JSONException e) {
                Log.e(TAG, "Could not add table");
            }
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("items", array);
        return new JsonContent(wrapper);
    }

    private ContentNode getDocument(SQLiteDatabase database, String table, String identifier) throws IOException {
        String[] columns = { "document" };
        Cursor cursor = null;
        try {
            String filter = "identifier = ? ";
            String[] params = { identifier };
            // The table name is dynamic and comes from the uri, so it is escaped
            cursor = database.query("'" + table.replace("'", "''") + "'", columns, filter, params, null, null, null);
            // Only the first matching row is used if the identifier appears more than once.
            if (cursor.moveToFirst()) {
                try {
                    return new JsonContent(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Log.e(TAG, "Unparsable document", e);
                }
            }
            // Reached both when no row matches and when the stored text is not a JSON object, so
            // both cases surface as the same IOException.
            throw new IOException("No document for identifier " + identifier);
        } finally {
            SqlUtils.closeQuietly(cursor);
        }
    }

    private ContentNode listDocuments(SQLiteDatabase database, Uri uri) throws IOException {
        String table = uri.getPathSegments().get(0);
        String[] columns = { "identifier", "document" };
        Cursor cursor = null;
        try {
            // We need to escape the table name since it is dynamic and comes
            // from the uri
            cursor = database.query("'" + table.replace("'", "''") + "'", columns, null, null, null, null, "identifier");

            List<JSONObject> documents = new ArrayList<JSONObject>();

            String search = uri.getQueryParameter("search");
            // An invalid or absent pattern yields null, which turns filtering off instead of
            // excluding every document.
            Pattern pattern = compilePattern(uri.getQueryParameter("pattern"));

            Integer limit = getIntParameter(uri, "limit", null);
            // Offset defaults to 0 and a negative offset is clamped to 0; limit has no default, so
            // without it every document is returned.
            Integer offset = Math.max(getIntParameter(uri, "offset", 0), 0);

            while (cursor.moveToNext()) {
                try {
                    JSONObject document = new JSONObject(cursor.getString(1));
                    // The identifier column is copied into the document, replacing any
                    // "identifier" field the stored JSON already had.
                    document.put("identifier", cursor.getString(0));

                    // Filtering applies only when both "search" (the field to test) and a valid
                    // "pattern" are given.
                    if (!TextUtils.isEmpty(search) && pattern != null) {
                        if (!matchesPattern(document, search, pattern)) {
                            continue;
                        }
                    }

                    documents.add(document);

                } catch (Exception e) {
                    Log.e(TAG, "Unparsable document", e);
                }
            }

            sortDocuments(uri, documents);
            // each document must be a JSON object
            int total = documents.size();
            if (limit != null) {
                // Paging example: 10 documents, offset 8, limit 5 gives an end of 13, clamped to
                // 10, so items 8 and 9 are returned with count 2 and total 10. An offset equal to
                // the size falls to the else branch and gives an empty sublist.
                if (offset > documents.size()) {
                    documents = new ArrayList<JSONObject>();
                } else {
                    int endPosition = offset + limit;
                    if (endPosition > documents.size()) {
                        endPosition = documents.size();
                    } else if (endPosition < offset) {
                        endPosition = offset;
                    }
                    documents = documents.subList(offset, endPosition);
                }
            }
            JSONObject wrapper = new JSONObject();
            JSONArray jsonArray = StoreJsonUtils.toJsonArray(documents);
            wrapper.put("items", jsonArray);
            // Count is the size of the returned page; total and offset are added only when a limit
            // was given.
            wrapper.put("count", documents.size());
            if (limit != null) {
                wrapper.put("total", total);
                wrapper.put("offset", offset);
            }

            return new JsonContent(wrapper);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create wrapper", e);
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to read database", e);
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        } finally {
            SqlUtils.closeQuietly(cursor);
        }
    }

    /**
     * An unparsable value is logged and the default is returned, so a bad "limit" behaves as if it
     * were absent.
     */
    private Integer getIntParameter(Uri uri, String parameter, Integer defaultValue) {
        String string = uri.getQueryParameter(parameter);
        if (string != null) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                Log.e(TAG, "invalid integer:" + parameter, e);
            }
        }
        return defaultValue;
    }

    private void sortDocuments(Uri uri, List<JSONObject> documents) {
        final String orderBy = uri.getQueryParameter("orderby");
        if (!TextUtils.isEmpty(orderBy)) {
            // Any "order" value other than "desc", including none, sorts ascending.
            final boolean ascending = !"desc".equals(uri.getQueryParameter("order"));
            Collections.sort(documents, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    String leftString = StoreJsonUtils.getJsonString(lhs, orderBy);
                    String rightString = StoreJsonUtils.getJsonString(rhs, orderBy);

                    // A document missing the field compares as smaller than one that has it, so
                    // such documents come first.
                    if (leftString == null) {
                        return rightString == null ? 0 : Integer.MIN_VALUE;
                    } else if (rightString == null) {
                        return Integer.MAX_VALUE;
                    }

                    int compareResult = leftString.compareToIgnoreCase(rightString);
                    // The direction factor is applied only to string comparisons, so documents
                    // missing the field stay first even in descending order. Strings are compared
                    // case-insensitively.
                    return (ascending ? 1 : -1) * compareResult;
                }

            });
        }
    }

    /**
     * Compiles case-insensitively; an invalid expression is logged and null is returned.
     */
    private Pattern compilePattern(String pattern) {
        if (pattern != null) {
            try {
                return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                Log.e(TAG, "Could not create pattern: " + pattern);
            }
        }
        return null;
    }

    /**
     * Uses find(), so a match anywhere in the field's text is enough; a document without the field
     * is excluded.
     */
    private boolean matchesPattern(JSONObject jsonObject, String search, Pattern pattern) {
        String string = StoreJsonUtils.getJsonString(jsonObject, search);
        if (string == null) {
            return false;
        }
        return pattern.matcher(string).find();
    }

    @Override
    public void setListener(ThemeUpdateListener listener) {
        // Registers under the same instance id that readContent reports groups with; close removes
        // the registration.
        GroupChangeRegistry.register(appContext, listener, instanceId);
    }

    @Override
    public void close() {
        GroupChangeRegistry.unregister(appContext, instanceId);
    }

    /**
     * Looks up sqlite_master for an entry of type "table" whose name equals the argument exactly.
     */
    private boolean tableExists(SQLiteDatabase database, String table) {
        String[] params = { "table", table };
        String[] columns = { "name" };
        Cursor cursor = null;
        try {
            cursor = database.query("sqlite_master", columns, "type = ? AND name = ?", params, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            SqlUtils.closeQuietly(cursor);
        }
    }

    private boolean documentExists(SQLiteDatabase database, String table, String identifier) {
        String[] params = { identifier };
        String[] columns = { "identifier" };
        Cursor cursor = null;
        try {
            String filter = "identifier = ? ";
            // The table name is dynamic and comes from the uri, so it is escaped
            cursor = database.query("'" + table.replace("'", "''") + "'", columns, filter, params, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            SqlUtils.closeQuietly(cursor);
        }
    }

    @Override
    public Uri getUri2(String sourceAddress) throws IOException {
        throw new IOException("getUri not implemented for " + getClass().getName());
    }

}
