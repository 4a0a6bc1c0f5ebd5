/*
 * Stores the app's own call records in one SQLite table and merges them with records from the
 * system call log. A single shared instance comes from getInstance and opens the database lazily
 * through SQLiteOpenHelper. The read methods turn each cursor row into a RecentCallRecord flagged
 * isCalledByApp. The combined lookups append system records from SystemCallLogHelper and sort the
 * result newest first. Saving writes each record with its duration rounded up to whole minutes,
 * which getAllVPCallsDuration later sums, and deleting sends each record back to the store its
 * flag names.
 */
package com.pingan.pavoipphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.text.TextUtils;

import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.util.SystemCallLogHelper;
import com.pingan.pavoipphone.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily and guarded by lock, so concurrent first calls still build only one helper.
	 */
	private static DBHelper instance;
	private static final Object lock = new Object();
	private static final String DATABASE_NAME = "voip.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CALL_LOG = "call_log";
	/**
	 * Kept as the application context so that passing an activity never keeps it alive; used for
	 * the system call-log lookups and deletes.
	 */
	private Context context;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns the one shared helper; the context of the first call builds it, and later context
	 * arguments are ignored.
	 */
	public static DBHelper getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new DBHelper(context);
			}
			return instance;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each row is one call; the last column holds the rounded duration that
		// saveRecentCallRecord computes, next to the raw duration.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CALL_LOG + " ("
				+ "name TEXT, "
				+ "number TEXT, "
				+ "date LONG, "
				+ "duration LONG, "
				+ "type INTEGER, "
				+ RecentCallRecord.KEY_INACCURATE_DURATION + " LONG)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Reads every row in table order with no sorting and marks each one as an app call; the
	 * rounded column is not read back, so inaccurateDuration stays 0 on these records.
	 */
	public List<RecentCallRecord> getAllRecentCallRecords() {
		List<RecentCallRecord> list = new ArrayList<RecentCallRecord>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_CALL_LOG, null, null, null, null, null, null);
		if (c != null) {
			int indexOfDuration = c.getColumnIndex("duration");
			int indexOfName = c.getColumnIndex("name");
			int indexOfNumber = c.getColumnIndex("number");
			int indexOfDate = c.getColumnIndex("date");
			int indexOfType = c.getColumnIndex("type");
			// On an empty table isAfterLast is already true here, so the loop adds nothing and an
			// empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				RecentCallRecord item = new RecentCallRecord();
				item.name = c.getString(indexOfName);
				item.number = c.getString(indexOfNumber);
				// Rows without a number are dropped; moveToNext must run before continue or the
				// loop would read the same row forever.
				if(item.number == null || TextUtils.isEmpty(item.number)) {
					c.moveToNext();
					continue;
				}
				item.date = c.getLong(indexOfDate);
				item.formatDate = TimeUtil.parseDate2(item.date);
				item.duration = c.getLong(indexOfDuration);
				item.formatDuration = item.formatDurationText(item.duration);
				item.type = c.getInt(indexOfType);
				item.isCalledByApp = true;
				list.add(item);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * Returns app rows whose number equals the argument exactly, unsorted;
	 * getAllRecentCallsByNumber merges and sorts them.
	 */
	private List<RecentCallRecord> getAppRecentCallRecordsByNumber(String number) {
		List<RecentCallRecord> list = new ArrayList<RecentCallRecord>();
		String[] projects = {"name", "number", "date", "duration", "type"};
		String selection = "number=?";
		String[] selectionArgs = {String.valueOf(number)};
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_CALL_LOG, projects, selection, selectionArgs, null, null, null);
		if (c != null) {
			int indexOfDuration = c.getColumnIndex("duration");
			int indexOfName = c.getColumnIndex("name");
			int indexOfNumber = c.getColumnIndex("number");
			int indexOfDate = c.getColumnIndex("date");
			int indexOfType = c.getColumnIndex("type");
			c.moveToFirst();
			while (!c.isAfterLast()) {
				RecentCallRecord item = new RecentCallRecord();
				item.name = c.getString(indexOfName);
				item.number = c.getString(indexOfNumber);
				item.date = c.getLong(indexOfDate);
				item.formatDate = TimeUtil.parseDate2(item.date);
				item.duration = c.getLong(indexOfDuration);
				item.formatDuration = item.formatDurationText(item.duration);
				item.type = c.getInt(indexOfType);
				item.isCalledByApp = true;
				list.add(item);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	public List<RecentCallRecord> getAppRecentCallRecordsByName(String name) {
		List<RecentCallRecord> list = new ArrayList<RecentCallRecord>();
		String[] projects = {"name", "number", "date", "duration", "type"};
		String selection = "name like ?";
		// Wrapping the name in % makes this a substring match, so "Li" also matches "Lisa"; a % or
		// _ inside the name acts as a wildcard too, and SQLite's LIKE ignores case for ASCII
		// letters.
		String[] selectionArgs = {"%" + name + "%"};
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_CALL_LOG, projects, selection, selectionArgs, null, null, null);
		if (c != null) {
			int indexOfDuration = c.getColumnIndex("duration");
			int indexOfName = c.getColumnIndex("name");
			int indexOfNumber = c.getColumnIndex("number");
			int indexOfDate = c.getColumnIndex("date");
			int indexOfType = c.getColumnIndex("type");
			c.moveToFirst();
			while (!c.isAfterLast()) {
				RecentCallRecord item = new RecentCallRecord();
				item.name = c.getString(indexOfName);
				item.number = c.getString(indexOfNumber);
				item.date = c.getLong(indexOfDate);
				item.formatDate = TimeUtil.parseDate2(item.date);
				item.duration = c.getLong(indexOfDuration);
				item.formatDuration = item.formatDurationText(item.duration);
				item.type = c.getInt(indexOfType);
				item.isCalledByApp = true;
				list.add(item);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * Merges app and system records whose name contains the argument, then sorts them newest
	 * first; Collections.sort is stable, so on equal dates app records stay ahead of system ones.
	 */
	public List<RecentCallRecord> getAllRecentCallsOfOnePersonByName(String name) {
		List<RecentCallRecord> list = new ArrayList<RecentCallRecord>();
		list.addAll(getAppRecentCallRecordsByName(name));
		list.addAll(SystemCallLogHelper.getSystemCallRecordsByName(context, name));
		Collections.sort(list, RecentCallRecord.DATE_COMPARATOR);
		return list;
	}

	/**
	 * Same merge and sort as the name lookup, but it matches the number exactly on the app side.
	 */
	public List<RecentCallRecord> getAllRecentCallsByNumber(String number) {
		List<RecentCallRecord> list = new ArrayList<RecentCallRecord>();
		list.addAll(getAppRecentCallRecordsByNumber(number));
		list.addAll(SystemCallLogHelper.getSystemCallRecordsByNumber(context, number));
		Collections.sort(list, RecentCallRecord.DATE_COMPARATOR);
		return list;
	}

	/**
	 * The rounded column is recomputed from record.duration here, so an inaccurateDuration already
	 * set on the record is not used; for example 61500 ms stores 120000.
	 */
	public void saveRecentCallRecord(RecentCallRecord record) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", record.name);
		values.put("number", record.number);
		values.put("date", record.date);
		values.put("duration", record.duration);
		values.put("type", record.type);
		values.put(RecentCallRecord.KEY_INACCURATE_DURATION, RecentCallRecord.convertDurationToInaccurate(record.duration));
		db.insert(TABLE_CALL_LOG, null, values);
	}

	/**
	 * Save a voip call record to Database. The duration is also stored
	 * rounded up to whole minutes.
	 */
	public void saveRecentCallRecord(String calleeName, String calleeNumber, long startTime,
									 long iDuration) {
		// Every call saved through this overload is recorded as outgoing; the formatted fields are
		// filled, but only the raw fields and the rounded duration reach the table.
		RecentCallRecord record = new RecentCallRecord();
		record.name = calleeName;
		record.number = calleeNumber;
		record.date = startTime;
		record.formatDate = TimeUtil.parseDate2(startTime);
		record.duration = iDuration;
		record.formatDuration = record.formatDurationText(iDuration);
		record.inaccurateDuration = RecentCallRecord.convertDurationToInaccurate(iDuration);
		record.type = CallLog.Calls.OUTGOING_TYPE;
		saveRecentCallRecord(record);
	}

	/**
	 * Sums the rounded column over all app rows, so each call counts as whole minutes in
	 * milliseconds; calls of 61500 ms and 60000 ms give 120000 + 60000 = 180000, and an empty
	 * table gives 0.
	 */
	public long getAllVPCallsDuration() {
		long duration = 0;
		String[] projection = {RecentCallRecord.KEY_INACCURATE_DURATION};
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_CALL_LOG, projection, null, null, null, null, null);
		if (c != null) {
			int columnInacurateDuration = c.getColumnIndex(RecentCallRecord.KEY_INACCURATE_DURATION);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				duration += c.getLong(columnInacurateDuration);
				c.moveToNext();
			}
			c.close();
		}
		return duration;
	}

	/**
	 * Each record goes back to its source according to isCalledByApp: app rows are deleted from
	 * this table, and the others go through SystemCallLogHelper.
	 */
	public void deleteRecentCallRecords(List<RecentCallRecord> list) {
		for (RecentCallRecord record : list) {
			if (record.isCalledByApp) {
				deleteRecentCallRecord(record);
			} else {
				SystemCallLogHelper.deleteRecentCallRecord(context, record);
			}
		}
	}

	private void deleteRecentCallRecord(RecentCallRecord record) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches on number and date together, so every app row that shares both values is
		// removed, not just one.
		String whereClause = String.format("%s = ? AND %s = ?", "number", "date");
		// The date is passed as decimal text because selection arguments are strings.
		String[] selectionArgs = new String[]{record.number, record.date + ""};
		db.delete(TABLE_CALL_LOG, whereClause, selectionArgs);
	}

}
