/*
 * Keeps pending tracker events in a SQLite table until a dispatcher reports them delivered. Writes
 * store the data as JSON text. loadEvents reads every row back, ordered by time and then id, and
 * parses the text again. removeEvents deletes by the ids a dispatch reports. hasEnoughInterval
 * checks the newest stored "session" row to decide whether a fresh session starts or an unsent one
 * is resumed.
 */
package net.talveren.android.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events waiting to be sent, one row each: (id, time, name, data as JSON text).
 */
final class SqliteEventStore extends SQLiteOpenHelper implements EventStore {
    private static final String TABLE = "events";

    SqliteEventStore(Context context) {
        // Version 1 of tracker_events.db. onCreate builds the table the first time the database is
        // opened, and onUpgrade runs only when this number is raised.
        super(context, "tracker_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses ids of deleted rows, so an id handed to
        // a dispatcher names only the row loaded then.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, name TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void addEvent(long eventTime, String eventName, Map hash) {
        // The map is wrapped in a JSONObject so both overloads store the same text form.
        addEvent(eventTime, eventName, new JSONObject(hash));
    }

    @Override
    public void addEvent(long eventTime, String eventName, JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("time", eventTime);
        values.put("name", eventName);
        values.put("data", data.toString());
        // insert reports a failed write by returning -1 instead of throwing.
        getWritableDatabase().insert(TABLE, null, values);
    }

    @Override
    public void removeEvents(int[] eventIds) {
        SQLiteDatabase db = getWritableDatabase();
        for (int id : eventIds) {
            // One delete per id. An id with no row deletes nothing, so an id reported twice
            // removes nothing the second time.
            db.delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
        }
    }

    @Override
    public boolean containsEvent(Map hash) {
        // Compares the whole stored text with the map's JSON text, so a row matches only when the
        // data is equal as text.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "data = ?", new String[] { new JSONObject(hash).toString() }) > 0;
    }

    /**
     * Oldest first.
     */
    @Override
    public PersistedEvent[] loadEvents() {
        // Ordered by time, with id breaking ties between events logged in the same second, so a
        // batch lists its oldest events first.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "id", "time", "name", "data" }, null, null, null, null, "time, id");
        try {
            PersistedEvent[] events = new PersistedEvent[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                JSONObject data;
                try {
                    // A row whose data does not parse is still returned, with empty data, so it
                    // goes out in the batch and can be removed by id.
                    data = new JSONObject(cursor.getString(3));
                } catch (JSONException e) {
                    data = new JSONObject();
                }
                events[i] = new PersistedEvent(cursor.getInt(0), cursor.getLong(1), cursor.getString(2), data);
            }
            return events;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int count() {
        // queryNumEntries returns a long, and the cast to int keeps only its low 32 bits.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * A "session" event still waiting to be sent means the app came back before the last session
     * went out: its start_time is put in the map and the event is deleted, so the resumed session is
     * sent once.
     */
    @Override
    public boolean hasEnoughInterval(TreeMap map) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the newest session row by id is read, because of the limit of "1".
        Cursor cursor = db.query(TABLE, new String[] { "id", "data" }, "name = ?", new String[] { "session" }, null, null, "id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                // No stored session, so a new session may start.
                return true;
            }
            try {
                // The stored start_time is copied into the caller's map, so the resumed session
                // keeps its first start.
                map.put("start_time", Long.valueOf(new JSONObject(cursor.getString(1)).getLong("start_time")));
            } catch (JSONException e) {
                Log.e("TrackerLog", "stored session has no start time : " + e.getMessage());
                // A stored session without start_time returns false without deleting the row or
                // filling the map.
                return false;
            }
            // Deleting the stored row leaves only one copy of the session to be sent.
            db.delete(TABLE, "id = ?", new String[] { cursor.getString(0) });
            return false;
        } finally {
            cursor.close();
        }
    }
}
