/*
 * Flattens call records into a sectioned list. It sorts the records, buckets them by the string
 * TimeUtil.parseDate gives for each date, and emits each bucket as a DATE item, then its CALL
 * items, then a closing BLANK. Buckets keep the order in which they first appear after sorting.
 */
package com.pingan.pavoipphone.util;

import com.pingan.pavoipphone.model.ContactDetailItem;
import com.pingan.pavoipphone.model.RecentCallRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDetailHelper {
    public static List<ContactDetailItem> groupRecentCallRecords(List<RecentCallRecord> data) {
        List<ContactDetailItem> callLogList = new ArrayList<ContactDetailItem>();
        Map<String, List<RecentCallRecord>> callLogMap = new HashMap<String, List<RecentCallRecord>>();
        // Sorts the caller's list in place. A null list throws NullPointerException, and an empty
        // list gives an empty result.
        Collections.sort(data, RecentCallRecord.DATE_COMPARATOR);

        // HashMap has no order, so keyList records each date once, when first seen.
        List<String> keyList = new ArrayList<String>();
        for (RecentCallRecord rcl : data) {//按照日期分组
            String date = TimeUtil.parseDate(rcl.date);
            List<RecentCallRecord> logs = callLogMap.get(date);
            if (logs == null) {
                logs = new ArrayList<RecentCallRecord>();
                callLogMap.put(date, logs);
                keyList.add(date);
            }
            logs.add(rcl);
        }

        ContactDetailItem dateItem, blankItem;
        ContactDetailItem callItem;
        for (String date : keyList) {
            dateItem = new ContactDetailItem();
            dateItem.value = date;
            dateItem.type = ContactDetailItem.Type.DATE;
            callLogList.add(dateItem);

            List<RecentCallRecord> callLogs = callLogMap.get(date);
            for (RecentCallRecord cls : callLogs) {
                callItem = new ContactDetailItem();
                callItem.type = ContactDetailItem.Type.CALL;
                callItem.call = cls;
                callLogList.add(callItem);//实际数据
            }

            // Records A and B on one date and C on another give DATE, A, B, BLANK, DATE, C, BLANK.
            blankItem = new ContactDetailItem();
            blankItem.type = ContactDetailItem.Type.BLANK;
            callLogList.add(blankItem);//加一个空白
        }

        return callLogList;
    }
}
