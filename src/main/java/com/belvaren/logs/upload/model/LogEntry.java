/*
 * Holds one log record. A record is created from a numeric priority, written as a database row via
 * toContentValues, read back with fromCursor, and serialized by Gson under the names id, level,
 * tag, text and date. Both conversions use the column names LEVEL, TAG, MESSAGE and TIMESTAMP,
 * with "_id" read only on the way back.
 */
package com.belvaren.logs.upload.model;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class LogEntry {

    @SerializedName("id")
    private long id;

    @SerializedName("level")
    private String level;

    @SerializedName("tag")
    private String tag;

    @SerializedName("text")
    private String text;

    @SerializedName("date")
    private long date;

    /**
     * id stays 0 until setId or fromCursor supplies a row id. The date is the creation time in
     * epoch milliseconds.
     */
    public LogEntry(int logLevel, String tag, String text) {
        this.level = toLevelName(logLevel);
        this.tag = tag;
        this.text = text;
        this.date = System.currentTimeMillis();
    }

    public LogEntry(long id, String level, String tag, String text, long date) {
        this.id = id;
        this.level = level;
        this.tag = tag;
        this.text = text;
        this.date = date;
    }

    public static LogEntry fromCursor(@NonNull Cursor cursor) {
        // Looks columns up by name, so the cursor must include _id, LEVEL, TAG, MESSAGE and
        // TIMESTAMP.
        return new LogEntry(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("LEVEL")), cursor.getString(cursor.getColumnIndex("TAG")), cursor.getString(cursor.getColumnIndex("MESSAGE")), cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
    }

    public long getDate() {
        return this.date;
    }

    public String getLevel() {
        return this.level;
    }

    public long getId() {
        return this.id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Accepts only 2 to 7: for example 5 gives "WARN" and 7 gives "WTF". Any other value throws,
     * which makes the first constructor throw as well.
     */
    private String toLevelName(int logLevel) {
        if (logLevel == 2) {
            return "VERBOSE";
        }
        if (logLevel == 3) {
            return "DEBUG";
        }
        if (logLevel == 4) {
            return "INFO";
        }
        if (logLevel == 5) {
            return "WARN";
        }
        if (logLevel == 6) {
            return "ERROR";
        }
        if (logLevel == 7) {
            return "WTF";
        }
        throw new IllegalArgumentException("Unsupported log level: " + logLevel);
    }

    @NonNull
    public ContentValues toContentValues() {
        // id is not put here, so inserting these values leaves the row id to the table.
        ContentValues values = new ContentValues();
        values.put("LEVEL", this.level);
        values.put("TAG", this.tag);
        values.put("MESSAGE", this.text);
        values.put("TIMESTAMP", Long.valueOf(this.date));
        return values;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
