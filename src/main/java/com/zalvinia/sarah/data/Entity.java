package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvinia.sarah.utils.Database;
import com.google.gson.annotations.SerializedName;

/**
 * Base entity DTO object for items stored in the database.
 */
public class Entity extends AbstractEntity {
    // region LOCAL VARIABLES

    @SerializedName("id")
    protected Integer id;

    // endregion LOCAL VARIABLES

    /**
     * Gets ID of an object.
     * @return The id.
     */
    public int getId() {
        // A null id reads as 0, and getContentValues stores that 0 in the "id" column.
        return id != null ? id : 0;
    }

    /**
     * Sets ID of an object.
     * @param id ID.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets database table name for implementations.
     * @return Table name.
     */
    public String getTableName() {
        // The table name is the class's simple name, so renaming a subclass changes the table it
        // uses.
        return getClass().getSimpleName();
    }

    /**
     * Gets ContentValues object for database operation.
     * @param forUpdate If the values are meant for an update.
     * @return ContentValues object.
     */
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("id", getId());

        return cv;
    }

    /**
     * Gets the where statement for database operations.
     * @return The where clause string. (e.g. "id = ?").
     */
    public String getWhereClause() {
        return "id = ?";
    }

    /**
     * Gets the where argument list for database operation.
     * @return Array of string, each corresponding with "?" on where statement.
     */
    public String[] getWhereArgs() {
        // This reads the raw field, so a null id gives the text "null" rather than 0.
        return new String[] { String.valueOf(id) };
    }

    /**
     * Gets database sort by value for table.
     * @return Sort by column name.
     */
    public String getSortBy() {
        return null;
    }

    /**
     * Loads all table items for this object into a Cursor.
     * @return The resulting Cursor for all items in the table.
     */
    public Cursor loadAll() {
        // Passes no selection, so every row comes back, sorted by getSortBy().
        return Database.query(getTableName(), null, null, null, getSortBy());
    }

    /**
     * Loads all table items for this object into a Cursor.
     * @param database An SQLite database object for querying.
     * @return The resulting Cursor for all items in the table.
     */
    public Cursor loadAll(SQLiteDatabase database) {
        return database.query(getTableName(), null, null, null, null, null, getSortBy());
    }

    /**
     * Loads an object from the database.
     * @return True if loading was successful.
     */
    @Override
    public boolean load() {
        // Only the first matching row is loaded; any other rows are ignored.
        Cursor cursor = Database.query(getTableName(), null, getWhereClause(), getWhereArgs(), getSortBy());

        try {
            if (cursor.moveToFirst()) {
                return load(cursor);
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    /**
     * Loads an object from the current position in an cursor.
     * @param cursor The cursor to load an object.
     * @return True if loading was successful.
     */
    public boolean load(Cursor cursor) {
        try {
            // Throws and returns false when the cursor has no "id" column.
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves an item to the database, updating it or inserting it if no row was updated.
     * @return True if saving was successful.
     */
    @Override
    public boolean save() {
        int count = Database.update(this);

        // The insert call is skipped whenever the update changed at least one row.
        if (count != 0 || Database.insert(this) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Deletes an item from the database.
     * @return True if delete was successful.
     */
    @Override
    public boolean delete() {
        // Success means only that the result is not -1; deleting zero rows still returns true.
        return Database.delete(this) != -1;
    }
}
