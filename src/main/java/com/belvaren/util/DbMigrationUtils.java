package com.belvaren.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

public class DbMigrationUtils {

    private DbMigrationUtils() {
        //no constructor
    }

    /**
     * Add column to the table if it doesn't exist
     */
    public static void addColumnIfMissing(@NonNull SQLiteDatabase database,
                                          @NonNull String tableName,
                                          @NonNull String columnName,
                                          @NonNull String columnType) {
        if(!hasColumn(database, tableName, columnName)) {
            addColumn(database, tableName, columnName, columnType);
        }
    }

    private static boolean hasColumn(@NonNull SQLiteDatabase database,
                              @NonNull String tableName,
                              @NonNull String columnName) {

        Cursor dbCursor = null;
        try {
            // Only the cursor's column names are read; its rows are not used.
            dbCursor = database.query(tableName, null, null, null, null, null, null);
            if (dbCursor != null && dbCursor.getColumnIndex(columnName) != -1) {
                return true;
            }
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
        return false;
    }

    private static void addColumn(@NonNull SQLiteDatabase database,
                               @NonNull String tableName,
                               @NonNull String columnName,
                               @NonNull String columnType) {
        // The names and type go into the SQL text as given, so they must be a valid table name,
        // column name and column type.
        database.execSQL(String.format("ALTER TABLE %1$s ADD COLUMN %2$s %3$s;", tableName, columnName, columnType));
    }

    /**
     * Removes the old table and replace with a new one with the same name, copying all
     * columns of the old table into the new one.
     * @param db database
     * @param oldTableName name of table to be re-created
     * @param createTableString sql statement to create the table
     **/
    public static void recreateTable(@NonNull SQLiteDatabase db,
                                   @NonNull String oldTableName,
                                   @NonNull String createTableString) {
        // "*" copies every column by position, so the new table needs the same number of columns
        // in the same order.
        recreateTableWithColumns(db, oldTableName, createTableString, "*");
    }

    /**
     * Removes the old table and replace with a new one with the same name. This will loose all the
     * old values in the database except ones specified.
     * @param db database
     * @param oldTableName name of table to be re-created
     * @param createTableString sql statement to create the table
     * @param columnListString comma separated list of column names
                               to copy, can be "*" for all columns
     **/
    public static void recreateTableWithColumns(@NonNull SQLiteDatabase db,
                                   @NonNull String oldTableName,
                                   @NonNull String createTableString,
                                   @NonNull String columnListString) {
        // If a table with this _temp name already exists, the rename fails and the transaction
        // rolls back.
        String tempTable = oldTableName + "_temp";
        // All four steps run in one transaction. Any exception skips setTransactionSuccessful, and
        // endTransaction rolls back, leaving the old table under its original name.
        db.beginTransaction();
        try {
            //rename the table
            db.execSQL("ALTER TABLE " + oldTableName + " RENAME TO " + tempTable);
            //make new table
            db.execSQL(createTableString);
            //copy values
            db.execSQL("INSERT INTO " + oldTableName
                    + " SELECT " + columnListString + " FROM " + tempTable);
            //remove old table
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
            // createTableString must create a table named oldTableName. The selected columns must
            // match its columns in count and order, since the INSERT has no column list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
