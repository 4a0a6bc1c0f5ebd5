/*
 * Checks two rules of the main screen under Robolectric, with setup from MainJobsTest's helpers.
 * The first test writes timed calls into both the system call log and the app's own record store.
 * It then reads the grouped recent-call list back and compares its shape as a single string. The
 * second test signs in and opens the dial pad. It then enters a number and checks how many
 * contacts match and which digits of the first match are coloured.
 */
package com.pingan.pavoipphone.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.util.SystemCallLogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.providers.CallLogProvider;

/** The rules the recent calls and the T9 pad rest on: grouping of the two call logs, the "+86" retry. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    @Test
    public void runsOfOneNumberGroupNewestFirstAcrossBothLogs() throws Exception {
        MainJobsTest.freshStart();
        long now = System.currentTimeMillis();
        // Newest first, the timestamps run: 13800000001 in the system log, 13800000001 in the app
        // store (shown as "(vp)"), 10086, 13800000001 again, then the two empty numbers. So the
        // expected string shows three things. A run of one number merges across both logs. The
        // same number split off by another call starts its own group. Calls with an empty number
        // form no group at all. The test relies on both logs holding only these rows.
        CallLogProvider.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, now - 1000, 5);
        CallLogProvider.addCall("10086", CallLog.Calls.MISSED_TYPE, now - 3000, 0);
        CallLogProvider.addCall("13800000001", CallLog.Calls.OUTGOING_TYPE, now - 4000, 5);
        CallLogProvider.addCall("", CallLog.Calls.INCOMING_TYPE, now - 5000, 5);
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.saveRecentCallRecord("", "13800000001", now - 2000, 5000);
        db.saveRecentCallRecord("", "", now - 6000, 5000);

        List<String> groups = new ArrayList<String>();
        for (List<RecentCallRecord> group : SystemCallLogHelper.getGroupedCallRecords(RuntimeEnvironment.getApplication())) {
            StringBuilder sb = new StringBuilder();
            for (RecentCallRecord r : group) {
                sb.append(r.number).append(r.isCalledByApp ? "(vp) " : " ");
            }
            groups.add(sb.toString().trim());
        }
        assertEquals("[13800000001 13800000001(vp), 10086, 13800000001]", groups.toString());
    }

    @Test
    public void aTypedPlus86NumberMatchesWithoutItsPrefix() throws Exception {
        MainActivity main = MainJobsTest.signedIn("13800005101", 60, true);
        MainJobsTest.openPad(main);
        // The long press and five taps enter a number. Two contacts must match it, and the first
        // coloured span in the top row must cover exactly "138". That means the "+86" entered
        // first takes no part in the match.
        main.findViewById(R.id._4_2).performLongClick();
        for (int key : new int[] {R.id._3_2, R.id._2_3, R.id._1_1, R.id._1_3, R.id._3_2}) {
            MainJobsTest.tap(main, key);
        }
        ListView results = main.findViewById(R.id.contacts_list);
        assertEquals(2, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        TextView number = row.findViewById(R.id.number);
        Spanned text = (Spanned) number.getText();
        ForegroundColorSpan mark = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("138", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());
    }
}
