package se.lanteno.dynapp.content.modifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Helper for the legacy content_modifications table. It is used only to find and read the old file
 * for migration.
 */
public class ModificationDatabaseHelper extends SQLiteOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase database) {
        String create = "create table content_modifications" +
                "(_id integer primary key autoincrement," +
                " content text," +
                " uid text," +
                " key text," +
                " value text);";

        database.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Get old modifications database if it exists.
     *
     * @param context The application context
     * @return The database, or null if no such database exists or it could not be opened.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        // Opened read-only. Any open failure is swallowed and reported as null, the same as when
        // the file is missing.
        SQLiteDatabase database = null;
        File dbFile = getDatabaseFile(context);
        // A missing file means there is nothing to migrate.
        if (dbFile.exists()) {
            try {
                database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
                // database could not be opened
            }
        }
        return database;
    }

    public static File getDatabaseFile(Context context) {
        return context.getDatabasePath("content_modifications.db");
    }

    /**
     * Protected. Its callers use only the static methods.
     */
    protected ModificationDatabaseHelper() {
        super((Context) null, null, 0, null);
    }
}
