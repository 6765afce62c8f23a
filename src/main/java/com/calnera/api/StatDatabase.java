/*
 * Keeps the SDK's statistics and messages in one SQLite file. Habit records, exception records and
 * events get autoincrement row ids, and a cursors table holds, for each kind, the highest row id
 * already handled, so the record readers return only rows past it. The helper creates the five
 * tables and seeds both cursors at 0 on first open, and every other method uses db, which stays
 * null until open has run. A caller reads records, handles them, then passes the highest row id to
 * updateStatCursor or updateEventCursor, which only ever raise the position. Messages and their
 * actions are joined only through msgid and are read, expired and deleted as whole tables or by
 * one column.
 */
package com.calnera.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnera.api.msg.MsgAction;
import com.calnera.api.msg.MsgItem;
import com.calnera.api.stat.StatRecord;

import java.util.ArrayList;

/**
 * The SDK's SQLite store: habit and exception records (one table, one row id sequence), events,
 * the upload cursors, messages and their actions. Open before and close after each use.
 */
public class StatDatabase implements Constants {

	private static final String DATABASE_NAME = "eoesdk.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_STAT = "stat_records";
	private static final String TABLE_EVENT = "event_records";
	private static final String TABLE_CURSOR = "cursors";
	private static final String TABLE_MESSAGE = "messages";
	private static final String TABLE_ACTION = "msg_actions";

	/**
	 * Row keys in the cursors table. One stat cursor serves both habits and exceptions because
	 * both live in the stat table and share its id sequence.
	 */
	private static final String CURSOR_STAT = "stat";
	private static final String CURSOR_EVENT = "event";

	/** Rows past the cursor of the given name. */
	private static final String PAST_CURSOR = "_id > (SELECT position FROM " + TABLE_CURSOR + " WHERE name = ?)";

	private final DatabaseHelper helper;
	/**
	 * Null until open has run. Every query and insert below goes through it, so calling them first
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Habit and exception rows are told apart only by the message column ("habit" or
			// "exception", as the queries below match). AUTOINCREMENT keeps ids from being reused
			// after deletes, so a stored cursor position never points at a newer row.
			db.execSQL("CREATE TABLE " + TABLE_STAT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "message TEXT, event_key TEXT, event_label TEXT, session_id TEXT, time TEXT, "
					+ "extra TEXT, category TEXT, stack_trace TEXT, cause TEXT, board TEXT, "
					+ "sdk_version TEXT, os_release TEXT, version_code TEXT, locale TEXT, unique_code TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_EVENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "event_key TEXT, event_value TEXT, event_type TEXT, app_key TEXT, channel TEXT, "
					+ "event_date TEXT)");
			// The name is the primary key, so each cursor has exactly one row, which updateCursor
			// edits in place.
			db.execSQL("CREATE TABLE " + TABLE_CURSOR + " (name TEXT PRIMARY KEY, position INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "msgid TEXT, starttime INTEGER, overtime INTEGER, forceover TEXT, title TEXT, "
					+ "content TEXT, hasintent TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_ACTION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "msgid TEXT, category TEXT, mimetype TEXT, action TEXT, uri TEXT, "
					+ "names TEXT, extravalues TEXT)");
			// Seeds both cursors at 0. Row ids start at 1, so every row counts as new. Without a
			// seed row the PAST_CURSOR subquery yields NULL, "_id > NULL" is never true, and no
			// record would ever be returned.
			ContentValues values = new ContentValues();
			values.put("name", CURSOR_STAT);
			values.put("position", 0);
			db.insert(TABLE_CURSOR, null, values);
			// Reuses the same values: the second put only replaces the name, so the event cursor
			// also starts at position 0.
			values.put("name", CURSOR_EVENT);
			db.insert(TABLE_CURSOR, null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public StatDatabase(Context context) {
		helper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		// The first call creates the file and runs onCreate. Later calls open the existing file.
		db = helper.getWritableDatabase();
	}

	public void close() {
		// Closes the connection that db refers to. Call open again before any further use of this
		// object.
		helper.close();
	}

	/**
	 * The insert's row id is not returned here, and the exception-only columns stay null.
	 */
	public void insertHabit(StatRecord record) {
		ContentValues values = new ContentValues();
		values.put("message", record.getMessage());
		values.put("event_key", record.getEventKey());
		values.put("event_label", record.getEventLabel());
		values.put("session_id", record.getSessionId());
		values.put("time", record.getTime());
		values.put("extra", record.getExtra());
		values.put("category", record.getCategory());
		db.insert(TABLE_STAT, null, values);
	}

	/**
	 * @return the row id, -1 on failure
	 */
	public long insertException(StatRecord record) {
		ContentValues values = new ContentValues();
		values.put("message", record.getMessage());
		values.put("session_id", record.getSessionId());
		values.put("time", record.getTime());
		values.put("category", record.getCategory());
		values.put("stack_trace", record.getStackTrace());
		values.put("cause", record.getCause());
		values.put("board", record.getBoard());
		values.put("sdk_version", record.getSdkVersion());
		values.put("os_release", record.getRelease());
		values.put("version_code", record.getVersionCode());
		values.put("locale", record.getLocale());
		values.put("unique_code", record.getUniqueCode());
		// Callers can use this id to move the stat cursor past the crash once it has been handled.
		return db.insert(TABLE_STAT, null, values);
	}

	/**
	 * @param date the day of the event, yyyyMMdd
	 */
	public void insertEvent(String key, String value, String type, String appKey, String channel, String date) {
		ContentValues values = new ContentValues();
		values.put("event_key", key);
		values.put("event_value", value);
		values.put("event_type", type);
		values.put("app_key", appKey);
		values.put("channel", channel);
		values.put("event_date", date);
		db.insert(TABLE_EVENT, null, values);
	}

	/**
	 * @param dataType "file" for habits and exceptions, "event" for events
	 * @return true when rows past the type's cursor exist
	 */
	public boolean hasData(String dataType) {
		// Any dataType other than "event", such as "file" or null, reads the stat table and the
		// stat cursor.
		String table = "event".equals(dataType) ? TABLE_EVENT : TABLE_STAT;
		String cursorName = "event".equals(dataType) ? CURSOR_EVENT : CURSOR_STAT;
		// The limit of "1" is enough because only the existence of a row matters.
		Cursor c = db.query(table, new String[] { "_id" }, PAST_CURSOR, new String[] { cursorName },
				null, null, null, "1");
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Habit records of the session past the stat cursor, in row order.
	 */
	public ArrayList getSessionRecords(String sessionId) {
		ArrayList records = new ArrayList();
		// The session id is matched against the event_key column.
		Cursor c = db.query(TABLE_STAT, null, "message = ? AND event_key = ? AND " + PAST_CURSOR,
				new String[] { "habit", sessionId, CURSOR_STAT }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				StatRecord r = new StatRecord();
				// The row id is kept so the caller can pass the last one handled to
				// updateStatCursor.
				r.setRowId(c.getLong(c.getColumnIndex("_id")));
				r.setEventKey(c.getString(c.getColumnIndex("event_key")));
				r.setEventLabel(c.getString(c.getColumnIndex("event_label")));
				r.setTime(c.getString(c.getColumnIndex("time")));
				r.setExtra(c.getString(c.getColumnIndex("extra")));
				records.add(r);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/**
	 * Exception records past the stat cursor, in row order.
	 */
	public ArrayList getExceptionRecords() {
		ArrayList records = new ArrayList();
		// Shares the stat cursor with habits. With habits at ids 5 and 7 and an exception at 6,
		// moving the cursor to 6 also hides habit 5 from getSessionRecords.
		Cursor c = db.query(TABLE_STAT, null, "message = ? AND " + PAST_CURSOR,
				new String[] { "exception", CURSOR_STAT }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				StatRecord r = new StatRecord();
				r.setRowId(c.getLong(c.getColumnIndex("_id")));
				r.setTime(c.getString(c.getColumnIndex("time")));
				r.setStackTrace(c.getString(c.getColumnIndex("stack_trace")));
				r.setCause(c.getString(c.getColumnIndex("cause")));
				r.setBoard(c.getString(c.getColumnIndex("board")));
				r.setSdkVersion(c.getString(c.getColumnIndex("sdk_version")));
				r.setRelease(c.getString(c.getColumnIndex("os_release")));
				r.setVersionCode(c.getString(c.getColumnIndex("version_code")));
				r.setLocale(c.getString(c.getColumnIndex("locale")));
				r.setUniqueCode(c.getString(c.getColumnIndex("unique_code")));
				records.add(r);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/**
	 * Event records past the event cursor, in row order: eventId is the key, eventName the value,
	 * eventData the day.
	 */
	public ArrayList getEventRecords() {
		ArrayList records = new ArrayList();
		Cursor c = db.query(TABLE_EVENT, null, PAST_CURSOR, new String[] { CURSOR_EVENT },
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				StatRecord r = new StatRecord();
				r.setRowId(c.getLong(c.getColumnIndex("_id")));
				r.setEventId(c.getString(c.getColumnIndex("event_key")));
				r.setEventName(c.getString(c.getColumnIndex("event_value")));
				r.setEventData(c.getString(c.getColumnIndex("event_date")));
				records.add(r);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/** Moves the habit and exception cursor forward to rowId; it never moves back. */
	public void updateStatCursor(long rowId) {
		// Must be given the highest id handled, since every row at or below it is skipped by later
		// reads.
		updateCursor(CURSOR_STAT, rowId);
	}

	/** Moves the event cursor forward to rowId; it never moves back. */
	public void updateEventCursor(long rowId) {
		updateCursor(CURSOR_EVENT, rowId);
	}

	private void updateCursor(String name, long rowId) {
		ContentValues values = new ContentValues();
		values.put("position", rowId);
		// The "position < ?" condition makes a lower id a no-op: with the position at 12, rowId 9
		// matches no row and 12 stays. The column's INTEGER affinity makes SQLite compare the
		// bound string as a number.
		db.update(TABLE_CURSOR, values, "name = ? AND position < ?",
				new String[] { name, String.valueOf(rowId) });
	}

	/**
	 * @param starttime start time in seconds
	 * @param overtime end time in milliseconds
	 * @param hasIntent "true" or "false"
	 */
	public void insertMessage(String id, String starttime, String overtime, String forceover,
			String title, String content, String hasIntent) {
		ContentValues values = new ContentValues();
		values.put("msgid", id);
		// Both times arrive as strings. The INTEGER affinity of the columns stores numeric text as
		// integers, which the expiry query compares.
		values.put("starttime", starttime);
		values.put("overtime", overtime);
		values.put("forceover", forceover);
		values.put("title", title);
		values.put("content", content);
		values.put("hasintent", hasIntent);
		db.insert(TABLE_MESSAGE, null, values);
	}

	public void insertAction(String id, String category, String mimetype, String action, String uri,
			String names, String values) {
		ContentValues cv = new ContentValues();
		cv.put("msgid", id);
		cv.put("category", category);
		cv.put("mimetype", mimetype);
		cv.put("action", action);
		cv.put("uri", uri);
		cv.put("names", names);
		cv.put("extravalues", values);
		db.insert(TABLE_ACTION, null, cv);
	}

	/**
	 * All messages as MsgItems, in row order; timeStamp is the start time in seconds.
	 */
	public ArrayList getMessages() {
		ArrayList messages = new ArrayList();
		Cursor c = db.query(TABLE_MESSAGE, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				MsgItem item = new MsgItem();
				item.id = c.getString(c.getColumnIndex("msgid"));
				// The seconds are read back as a string with no conversion.
				item.timeStamp = c.getString(c.getColumnIndex("starttime"));
				item.title = c.getString(c.getColumnIndex("title"));
				item.summary = c.getString(c.getColumnIndex("content"));
				// Boolean.valueOf is true only for "true" in any letter case, so null or any other
				// text gives false.
				item.hasIntent = Boolean.valueOf(c.getString(c.getColumnIndex("hasintent")));
				messages.add(item);
			}
		} finally {
			c.close();
		}
		return messages;
	}

	public ArrayList getActions() {
		ArrayList actions = new ArrayList();
		Cursor c = db.query(TABLE_ACTION, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				// The arguments follow the MsgAction constructor's order: msgid, category,
				// mimetype, action, uri, names, extravalues.
				actions.add(new MsgAction(c.getString(c.getColumnIndex("msgid")),
						c.getString(c.getColumnIndex("category")),
						c.getString(c.getColumnIndex("mimetype")),
						c.getString(c.getColumnIndex("action")),
						c.getString(c.getColumnIndex("uri")),
						c.getString(c.getColumnIndex("names")),
						c.getString(c.getColumnIndex("extravalues"))));
			}
		} finally {
			c.close();
		}
		return actions;
	}

	/**
	 * Ids of the messages whose end time lies before now.
	 * @param now the current time in milliseconds
	 */
	public ArrayList getExpiredMessageIds(String now) {
		ArrayList ids = new ArrayList();
		// The cast makes the comparison numeric. A message with an overtime of 5000 counts as
		// expired only once now is 5001 or more.
		Cursor c = db.query(TABLE_MESSAGE, new String[] { "msgid" }, "overtime < CAST(? AS INTEGER)",
				new String[] { now }, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** Deletes the messages whose column holds the value. */
	public void deleteMessages(String column, String value) {
		// Only the value is bound. The column name goes into the SQL text as given, so it must be
		// a column of the messages table, such as msgid.
		db.delete(TABLE_MESSAGE, column + " = ?", new String[] { value });
	}

	/** Deletes the actions whose column holds the value. */
	public void deleteActions(String column, String value) {
		// Same rule as deleteMessages, against the actions table's columns.
		db.delete(TABLE_ACTION, column + " = ?", new String[] { value });
	}

	public void clearMessages() {
		// A null where clause deletes every row. The AUTOINCREMENT sequence continues, so new
		// messages get higher ids.
		db.delete(TABLE_MESSAGE, null, null);
	}

	public void clearActions() {
		db.delete(TABLE_ACTION, null, null);
	}
}
