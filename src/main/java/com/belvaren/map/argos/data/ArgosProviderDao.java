/*
 * Reads and writes accounts, transmitters, account-transmitter links, sync records, sync logs,
 * locations and sync-location rows through the app's ContentResolver, using the URIs in
 * ArgosContract. Each public lookup runs one query and passes the cursor to a private read helper,
 * which maps one row per moveToNext call; the list readers call that helper until the cursor
 * reaches its last row. Every query closes its cursor in a finally block. The save methods try an
 * update on a natural key or _id first, insert only when no row changed, and parse the new id from
 * the returned URI. Composite lookups such as getAccountListItems and getTransmitterListItems
 * chain these calls and issue one extra query per account or link.
 */
package com.belvaren.map.argos.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.argos.model.ArgosLocation;
import com.belvaren.argos.model.ArgosRecordBase;
import com.belvaren.argos.model.ArgosSyncAccount;
import com.belvaren.argos.model.ArgosSyncRecord;
import com.belvaren.argos.model.ArgosTransmitter;
import com.belvaren.argos.model.TimeRange;
import com.belvaren.argos.model.TimeSpan;
import com.belvaren.argos.model.TransmitterRef;
import com.belvaren.map.argos.settings.accounts.list.ArgosAccountItem;
import com.belvaren.map.argos.settings.transmitters.TransmitterItem;

import app.iridium.model.NetworkType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ArgosProviderDao {

  /**
   * The class holds only static methods, so the private constructor keeps it from being
   * instantiated.
   */
  private ArgosProviderDao() {
  }

  /**
   * Returns the first account whose USERNAME equals the argument, or null when nothing matches.
   * readAccount consumes a single row, so if several rows shared a username only the first in
   * provider order would come back.
   */
  @Nullable
  public static TransmitterRef getAccountByUsername(Context context, String username) {

    Cursor cursor = null;
    try {

      cursor = context.getContentResolver().query(
          ArgosContract.AccountColumns.CONTENT_URI,
          null,
          "USERNAME = ?",
          new String[]{username},
          null);

      return readAccount(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Lists the account rows in provider order through readAccounts; an empty table gives an empty
   * list.
   */
  @NonNull
  public static ArrayList<TransmitterRef> getAccounts(Context context) {

    ArrayList<TransmitterRef> accounts = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.AccountColumns.CONTENT_URI,
          null,
          null,
          null,
          null);

      return readAccounts(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Builds one list item per account and pairs it with that account's newest sync record by
   * START_SYNC_DATE, which is null for an account that has never synced. Each account costs one
   * extra query, so three accounts mean four queries in total.
   */
  @NonNull
  public static ArrayList<ArgosAccountItem> getAccountListItems(Context context) {

    ArrayList<ArgosAccountItem> listItems = new ArrayList<>();

    ArrayList<TransmitterRef> accounts = getAccounts(context);

    for (TransmitterRef account : accounts) {

      ArgosSyncAccount syncAccount = getLatestSyncRecordByAccount(context, account.getId());

      ArgosAccountItem listItem = new ArgosAccountItem(account, syncAccount);
      listItems.add(listItem);
    }

    return listItems;
  }

  /**
   * Looks up by primary key, with the id bound as a string argument; readAccount returns null when
   * no row has that id.
   */
  @Nullable
  public static TransmitterRef getAccountById(Context context, long accountId) {

    Cursor cursor = null;

    try {

      cursor = context.getContentResolver().query(
          ArgosContract.AccountColumns.CONTENT_URI,
          null,
          "_id = ?",
          new String[]{ String.valueOf(accountId) },
          null);

      return readAccount(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * The account id is getAccountId of each link. Duplicates are skipped according to TransmitterRef
   * equality, and ids with no account row are dropped.
   */
  @NonNull
  public static List<TransmitterRef> getAccountsByTransmitter(Context context,
                                                                    long transmitterId) {

    List<TransmitterRef> accounts = new ArrayList<>();

    //get entry ids from mapping table
    ArrayList<TimeRange> accountIds = getLinksByTransmitter(context, transmitterId);

    // The result follows link order from the mapping table, so the first link to an account
    // decides where that account appears.
    for (TimeRange accountId : accountIds) {

      TransmitterRef account = getAccountById(context, accountId.getAccountId());

      if (account != null && !accounts.contains(account)) {
        accounts.add(account);
      }
    }

    return accounts;
  }

  /**
   * Returns the transmitter rows in provider order; an empty table yields an empty list, not null.
   */
  public static List<ArgosTransmitter> getTransmitters(@NonNull Context context) {

    Cursor cursor = null;

    try {

      cursor = context.getContentResolver().query(
          ArgosContract.TransmitterColumns.CONTENT_URI,
          null,
          null,
          null,
          null);

      return readTransmitters(cursor);

    } finally {

      if (cursor != null) cursor.close();
    }
  }

  /**
   * Reads one record from the sync-account table by _id, or null when absent.
   */
  @Nullable
  public static ArgosSyncAccount getSyncRecordById(Context context, long syncId) {

    Cursor cursor = null;
    try {

      cursor = context.getContentResolver().query(
          ArgosContract.SyncAccountColumns.CONTENT_URI,
          null,
          "_id = ?",
          new String[]{String.valueOf(syncId)},
          null
      );

      return readSyncRecord(cursor);

    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * The descending sort on START_SYNC_DATE plus reading only the first row yields the newest sync
   * for the account. For example, of rows started at 100 and 250, the one at 250 is returned.
   */
  @Nullable
  public static ArgosSyncAccount getLatestSyncRecordByAccount(Context context,
                                                                    long accountId) {

    String selection = "ACCOUNT_ID = ?";
    String[] selectionArgs = new String[]{ String.valueOf(accountId) };
    String sortOrder = "START_SYNC_DATE DESC";

    Cursor cursor = null;

    try {

      cursor = context.getContentResolver().query(
          ArgosContract.SyncAccountColumns.CONTENT_URI,
          null,
          selection,
          selectionArgs,
          sortOrder);

      return readSyncRecord(cursor);

    } finally {
      if (cursor != null) cursor.close();
    }
  }

  @Nullable
  public static ArgosSyncAccount getPendingSyncRecordByAccount(Context context,
                                                               long accountId) {

    // A pending record has status 0 or 3, the same pair that finishPendingSyncsForAccount closes;
    // among those, the newest by start date is returned.
    String selection = "( SYNC_STATUS = ? OR SYNC_STATUS = ? ) AND ACCOUNT_ID = ?";

    // The arguments fill the placeholders in order: the two statuses first, then the account id.
    String[] selectionArgs = new String[]{
        String.valueOf(0),
        String.valueOf(3),
        String.valueOf(accountId) };

    String sortOrder = "START_SYNC_DATE DESC";

    Cursor cursor = null;

    try {

      cursor = context.getContentResolver().query(
          ArgosContract.SyncAccountColumns.CONTENT_URI,
          null,
          selection,
          selectionArgs,
          sortOrder);

      return readSyncRecord(cursor);

    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Shared by getTransmitters; the cursor is consumed row by row and left for the caller to close.
   */
  private static ArrayList<ArgosTransmitter> readTransmitters(Cursor cursor) {

    ArrayList<ArgosTransmitter> result = new ArrayList<>();

    // This empty check is needed because the do-while below always runs at least once and would
    // otherwise add a null entry.
    if (cursor.getCount() == 0) {
      return result;
    }

    // The cursor starts before the first row and readTransmitter advances it with moveToNext, so
    // each pass reads one row and the loop stops once isLast holds. With three rows the passes
    // land on rows 0, 1 and 2.
    do {
      ArgosTransmitter transmitter = readTransmitter(cursor);
      result.add(transmitter);
    } while (!cursor.isLast() && !cursor.isAfterLast());

    return result;
  }

  /**
   * Returns the channel stored on the sync-account record. It falls back to NetworkType.INTERNET
   * when the record is missing or its channel is null, so callers always receive a value.
   */
  @NonNull
  public static NetworkType getSyncChannel(Context context, long syncId) {

    ArgosRecordBase syncRecord = getSyncRecordById(context, syncId);

    if (syncRecord != null && syncRecord.getSyncState() != null) {

      //noinspection ConstantConditions
      return syncRecord.getSyncState();

    } else {

      // default
      return NetworkType.INTERNET;
    }
  }

  /**
   * Applies the same fallback as getSyncChannel, but takes the record from the sync-log table
   * through getSyncLogById.
   */
  @NonNull
  public static NetworkType getLatestSyncLogChannel(Context context, long syncLogId) {

    ArgosRecordBase syncRecord = getSyncLogById(context, syncLogId);

    if (syncRecord != null && syncRecord.getSyncState() != null) {

      //noinspection ConstantConditions
      return syncRecord.getSyncState();

    } else {

      // default
      return NetworkType.INTERNET;
    }
  }

  /**
   * Looks up a transmitter by its _id and returns null when no row matches.
   */
  public static ArgosTransmitter getTransmitterById(@NonNull Context context, long transmitterId) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.TransmitterColumns.CONTENT_URI,
          null,
          "_id = ? ",
          new String[]{String.valueOf(transmitterId)},
          null
      );

      return readTransmitter(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * The transmitter id is getTransmitterId of each link. Links whose transmitter row no longer exists are
   * skipped.
   */
  @NonNull
  public static ArrayList<ArgosTransmitter> getTransmittersByAccount(@NonNull Context context,
                                                                           long accountId) {

    ArrayList<ArgosTransmitter> transmitters = new ArrayList<>();

    //get entry ids from mapping table
    ArrayList<TimeRange> transmitterIds = queryLinksByAccount(context, accountId);

    // Unlike getAccountsByTransmitter, this makes no duplicate check, so two links to one
    // transmitter list it twice. Each link costs one transmitter query.
    for (TimeRange transmitterId : transmitterIds) {

      ArgosTransmitter transmitter = getTransmitterById(context, transmitterId.getTransmitterId());

      if (transmitter != null) {

        transmitters.add(transmitter);
      }
    }

    return transmitters;
  }

  /**
   * Returns every link row for the account; TimeRange objects here stand for link rows, read by
   * readAccountTransmitters.
   */
  private static ArrayList<TimeRange> queryLinksByAccount(Context context, long accountId) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.AccountTransmitterColumns.CONTENT_URI,
          null,
          "ACCOUNT_ID = ?",
          new String[]{String.valueOf(accountId)},
          null);

      return readAccountTransmitters(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Moves the cursor forward one row and maps it. Single lookups therefore read the first match,
   * while readAccounts calls it repeatedly. It returns null for a null cursor or once no row is
   * left. Columns are located by name, so their order in the provider does not matter.
   */
  private static TransmitterRef readAccount(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new TransmitterRef(
          cursor.getLong(cursor.getColumnIndex("_id")),
          cursor.getString(cursor.getColumnIndex("NAME")),
          cursor.getString(cursor.getColumnIndex("USERNAME")),
          cursor.getString(cursor.getColumnIndex("PASSWORD"))
      );
    }

    return null;
  }

  /**
   * Counterpart of queryLinksByAccount keyed on TRANSMITTER_ID; getAccountsByTransmitter and
   * getTransmitterListItems build on it.
   */
  @NonNull
  public static ArrayList<TimeRange> getLinksByTransmitter(Context context,
                                                                     long transmitterId) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.AccountTransmitterColumns.CONTENT_URI,
          null,
          "TRANSMITTER_ID = ?",
          new String[]{String.valueOf(transmitterId)},
          null);

      return readAccountTransmitters(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Upserts keyed on USERNAME. The update rewrites NAME, USERNAME and PASSWORD of the matching
   * row, and a new row is inserted only when no row matched.
   */
  @Nullable
  public static TransmitterRef saveAccount(Context context, @NonNull TransmitterRef account) {

    int rows = context.getContentResolver().update(
        ArgosContract.AccountColumns.CONTENT_URI,
        accountToValues(account),
        "USERNAME = ?",
        new String[]{String.valueOf(account.getUsername())});

    if (rows == 0) {

      Uri uri = context.getContentResolver().insert(
          ArgosContract.AccountColumns.CONTENT_URI,
          accountToValues(account));

      if (uri == null) {

        // A null insert URI means no row was created, which the caller sees as a null result.
        return null;

      } else {

        // The id is parsed from the last path segment of the insert URI and stored on the account.
        // When the update path ran instead, the account's id is left as the caller passed it.
        long id = ContentUris.parseId(uri);
        account.setId(id);
      }
    }

    return account;
  }

  /**
   * Maps one sync-log row. START_SYNC_DATE and END_SYNC_DATE are epoch milliseconds wrapped in
   * Date objects, and CHANNEL is an int converted with NetworkType.fromId.
   */
  private static ArgosSyncRecord readSyncLog(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new ArgosSyncRecord(
          cursor.getLong(cursor.getColumnIndex("_id")),
          cursor.getString(cursor.getColumnIndex("REQUEST_SIZE_STRING")),
          new Date(cursor.getLong(cursor.getColumnIndex("START_SYNC_DATE"))),
          new Date(cursor.getLong(cursor.getColumnIndex("END_SYNC_DATE"))),
          cursor.getInt(cursor.getColumnIndex("SYNC_STATUS")),
          cursor.getString(cursor.getColumnIndex("SYNC_MESSAGE")),
          cursor.getLong(cursor.getColumnIndex("REQUEST_SIZE")),
          cursor.getLong(cursor.getColumnIndex("RESPONSE_SIZE")),
          cursor.getString(cursor.getColumnIndex("RESPONSE_DETAILS")),
          NetworkType.fromId(cursor.getInt(cursor.getColumnIndex("CHANNEL")))
      );
    }

    return null;
  }

  /**
   * Reads from the sync-transmitters table, where saveSyncLog writes sync logs; returns null when
   * the id is absent.
   */
  @Nullable
  public static ArgosSyncRecord getSyncLogById(Context context, long syncLogId) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.SyncTransmittersColumns.CONTENT_URI,
          null,
          "_id = ?",
          new String[]{String.valueOf(syncLogId)},
          null);

      return readSyncLog(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Uses the same row-by-row do-while as readTransmitters, with one readAccount call per row until
   * the last row.
   */
  private static ArrayList<TransmitterRef> readAccounts(Cursor cursor) {

    ArrayList<TransmitterRef> result = new ArrayList<>();

    if (cursor.getCount() == 0) {
      return result;
    }

    do {
      TransmitterRef account = readAccount(cursor);
      result.add(account);
    } while (!cursor.isLast() && !cursor.isAfterLast());

    return result;
  }

  /**
   * Maps one sync-account row. Compared with readSyncLog, it carries ACCOUNT_ID and lacks the
   * REQUEST_SIZE_STRING and RESPONSE_DETAILS columns.
   */
  private static ArgosSyncAccount readSyncRecord(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new ArgosSyncAccount(
          cursor.getLong(cursor.getColumnIndex("_id")),
          cursor.getLong(cursor.getColumnIndex("ACCOUNT_ID")),
          new Date(cursor.getLong(cursor.getColumnIndex("START_SYNC_DATE"))),
          new Date(cursor.getLong(cursor.getColumnIndex("END_SYNC_DATE"))),
          cursor.getInt(cursor.getColumnIndex("SYNC_STATUS")),
          cursor.getString(cursor.getColumnIndex("SYNC_MESSAGE")),
          cursor.getLong(cursor.getColumnIndex("REQUEST_SIZE")),
          cursor.getLong(cursor.getColumnIndex("RESPONSE_SIZE")),
          NetworkType.fromId(cursor.getInt(cursor.getColumnIndex("CHANNEL")))
      );
    }

    return null;
  }

  /**
   * Returns the newest sync log across all accounts by START_SYNC_DATE; the null selection matches
   * every row.
   */
  @Nullable
  public static ArgosSyncRecord getLatestSyncLog(Context context) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.SyncTransmittersColumns.CONTENT_URI,
          null,
          null,
          null,
          "START_SYNC_DATE DESC");

      return readSyncLog(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * ARGOS_ID is read as a string and COLOR as an int, matching what transmitterToValues writes.
   */
  private static ArgosTransmitter readTransmitter(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new ArgosTransmitter(
          cursor.getLong(cursor.getColumnIndex("_id")),
          cursor.getString(cursor.getColumnIndex("ARGOS_ID")),
          cursor.getString(cursor.getColumnIndex("NAME")),
          cursor.getInt(cursor.getColumnIndex("COLOR"))
      );
    }

    return null;
  }

  /**
   * Finds a transmitter by its ARGOS_ID string rather than by its row id.
   */
  @Nullable
  public static ArgosTransmitter getTransmitterByTransmitterId(@NonNull Context context,
                                                         String argosId) {
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.TransmitterColumns.CONTENT_URI,
          null,
          "ARGOS_ID = ? ",
          new String[]{argosId},
          null
      );

      return readTransmitter(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * A username counts as available unless the query returns at least one row with an equal
   * USERNAME; a null cursor also leaves it available.
   */
  public static boolean isUsernameAvailable(Context context, @NonNull String username) {

    boolean availability = true;

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.AccountColumns.CONTENT_URI,
          null,
          "USERNAME = ?",
          new String[]{username},
          null);

      if (cursor != null && cursor.getCount() != 0) {

        availability = false;
      }

    } finally {

      if (cursor != null) cursor.close();
    }

    return availability;
  }

  /**
   * Touches only the transmitter URI and returns the number of rows deleted;
   * deleteLinksByTransmitter is the matching call for that transmitter's link rows.
   */
  public static int deleteTransmitter(Context context, long transmitterId) {

    return context.getContentResolver().delete(
        ArgosContract.TransmitterColumns.CONTENT_URI,
        "_id = ?",
        new String[]{ String.valueOf(transmitterId) });
  }

  /**
   * Reads the location rows that the range and latest queries return, using the same loop as
   * readTransmitters.
   */
  private static ArrayList<ArgosLocation> readLocations(Cursor cursor) {

    ArrayList<ArgosLocation> result = new ArrayList<>();

    if (cursor.getCount() == 0) {
      return result;
    }

    do {

      ArgosLocation location = readLocation(cursor);
      result.add(location);

    } while (!cursor.isLast() && !cursor.isAfterLast());

    return result;
  }

  /**
   * Deletes by _id and returns the account only when exactly one row was removed; zero removed
   * rows gives null.
   */
  @Nullable
  public static TransmitterRef deleteAccount(Context context,
                                             @NonNull TransmitterRef account) {

    int rows = context.getContentResolver().delete(
        ArgosContract.AccountColumns.CONTENT_URI,
        "_id = ?",
        new String[]{String.valueOf(account.getId())});

    return rows == 1 ? account : null;
  }

  /**
   * Produces one item per link, not per transmitter: a transmitter linked to two accounts appears
   * twice, and one with no links does not appear. If a link's account row is gone, getAccountById
   * returns null and that null is passed into the item.
   */
  @NonNull
  public static ArrayList<TransmitterItem> getTransmitterListItems(Context context) {

    ArrayList<TransmitterItem> transmitters = new ArrayList<>();

    for (ArgosTransmitter transmitter : getTransmitters(context)) {

      ArrayList<TimeRange> links = getLinksByTransmitter(context, transmitter.getId());

      for (TimeRange link : links) {

        TransmitterRef account = getAccountById(context, link.getAccountId());

        TransmitterItem item = new TransmitterItem(account, transmitter);
        transmitters.add(item);
      }
    }

    return transmitters;
  }

  /**
   * LAT and LONG are read as doubles, and LOCATION_DATE and INSERTING_DATE as epoch milliseconds.
   */
  private static ArgosLocation readLocation(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new ArgosLocation(
          cursor.getLong(cursor.getColumnIndex("_id")),
          cursor.getLong(cursor.getColumnIndex("TRANSMITTER_ID")),
          new Date(cursor.getLong(cursor.getColumnIndex("LOCATION_DATE"))),
          cursor.getDouble(cursor.getColumnIndex("LAT")),
          cursor.getDouble(cursor.getColumnIndex("LONG")),
          cursor.getString(cursor.getColumnIndex("LOCATION_CLASS")),
          new Date(cursor.getLong(cursor.getColumnIndex("INSERTING_DATE")))
      );
    }

    return null;
  }

  /**
   * Changes only REQUEST_SIZE on one sync-account row; an unknown id updates nothing and nothing
   * is reported back.
   */
  public static void updateSyncRequestSize(Context context, long syncId, long size) {

    ContentValues values = new ContentValues();
    values.put("REQUEST_SIZE", size);

    context.getContentResolver().update(
        ArgosContract.SyncAccountColumns.CONTENT_URI,
        values,
        "_id = ?",
        new String[]{String.valueOf(syncId)});
  }

  /**
   * Converts each mapping-table row into a TimeRange, using the same row-by-row loop as the other
   * list readers.
   */
  @NonNull
  private static ArrayList<TimeRange> readAccountTransmitters(Cursor cursor) {

    ArrayList<TimeRange> result = new ArrayList<>();

    if (cursor.getCount() == 0) {
      return result;
    }

    do {

      TimeRange accountTransmitter = readAccountTransmitter(cursor);
      result.add(accountTransmitter);

    } while (!cursor.isLast() && !cursor.isAfterLast());

    return result;
  }

  /**
   * saveAccount uses these values for both its update and its insert. No _id is put, so the
   * provider assigns the id on insert and the update never changes it.
   */
  @NonNull
  private static ContentValues accountToValues(@NonNull TransmitterRef account) {

    ContentValues values = new ContentValues();
    values.put("NAME", account.getName());
    values.put("USERNAME", account.getUsername());
    values.put("PASSWORD", account.getPassword());

    return values;
  }

  /**
   * Updates the rows whose ARGOS_ID equals getTransmitterId, rewriting NAME and COLOR. It returns
   * the transmitter when at least one row changed and null otherwise, and it never inserts.
   */
  @Nullable
  public static ArgosTransmitter updateTransmitter(Context context,
                                                   @NonNull ArgosTransmitter transmitter) {

    int rows = context.getContentResolver().update(
        ArgosContract.TransmitterColumns.CONTENT_URI,
        transmitterToValues(transmitter),
        "ARGOS_ID = ?",
        new String[]{String.valueOf(transmitter.getTransmitterId())});

    return rows >= 1 ? transmitter : null;
  }

  /**
   * Works like updateSyncRequestSize, but on a sync-log row in the sync-transmitters table.
   */
  public static void updateSyncLogRequestSize(Context context, long syncLogId, long size) {

    ContentValues values = new ContentValues();
    values.put("REQUEST_SIZE", size);

    context.getContentResolver().update(
        ArgosContract.SyncTransmittersColumns.CONTENT_URI,
        values,
        "_id = ?",
        new String[]{String.valueOf(syncLogId)});
  }

  /**
   * Upserts keyed on _id: when no sync-account row has the record's id, the record is inserted and
   * the new id is copied onto it.
   */
  @Nullable
  public static ArgosSyncAccount saveSyncRecord(Context context,
                                                      @NonNull ArgosSyncAccount syncRecord) {

    int rows = context.getContentResolver().update(
        ArgosContract.SyncAccountColumns.CONTENT_URI,
        syncRecordToValues(syncRecord),
        "_id = ?",
        new String[]{String.valueOf(syncRecord.getId())});

    if (rows == 0) {

      Uri uri = context.getContentResolver().insert(
          ArgosContract.SyncAccountColumns.CONTENT_URI,
          syncRecordToValues(syncRecord));

      if (uri == null) {

        return null;

      } else {

        long id = ContentUris.parseId(uri);
        syncRecord.setId(id);
      }
    }

    return syncRecord;
  }

  /**
   * Optional fields are left out rather than written as NULL, so on an update the stored value
   * survives. For example, a record whose getSentBytes is 0 does not reset a stored REQUEST_SIZE
   * of 512. ACCOUNT_ID and SYNC_STATUS are always written.
   */
  @NonNull
  private static ContentValues syncRecordToValues(@NonNull ArgosSyncAccount syncRecord) {

    ContentValues values = new ContentValues();
    values.put("ACCOUNT_ID", syncRecord.getAccountId());

    if (syncRecord.getStartDate() != null) {
      values.put("START_SYNC_DATE", syncRecord.getStartDate().getTime());
    }

    if (syncRecord.getEndDate() != null) {
      values.put("END_SYNC_DATE", syncRecord.getEndDate().getTime());
    }

    values.put("SYNC_STATUS", syncRecord.getStatus());

    if (syncRecord.getMessage() != null) {
      values.put("SYNC_MESSAGE", syncRecord.getMessage());
    }

    if (syncRecord.getSentBytes() != 0L) {
      values.put("REQUEST_SIZE", syncRecord.getSentBytes());
    }

    // getElapsedMs is stored in the RESPONSE_SIZE column, and a value of 0 is skipped like the
    // other optional fields.
    if (syncRecord.getElapsedMs() != 0L) {
      values.put("RESPONSE_SIZE", syncRecord.getElapsedMs());
    }

    if (syncRecord.getSyncState() != null) {
      values.put("CHANNEL", syncRecord.getSyncState().getId());
    }

    return values;
  }

  /**
   * A link row maps to an TimeRange with getAccountId as ACCOUNT_ID and getTransmitterId as TRANSMITTER_ID. Every
   * caller reads the ids in that order.
   */
  private static TimeRange readAccountTransmitter(Cursor cursor) {

    if (cursor != null && cursor.moveToNext()) {

      return new TimeRange(
          cursor.getLong(cursor.getColumnIndex("ACCOUNT_ID")),
          cursor.getLong(cursor.getColumnIndex("TRANSMITTER_ID"))
      );
    }

    return null;
  }

  /**
   * Removes every link row for the transmitter and returns how many rows went.
   */
  public static int deleteLinksByTransmitter(Context context, long transmitterId) {

    return context.getContentResolver().delete(
        ArgosContract.AccountTransmitterColumns.CONTENT_URI,
        "TRANSMITTER_ID = ?",
        new String[]{ String.valueOf(transmitterId) });
  }

  // Closes the account's sync records with status 0 or 3, setting status 4 and the end date to now.
  public static int finishPendingSyncsForAccount(Context context, long accountId) {

    ContentValues values = new ContentValues();
    // The current time is taken once, so every record closed by this call gets the same end date.
    values.put("END_SYNC_DATE", new Date().getTime());
    values.put("SYNC_STATUS", 4);

    // The status arguments come as 3 then 0, the reverse of getPendingSyncRecordByAccount; the
    // order does not matter because the conditions are joined by OR. The result is the number of
    // records closed.
    return context.getContentResolver().update(
        ArgosContract.SyncAccountColumns.CONTENT_URI,
        values,
        "( SYNC_STATUS = ? OR SYNC_STATUS = ? ) AND ACCOUNT_ID = ?",
        new String[]{String.valueOf(3), String.valueOf(0), String.valueOf(accountId)});
  }

  /**
   * Inserts without a prior update, so calling it twice for the same transmitter attempts a second
   * row. It returns null when the provider gives back no URI.
   */
  @Nullable
  public static ArgosTransmitter insertTransmitter(Context context,
                                                   @NonNull ArgosTransmitter transmitter) {

    Uri uri = context.getContentResolver().insert(
        ArgosContract.TransmitterColumns.CONTENT_URI,
        transmitterToValues(transmitter));

    if (uri == null) {
      return null;
    }

    transmitter.setId(ContentUris.parseId(uri));
    return transmitter;
  }

  /**
   * getDescription is stored in NAME, which readTransmitter reads back as the name argument.
   */
  @NonNull
  private static ContentValues transmitterToValues(@NonNull ArgosTransmitter transmitter) {

    ContentValues values = new ContentValues();
    values.put("ARGOS_ID", transmitter.getTransmitterId());
    values.put("NAME", transmitter.getDescription());
    values.put("COLOR", transmitter.getColor());

    return values;
  }

  /**
   * The update matches on both ids and writes the same two ids back, so it changes no data and
   * only detects whether the pair exists. A row is inserted only for a new pair, which keeps one
   * link per pair through this method; for an existing pair the link's id is not refreshed.
   */
  @Nullable
  public static TimeRange saveAccountTransmitter(Context context, @NonNull TimeRange link) {

    int rows = context.getContentResolver().update(
        ArgosContract.AccountTransmitterColumns.CONTENT_URI,
        accountTransmitterToValues(link),
        "ACCOUNT_ID = ? AND TRANSMITTER_ID = ?",
        new String[]{String.valueOf(link.getAccountId()), String.valueOf(link.getTransmitterId())});

    if (rows == 0) {

      Uri uri = context.getContentResolver().insert(
          ArgosContract.AccountTransmitterColumns.CONTENT_URI,
          accountTransmitterToValues(link));

      if (uri == null) {

        return null;

      } else {

        long id = ContentUris.parseId(uri);
        link.setId(id);
      }
    }

    return link;
  }

  @NonNull
  private static ContentValues accountTransmitterToValues(@NonNull TimeRange link) {

    ContentValues values = new ContentValues();
    values.put("ACCOUNT_ID", link.getAccountId());
    values.put("TRANSMITTER_ID", link.getTransmitterId());

    return values;
  }

  /**
   * Upserts keyed on _id against the sync-log table, following the same update-then-insert steps
   * as saveSyncRecord.
   */
  @Nullable
  public static ArgosSyncRecord saveSyncLog(Context context, @NonNull ArgosSyncRecord syncLog) {

    int rows = context.getContentResolver().update(
        ArgosContract.SyncTransmittersColumns.CONTENT_URI,
        syncLogToValues(syncLog),
        "_id = ?",
        new String[]{String.valueOf(syncLog.getId())});

    if (rows == 0) {

      Uri uri = context.getContentResolver().insert(
          ArgosContract.SyncTransmittersColumns.CONTENT_URI,
          syncLogToValues(syncLog));

      if (uri == null) {

        return null;

      } else {

        long id = ContentUris.parseId(uri);
        syncLog.setId(id);
      }
    }

    return syncLog;
  }

  /**
   * Unlike syncRecordToValues, this always puts REQUEST_SIZE_STRING, SYNC_MESSAGE and
   * RESPONSE_DETAILS. A null from their getters therefore writes NULL and clears the stored value
   * on update. Dates, sizes and the channel are still skipped when null or zero.
   */
  @NonNull
  private static ContentValues syncLogToValues(@NonNull ArgosSyncRecord syncLog) {

    ContentValues values = new ContentValues();
    values.put("REQUEST_SIZE_STRING", syncLog.getRawTransmitters());

    if (syncLog.getStartDate() != null) {
      values.put("START_SYNC_DATE", syncLog.getStartDate().getTime());
    }

    if (syncLog.getEndDate() != null) {
      values.put("END_SYNC_DATE", syncLog.getEndDate().getTime());
    }

    values.put("SYNC_STATUS", syncLog.getStatus());
    values.put("SYNC_MESSAGE", syncLog.getMessage());

    if (syncLog.getSentBytes() != 0L) {
      values.put("REQUEST_SIZE", syncLog.getSentBytes());
    }

    if (syncLog.getElapsedMs() != 0L) {
      values.put("RESPONSE_SIZE", syncLog.getElapsedMs());
    }

    if (syncLog.getSyncState() != null) {
      values.put("CHANNEL", syncLog.getSyncState().getId());
    }

    values.put("RESPONSE_DETAILS", syncLog.getTransmitterCounts());

    return values;
  }

  // Closes all sync logs with status 0 or 3, setting status 4 and the end date to now.
  public static int finishAllPendingSyncs(Context context) {

    ContentValues values = new ContentValues();
    values.put("END_SYNC_DATE", new Date().getTime());
    values.put("SYNC_STATUS", 4);

    // Unlike finishPendingSyncsForAccount, this updates the sync-log table and applies no account
    // filter.
    return context.getContentResolver().update(
        ArgosContract.SyncTransmittersColumns.CONTENT_URI,
        values,
        "( SYNC_STATUS = ? OR SYNC_STATUS = ? )",
        new String[]{String.valueOf(3), String.valueOf(0)});
  }

  /**
   * getSourceId fills TRANSMITTER_ID and getName fills LOCATION_CLASS. Null dates are left out,
   * while LAT and LONG are always written.
   */
  @NonNull
  private static ContentValues locationToValues(@NonNull ArgosLocation location) {

    ContentValues values = new ContentValues();
    values.put("TRANSMITTER_ID", location.getSourceId());

    if (location.getReceivedAt() != null) {
      values.put("INSERTING_DATE", location.getReceivedAt().getTime());
    }

    values.put("LOCATION_CLASS", location.getName());
    values.put("LAT", location.getLatitude());
    values.put("LONG", location.getLongitude());

    if (location.getTimestamp() != null) {
      values.put("LOCATION_DATE", location.getTimestamp().getTime());
    }

    return values;
  }

  /**
   * Always inserts, and stores the row id parsed from the returned URI on the location before
   * returning it.
   */
  @Nullable
  public static ArgosLocation insertLocation(Context context, @NonNull ArgosLocation location) {

    Uri uri = context.getContentResolver().insert(
        ArgosContract.LocationColumns.CONTENT_URI,
        locationToValues(location));

    if (uri == null) {
      return null;
    }

    location.setId(ContentUris.parseId(uri));
    return location;
  }

  /**
   * Matches exactly on transmitter id and on LOCATION_DATE in milliseconds, so a time that is off
   * by one millisecond finds nothing. Returns the first match or null.
   */
  @Nullable
  public static ArgosLocation getLocationAt(Context context,
                                            long transmitterId,
                                            long time) {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          ArgosContract.LocationColumns.CONTENT_URI,
          null,
          "TRANSMITTER_ID = ? AND LOCATION_DATE = ?",
          new String[] {
              String.valueOf(transmitterId),
              String.valueOf(time)},
          null);

      return readLocation(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Runs one query per transmitter and appends the results in the order of transmitterIds. With
   * count 5 and two ids, up to ten locations come back, newest first within each transmitter but
   * not merged across transmitters. An empty locationClasses list applies no class filter.
   */
  public static ArrayList<ArgosLocation> getLatestLocations(Context context,
                                                            ArrayList<Long> transmitterIds,
                                                            ArrayList<String> locationClasses,
                                                            int count) {

    ArrayList<ArgosLocation> result = new ArrayList<>();
    for (long transmitterId : transmitterIds) {
      result.addAll(queryLatestLocations(context, transmitterId, locationClasses, count));
    }

    return result;
  }

  /**
   * Appends the results per transmitter as getLatestLocations does. Within each transmitter,
   * locations run oldest first, and both start and end are inclusive.
   */
  public static ArrayList<ArgosLocation> getLocationsInRange(Context context,
                                                             ArrayList<Long> transmitterIds,
                                                             ArrayList<String> locationClasses,
                                                             long start,
                                                             long end) {

    ArrayList<ArgosLocation> result = new ArrayList<>();
    for (long transmitterId : transmitterIds) {
      result.addAll(queryLocationsInRange(context, transmitterId, locationClasses, start, end));
    }

    return result;
  }

  @NonNull
  private static ArrayList<ArgosLocation> queryLatestLocations(Context context,
                                                               long transmitterId,
                                                               ArrayList<String> locClasses,
                                                               int count) {

    Cursor cursor = null;
    try {
      // The numeric id is concatenated into the selection, so no selection arguments are passed.
      // The LIMIT clause is appended to the sort-order string; for count 5 it reads LOCATION_DATE
      // DESC LIMIT 5.
      cursor = context.getContentResolver().query(
          ArgosContract.LocationColumns.CONTENT_URI,
          null,
          "TRANSMITTER_ID = " + transmitterId +
              buildLocationClassFilter(locClasses),
          null,
          "LOCATION_DATE DESC LIMIT " + count);

      return readLocations(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  private static ArrayList<ArgosLocation> queryLocationsInRange(Context context,
                                                                long transmitterId,
                                                                ArrayList<String> locationClasses,
                                                                long start,
                                                                long end) {
    Cursor cursor = null;

    try {

      // For example, start 1000, end 2000, id 7 and classes [A] produce the selection
      // (LOCATION_DATE >= 1000 AND LOCATION_DATE <= 2000) AND TRANSMITTER_ID = 7 AND
      // (LOCATION_CLASS = 'A').
      cursor = context.getContentResolver().query(
          ArgosContract.LocationColumns.CONTENT_URI,
          null,
          "(LOCATION_DATE >= " + start + " AND " +
              "LOCATION_DATE <= " + end + ") AND " +
              "TRANSMITTER_ID = " + transmitterId +
              buildLocationClassFilter(locationClasses),
          null,
          "LOCATION_DATE ASC");

      return readLocations(cursor);
    } finally {
      if (cursor != null) cursor.close();
    }
  }

  /**
   * Deletes locations older than a cutoff, either for all transmitters or only for those linked to
   * one account.
   */
  public static void deleteOldLocations(Context context,
                                        int delayInDays,
                                        @Nullable String username) {

    Calendar archiveDate = Calendar.getInstance();
    // Subtracting days with Calendar.add carries across month and year boundaries. With
    // delayInDays 30, the cutoff is exactly 30 days before now; with 0, it is now itself.
    archiveDate.add(Calendar.DAY_OF_YEAR, (delayInDays * -1));
    long timestamp = archiveDate.getTimeInMillis();

    // A null username deletes old locations of all transmitters in one call. Otherwise only
    // transmitters linked to that account are affected, one delete per transmitter, and an unknown
    // username deletes nothing.
    if (username == null) {

      context.getContentResolver().delete(
          ArgosContract.LocationColumns.CONTENT_URI,
          "LOCATION_DATE < " + timestamp,
          null);

    } else {

      TransmitterRef account = getAccountByUsername(context, username);

      if (account != null) {

        ArrayList<ArgosTransmitter> transmitters = getTransmittersByAccount(context,
                                                                            account.getId());

        for (ArgosTransmitter transmitter : transmitters) {

          context.getContentResolver().delete(
              ArgosContract.LocationColumns.CONTENT_URI,
              "TRANSMITTER_ID = " + transmitter.getId() +
                  " AND LOCATION_DATE < " + timestamp,
              null);
        }
      }
    }
  }

  /**
   * Returns an empty string for an empty list, so callers can append the result unconditionally.
   * For [A, B] it returns " AND (LOCATION_CLASS = 'A' OR LOCATION_CLASS = 'B')", with the leading
   * space needed to follow the preceding condition.
   */
  @NonNull
  private static String buildLocationClassFilter(@NonNull ArrayList<String> locationClasses) {

    StringBuilder builder = new StringBuilder();

    if (locationClasses.size() > 0) {

      builder.append(" AND (");

      for (int i = 0; i <locationClasses.size(); i++) {

        // OR goes before every value except the first, so a single class produces no OR at all.
        if (i != 0) builder.append(" OR ");
        builder.append("LOCATION_CLASS")
            .append(" = ");
        // quotes the value and escapes embedded quotes
        DatabaseUtils.appendEscapedSQLString(builder, locationClasses.get(i));
      }

      builder.append(")");
    }

    return builder.toString();
  }

  /**
   * Upserts keyed on _id against the sync-transmitters-location table; the same URI serves the
   * update and the fallback insert, and the inserted id is copied onto the object.
   */
  @Nullable
  public static TimeSpan saveSyncLocation(Context context,
                                          @NonNull TimeSpan syncLocation) {

    final Uri uri = ArgosContract.SyncTransmittersLocationColumns.CONTENT_URI;

    int rows = context.getContentResolver().update(
        uri,
        syncLocationToValues(syncLocation),
        "_id = ?",
        new String[] { String.valueOf(syncLocation.getId()) });

    if (rows == 0) {

      Uri inserter = context.getContentResolver().insert(uri, syncLocationToValues(syncLocation));

      if (inserter == null) {

        return null;

      } else {

        long id = ContentUris.parseId(inserter);
        syncLocation.setId(id);
      }
    }

    return syncLocation;
  }

  /**
   * getSyncTransmitterId is stored as SYNC_TRANSMITTER_ID and getLocationId as LOCATION_ID.
   */
  @NonNull
  private static ContentValues syncLocationToValues(@NonNull TimeSpan syncLocation) {

    ContentValues values = new ContentValues();

    values.put("SYNC_TRANSMITTER_ID", syncLocation.getSyncTransmitterId());
    values.put("LOCATION_ID", syncLocation.getLocationId());

    return values;
  }

}
