/*
 * Keeps a single shared SQLite connection in static state, opened and closed through reference
 * counting with `acquire` and `release`. Initialization records the database file path. It then
 * either keeps an existing file whose Scheme table reports the expected version or replaces the
 * file with the bundled asset copy. It retries with growing delays while any reference is still
 * held, because replacing the file under an open connection is not allowed. The query, update,
 * insert, delete and transaction helpers all use `database` directly. They need a prior `acquire`
 * with no matching `release` yet.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.zalvinia.sarah.data.Entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 - Since returned data is asynchronous we need to introduce a reference counting,
 - This is needed to prevent the database to vanish while waiting for data to arrive
 */
public class Database {

    private static final String TAG = "Database";

    // ========================================================================
    // Interface
    // ========================================================================
    public interface MigrationHandler {
        /**
         * Receives the database and a scheme version. `databaseExists` passes the version found in
         * the file. `deleteDatabase` passes `SCHEME_VERSION`.
         */
        public void migrate(SQLiteDatabase db, int schemeVersion);
    }

    // ========================================================================
    // Constants
    // ========================================================================
    private static final int SCHEME_VERSION = 60;
    private static final String SOURCE_DATABASE_NAME = "sarah.sqlite";

    // ========================================================================
    // Members
    // ========================================================================
    private static String fileName_;
    private static int refCount = 0;
    private static boolean fresh;
    private static boolean initialized;

    private static SQLiteDatabase database;

    // ========================================================================
    // FEATURES
    // ========================================================================

    /**
     * Initialize the database from the assets directory
     * @throws IOException
     */
    public static void init(Context ctx, String dataBaseFileName, MigrationHandler handler) throws IOException {
        fresh = false;
        initialized = false;

        long delay = 1;

        // Each failed attempt doubles the wait: 1, 2, 4 and so on up to 16384 ms. After 15
        // failures the delay reaches 32768, which exceeds the limit, so the method gives up after
        // about 32.8 s of sleeping.
        while (!tryToInitialize(ctx, dataBaseFileName, handler)) {

            SarahLog.e(TAG, String.format("Database %s is open, cannot initialize, trying again in %d msec", dataBaseFileName, delay));

            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            delay = delay * 2;

            // 30 secs
            final long WAIT_MILLIS_MAX = 30 * 1000;

            if (delay > WAIT_MILLIS_MAX) {
                SarahLog.e(TAG, String.format("Database %s is open, cannot initialize, giving up", dataBaseFileName));
                // Giving up returns without setting `initialized`, so `isInitialized` stays false.
                return;
            }
        }

        initialized = true;
    }

    public static void initFromAssets(Context ctx, String dataBaseFileName) throws IOException {
        fresh = false;
        initialized = false;

        long delay = 1;

        // This uses the same backoff as `init`, but on success the asset copy always replaces the
        // file.
        while (!tryToInitializeFromAssets(ctx, dataBaseFileName)) {

            SarahLog.e(TAG, String.format("Database %s is open, cannot initialize, trying again in %d msec", dataBaseFileName, delay));

            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            delay = delay * 2;

            // 30 secs
            final long WAIT_MILLIS_MAX = 30 * 1000;

            if (delay > WAIT_MILLIS_MAX) {
                SarahLog.e(TAG, String.format("Database %s is open, cannot initialize, giving up", dataBaseFileName));
                return;
            }
        }

        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Check weather user needs to log in and db needs to be reinitialized from assets
     */
    public static boolean needsLogin() {
        // This stays true until one of the init methods has stored a file name, and nothing shown
        // resets it to null.
        return fileName_ == null;
    }

    private synchronized static String getDataBaseFileName() {
        return fileName_;
    }

    private static void setDatabaseFilename(String fileName) {
        fileName_ = fileName;
    }

    public synchronized static void acquire() {
        // Only the first holder opens the connection, and later callers share it.
        if (refCount == 0) {
            database = SQLiteDatabase.openDatabase(getDataBaseFileName(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        refCount++;
    }

    public synchronized static void release() {
        refCount--;
        // The connection closes only when the last holder releases it.
        if (refCount == 0) {
            database.close();
        }
    }

    public static synchronized void deleteDatabase(MigrationHandler handler) {

        // try to perform clean-up on the db
        if (handler != null) {
            // Cleanup runs on an acquired connection with the current scheme version before the
            // file is removed.
            acquire();
            handler.migrate(database, SCHEME_VERSION);
            release();
        }

        // The count is forced to zero, and the connection is closed regardless of outstanding
        // holders, so that the file can be deleted.
        refCount = 0;
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
        initialized = false;
        removeDatabase();
    }

    private static synchronized boolean tryToInitialize(Context ctx, String dataBaseFileName, MigrationHandler handler) throws IOException {
        // A nonzero count means a connection is in use, so returning false makes the caller wait
        // and retry.
        if (refCount == 0) {

            setDatabaseFilename(dataBaseFileName);

            // A missing file, a missing Scheme table or a version mismatch all count as not
            // existing. In each case the asset copy replaces the file and `fresh` is set.
            if (!databaseExists(handler)) {
                copyDatabaseFromAssets(ctx);
                fresh = true;
            }

            return true;
        }

        return false;
    }

    private static synchronized boolean tryToInitializeFromAssets(Context ctx, String dataBaseFileName) throws IOException {
        if (refCount == 0) {

            setDatabaseFilename(dataBaseFileName);

            copyDatabaseFromAssets(ctx);
            fresh = true;

            return true;
        }

        return false;
    }

    public static boolean isFresh() {
        return fresh;
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        database.endTransaction();
    }


    public static Cursor query(String table) {
        return query(table, null, null, null);
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null);
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // Grouping and having are always null here, so callers can only filter and sort.
        return database.query(table,
                columns,
                selection,
                selectionArgs,
                null, null,
                orderBy);

    }

    public static int update(Entity entity) {
        // The content values are built with `true`, and the row is chosen by the entity's own
        // where clause.
        return database.update(entity.getTableName(),
                entity.getContentValues(true),
                entity.getWhereClause(),
                entity.getWhereArgs());
    }

    public static long insert(Entity entity) {
        // The content values are built with `false` here. SQLite's `insert` returns the new row
        // id, or -1 on failure.
        return database.insert(entity.getTableName(),
                null,
                entity.getContentValues(false)
        );
    }

    public static int delete(Entity entity) {
        return database.delete(entity.getTableName(),
                entity.getWhereClause(),
                entity.getWhereArgs());
    }

    public static int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public static void execSQL(String command) {
        database.execSQL(command);
    }

    public static int getMaxId(String table) {
        // MAX(id) is NULL for an empty table, and getInt reads that as 0.
        Cursor cursor = database.rawQuery("SELECT MAX(id) FROM " + table, null);

        int maxId = 0;
        if (cursor.moveToFirst()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();

        return maxId;
    }

    public static SQLiteStatement compileStatement(String sql) {
        return database.compileStatement(sql);
    }

    private static boolean databaseExists(MigrationHandler handler) {

        boolean exists = false;

        try {
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(getDataBaseFileName(), null, SQLiteDatabase.OPEN_READONLY);

            // The schema version is read from the first row of the Scheme table.
            Cursor cur = checkDB.rawQuery("SELECT version FROM Scheme", null);
            if (cur.moveToFirst()) {
                int version = cur.getInt(0);
                if (version == SCHEME_VERSION) {
                    exists = true;
                } // try migration
                else if (handler!=null){
                    // After the handler runs, `exists` is still false, so the caller still
                    // replaces the file with the asset copy.
                    handler.migrate(checkDB, version);
                }

            }
            cur.close();
            checkDB.close();

        } catch (SQLiteException e) {
        }

        return exists;
    }

    public static boolean removeDatabase(String fileName) {
        SarahLog.d(TAG, "Removing database: " + fileName);

        File db = new File(fileName);
        boolean success = false;
        // A missing file gives false, the same result as a failed delete.
        if (db.exists()) {
            success = db.delete();
        }

        return success;
    }

    private static boolean removeDatabase() {
        return removeDatabase(getDataBaseFileName());
    }

    private static void copyDatabaseFromAssets(Context ctx) throws IOException {

        // The old file is deleted first, so the copy never writes over stale data.
        removeDatabase();
        File file = new File(getDataBaseFileName());
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        InputStream myInput = ctx.getAssets().open(SOURCE_DATABASE_NAME);
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(getDataBaseFileName());
            byte[] buffer = new byte[4096];
            int length;
            // The asset is streamed in 4096-byte chunks until `read` returns no more data.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            SarahLog.d(TAG, String.format("Database %s copied from assets dir ", file.getName()));
        } finally {
            // The nested finally closes the input even if flushing or closing the output throws.
            try {
                if (myOutput != null) {
                    myOutput.flush();
                    myOutput.close();
                }
            } finally {
                myInput.close();
            }
        }
    }

    /**
     * Checks if a column exists
     */
    private static boolean columnExists(SQLiteDatabase db, String table, String column) {

        boolean exists = false;

        Cursor cur = db.rawQuery("PRAGMA table_info(" + table + ")", null);

        if (cur.moveToFirst()) {
            do {
                String name = cur.getString(1);

                if (name.equals(column)) {
                    exists = true;
                }
            } while (cur.moveToNext());
        }

        cur.close();

        return exists;
    }
}
