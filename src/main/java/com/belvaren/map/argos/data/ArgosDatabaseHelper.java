/*
 * Defines the SQLite schema for Argos accounts, transmitters, the links between them, sync logs
 * and received locations, and creates every table when the database file is first made.
 * SQLiteOpenHelper calls onCreate only for a new file and calls onOpen on every open. onOpen
 * switches on foreign-key enforcement, which the ON DELETE CASCADE clauses need in order to take
 * effect. Deleting an account or transmitter row therefore also removes the rows that reference
 * it.
 */
package com.belvaren.map.argos.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArgosDatabaseHelper extends SQLiteOpenHelper {

    /**
     * A second row with the same USERNAME is rejected by SQLite because of the UNIQUE constraint.
     */
    private final static String CREATE_ACCOUNT_TABLE = "CREATE TABLE ACCOUNT(" +
            "_id INTEGER PRIMARY KEY, " +
            "NAME TEXT NOT NULL," +
            "USERNAME TEXT NOT NULL UNIQUE, " +
            "PASSWORD TEXT NOT NULL)";

    /**
     * ARGOS_ID must be present and unique, while NAME and COLOR may be null.
     */
    private final static String CREATE_TRANSMITTER_TABLE = "CREATE TABLE TRANSMITTER(" +
            "_id INTEGER PRIMARY KEY, " +
            "ARGOS_ID TEXT NOT NULL UNIQUE, " +
            "NAME TEXT," +
            "COLOR INTEGER)";

    /**
     * Only START_SYNC_DATE and ACCOUNT_ID are required, so a row can be written with just its
     * start date and the other columns can be filled later.
     */
    private final static String CREATE_SYNC_ACCOUNT_TABLE = "CREATE TABLE SYNC_ACCOUNT(" +
            "_id INTEGER PRIMARY KEY, " +
            "ACCOUNT_ID TEXT NOT NULL, " +
            "START_SYNC_DATE INTEGER NOT NULL," +
            "END_SYNC_DATE INTEGER, " +
            "SYNC_STATUS INTEGER, " +
            "SYNC_MESSAGE TEXT, " +
            "REQUEST_SIZE INTEGER, " +
            "RESPONSE_SIZE INTEGER, " +
            "CHANNEL INTEGER, " +
            "FOREIGN KEY(ACCOUNT_ID) REFERENCES ACCOUNT(_id) ON DELETE CASCADE)";

    /**
     * Join table giving a many-to-many link between accounts and transmitters; deleting either
     * side cascades to its link rows.
     */
    private final static String CREATE_ACCOUNT_TRANSMITTER_TABLE = "CREATE TABLE ACCOUNT_TRANSMITTER(" +
            "_id INTEGER PRIMARY KEY, " +
            "ACCOUNT_ID INTEGER, " +
            "TRANSMITTER_ID INTEGER, " +
            "FOREIGN KEY(ACCOUNT_ID) REFERENCES ACCOUNT(_id) ON DELETE CASCADE, " +
            "FOREIGN KEY(TRANSMITTER_ID) REFERENCES TRANSMITTER(_id) ON DELETE CASCADE)";

    /**
     * Unlike SYNC_ACCOUNT, these sync rows have no foreign key, so they are not removed when
     * accounts or transmitters are deleted.
     */
    private final static String CREATE_SYNC_TRANSMITTERS_TABLE = "CREATE TABLE SYNC_TRANSMITTERS(" +
            "_id INTEGER PRIMARY KEY, " +
            "START_SYNC_DATE INTEGER NOT NULL," +
            "END_SYNC_DATE INTEGER, " +
            "SYNC_STATUS INTEGER, " +
            "SYNC_MESSAGE TEXT, " +
            "REQUEST_SIZE_STRING TEXT NOT NULL, " +
            "REQUEST_SIZE INTEGER, " +
            "RESPONSE_SIZE INTEGER, " +
            "RESPONSE_DETAILS TEXT, " +
            "CHANNEL);";

    /**
     * Location rows are removed together with the transmitter they reference.
     */
    private final static String CREATE_LOCATION_TABLE = "CREATE TABLE LOCATION(" +
            "_id INTEGER PRIMARY KEY, " +
            "TRANSMITTER_ID TEXT NOT NULL," +
            "LOCATION_DATE INTEGER NOT NULL, " +
            "LAT REAL NOT NULL, " +
            "LONG REAL NOT NULL, " +
            "LOCATION_CLASS TEXT NOT NULL, " +
            "INSERTING_DATE INTEGER, " +
            "FOREIGN KEY(TRANSMITTER_ID) REFERENCES TRANSMITTER(_id) ON DELETE CASCADE);";

    /**
     * Links transmitter sync rows to the locations they brought in; deleting either side removes
     * the link row.
     */
    public final static String CREATE_SYNC_TRANSMITTERS_LOCATION_TABLE = "CREATE TABLE SYNC_TRANSMITTERS_LOCATION(" +
            "_id INTEGER PRIMARY KEY, " +
            "SYNC_TRANSMITTER_ID INTEGER, " +
            "LOCATION_ID INTEGER, " +
            "FOREIGN KEY(SYNC_TRANSMITTER_ID) REFERENCES SYNC_TRANSMITTERS(_id) ON DELETE CASCADE, " +
            "FOREIGN KEY(LOCATION_ID) REFERENCES LOCATION(_id) ON DELETE CASCADE)";

    public ArgosDatabaseHelper(final Context context) {
        // The database name and schema version 1 are fixed here; a null CursorFactory means the
        // default cursors are used.
        super(context, "ARGOS_DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ACCOUNT_TABLE);
        db.execSQL(CREATE_TRANSMITTER_TABLE);
        db.execSQL(CREATE_SYNC_ACCOUNT_TABLE);
        db.execSQL(CREATE_ACCOUNT_TRANSMITTER_TABLE);
        db.execSQL(CREATE_SYNC_TRANSMITTERS_TABLE);
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_SYNC_TRANSMITTERS_LOCATION_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign keys off for each new connection, so this runs on every open;
        // without it none of the cascades above would fire.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * SQLiteOpenHelper calls this only when the version passed to the constructor, here 1, is
     * higher than the version stored in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Callback to support "normal" database upgrades
    }

}
