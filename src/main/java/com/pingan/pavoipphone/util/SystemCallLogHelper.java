/*
 * Reads the device call log through the content resolver and turns each row into a
 * RecentCallRecord whose duration is in milliseconds. Before the full read, a small probe query
 * fetches the provider's column names, and if an m_content column exists, only rows where it is
 * null are kept. getGroupedCallRecords merges the system rows with the app's own records from
 * DBHelper, sorts them, splits them into runs of consecutive records with the same number, orders
 * the runs by their first record and keeps at most 200. deleteRecentCallRecord removes system rows
 * by number and exact date.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.RecentCallRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemCallLogHelper {
    private static final String TAG = "SystemCallLogHelper";

    // 判断系统通话记录表中是否存在m_content字段，存在时需将录音记录过滤掉
    private static boolean isHasMcontent(String[] colums) {
        // A null column array, as left when the probe query failed, counts as having no m_content
        // column.
        if(colums!=null){
            for (String colum : colums) {
                if ("m_content".equals(colum)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取系统通话记录
     *
     * @param context
     * @return
     */
    public static List<RecentCallRecord> getAllSystemRecentCallRecords(Context context) {
        List<RecentCallRecord> records = new ArrayList<RecentCallRecord>();
        Cursor cursor=null;
        try{
             // The limit is appended to the sort-order argument because query() takes no separate
             // limit parameter. Only the column names of this cursor are used.
             cursor= context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER+" limit 2 ");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        String cols[] = null;
        try {
            if(cursor!=null){
                cols = cursor.getColumnNames();
                // Closed at once because the same cursor variable is reassigned to the main query
                // below.
                cursor.close();
            }

            String[] projection = null;
            String selections = null;
            // The projection and the "m_content is null" filter are chosen together. Without the
            // column, selection stays null and every row is read.
            if (isHasMcontent(cols)) {
                projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,"m_content"};
                selections = "m_content is null ";
            } else {
                projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
            }
         cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    selections,
                    null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);

            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int callNumberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int callDateTimeIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                int callDurationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                int callTypeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    boolean hasName = true;
                    String name = cursor.getString(nameIndex);
                    String number = cursor.getString(callNumberIndex);
                    long date = cursor.getLong(callDateTimeIndex);
                    // DURATION is stored in seconds and is converted to milliseconds here, e.g. 65
                    // becomes 65000.
                    long duration = cursor.getLong(callDurationIndex) * 1000;
                    int type = cursor.getInt(callTypeIndex);

                    // Rows without a number are skipped. moveToNext must run before continue, or
                    // the loop would read the same row forever.
                    if (TextUtils.isEmpty(number)) {
                        cursor.moveToNext();
                        continue;
                    }

                    // An empty cached name is replaced by the number, and hasName records that the
                    // shown name is only the number.
                    if (TextUtils.isEmpty(name)) {
                        name = number;
                        hasName = false;
                    }

                    RecentCallRecord callRecord = new RecentCallRecord(name, number, date, duration, type);
                    callRecord.hasName = hasName;
                    records.add(callRecord);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return records;
    }

    /**
     * 根据一个电话号码查询系统通话记录
     *
     * @param context
     * @param cur_number
     * @return
     */
    public static List<RecentCallRecord> getSystemCallRecordsByNumber(Context context, String cur_number) {
      Cursor probeCursor=null;
      try{
          // A provider that rejects the limit leaves probeCursor null, as in the method above.
          probeCursor= context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER+" limit 2 ");
      }
      catch (Exception e){
          e.printStackTrace();
      }
        String cols[]=null;
        if(probeCursor!=null){
            cols = probeCursor.getColumnNames();
        }

        String selection=null;
       // isHasMcontent only returns true for non-null cols, so probeCursor was non-null on this
       // branch.
       if(isHasMcontent(cols)){
           probeCursor.close();
           selection = "number=? and m_content is null";
       }else{
           if (probeCursor != null) {
               probeCursor.close();
           }
           selection="number=?";
       }

        String[] projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};

        // Unlike the method above, this query is outside any try block, so a provider exception
        // reaches the caller.
        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                new String[]{String.valueOf(cur_number)},
                CallLog.Calls.DEFAULT_SORT_ORDER);

        List<RecentCallRecord> records = new ArrayList<RecentCallRecord>();
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int callDateTimeIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
            int callDurationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
            int callTypeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String name = cursor.getString(nameIndex);
                // Only a null name falls back to the number. Every record gets cur_number as its
                // number, not the stored value.
                if (name == null) {
                    name = cur_number;
                }
                long date = cursor.getLong(callDateTimeIndex);
                long duration = cursor.getLong(callDurationIndex) * 1000;
                int type = cursor.getInt(callTypeIndex);

                RecentCallRecord callRecord = new RecentCallRecord(name, cur_number, date, duration, type);
                records.add(callRecord);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return records;
    }


    /**
     * 根据某人名查询系统通话记录
     *
     * @param context
     * @param cur_name
     * @return
     */
    public static List<RecentCallRecord> getSystemCallRecordsByName(Context context, String cur_name) {
        String[] projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        // "name" is the column behind CACHED_NAME. The argument is wrapped in % for a substring
        // match, so any % or _ inside cur_name also act as wildcards.
        String selection = "name" + " like ?";

        Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                new String[]{"%" + cur_name + "%"},
                CallLog.Calls.DEFAULT_SORT_ORDER);

        List<RecentCallRecord> records = new ArrayList<RecentCallRecord>();
        if (cursor != null) {
            int callNumberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int callDateTimeIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
            int callDurationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
            int callTypeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String number = cursor.getString(callNumberIndex);
                long date = cursor.getLong(callDateTimeIndex);
                long duration = cursor.getLong(callDurationIndex) * 1000;
                int type = cursor.getInt(callTypeIndex);

                // Each record takes cur_name as its name instead of the row's stored name.
                RecentCallRecord callRecord = new RecentCallRecord(cur_name, number, date, duration, type);
                records.add(callRecord);

                cursor.moveToNext();
            }
            cursor.close();
        }
        return records;
    }

    /**
     * 机制：将系统和本地数据库通话记录合并后按时间排序，若号码与上一条不一样，就是新的分组
     *
     * @param context
     * @return
     */
    public static List<List<RecentCallRecord>> getGroupedCallRecords(Context context) {
        List<RecentCallRecord> allRecords = new ArrayList<RecentCallRecord>();
        List<RecentCallRecord> systemRecords = getAllSystemRecentCallRecords(context);
        allRecords.addAll(systemRecords);
        List<RecentCallRecord> cacheRecords = DBHelper.getInstance(context).getAllRecentCallRecords();
        allRecords.addAll(cacheRecords);
        // Both sources are merged before sorting, so one ordering by DATE_COMPARATOR decides where
        // a run of the same number starts and ends.
        Collections.sort(allRecords, RecentCallRecord.DATE_COMPARATOR);

        Map<String, List<RecentCallRecord>> groupedRecords = new HashMap<String, List<RecentCallRecord>>();

        final int MAX_COUNT = 200;

        int groupIndex = 0;
        String lastPhone = "";
        List<RecentCallRecord> curGroup = null;
        for (RecentCallRecord record : allRecords) {
            // lastPhone starts as "", so a leading record whose number is "" opens no group and is
            // not added. If a record has a null number, lastPhone becomes null and every later
            // record joins the current group.
            if (lastPhone != null && !lastPhone.equals(record.number)) {
                if (curGroup != null) {
                    // A closed group is keyed by the number of the record that opens the next
                    // group plus a counter. The underscore keeps these keys distinct from "1".
                    groupedRecords.put(String.format("%s_%d", record.number, groupIndex), curGroup);
                    groupIndex++;
                }
                curGroup = new ArrayList<RecentCallRecord>();
                lastPhone = record.number;
            }
            if (curGroup != null) {
                curGroup.add(record);
            }
        }
        // The last open group is never closed inside the loop, so it is stored here under the key
        // "1".
        if (allRecords.size() >= 1) {
            groupedRecords.put("1", curGroup);
        }
        List<List<RecentCallRecord>> allCallLog = new ArrayList<List<RecentCallRecord>>();
        allCallLog.addAll(groupedRecords.values());
        // Groups are ordered by their first record with the same comparator used for the records.
        Collections.sort(allCallLog, new Comparator<List<RecentCallRecord>>() {
            @Override
            public int compare(List<RecentCallRecord> lhs, List<RecentCallRecord> rhs) {
                return RecentCallRecord.DATE_COMPARATOR.compare(lhs.get(0), rhs.get(0));
            }
        });

        // Only the first 200 groups are kept. subList returns a view backed by the sorted list.
        if (allCallLog.size() > MAX_COUNT) {
            allCallLog = allCallLog.subList(0, MAX_COUNT);
        }

        return allCallLog;
    }

    /**
     * Deletes system call-log rows whose number and date both equal the record's. The date is
     * passed as its decimal string, and the number of deleted rows is only logged.
     */
    public static void deleteRecentCallRecord(Context context, RecentCallRecord record){
        String selection = String.format("%s = ? AND %s = ?",
                android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.DATE
        );
        String[] selectionArgs = new String[]{record.number, "" + record.date};
        int count = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, selectionArgs);
        Log.d(TAG, "delete call records count: " + count);
    }
}
