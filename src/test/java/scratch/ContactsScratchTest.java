package scratch;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.util.SystemCallLogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.host.Host;
import standin.host.HostProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactsScratchTest {
    @Test
    public void t() throws Exception {
        Host.startStandIns();
        HostProviders.fillSamples();
        android.content.Context app = RuntimeEnvironment.getApplication();
        final int[] n = new int[1];
        app.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, new ContentObserver(null) {
            public void onChange(boolean b) { n[0]++; }
        });
        ContentValues v = new ContentValues();
        v.put("address", "13800000001"); v.put("body", "hi http://share.example/vp");
        System.out.println("XX inserted " + app.getContentResolver().insert(Uri.parse("content://sms/outbox"), v) + " notified " + n[0]);
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/outbox"), new String[]{"date", "address", "body"}, null, null, "_id desc limit 1");
        c.moveToNext();
        System.out.println("XX outbox " + c.getString(c.getColumnIndex("body")) + " " + c.getLong(0));
        List<List<RecentCallRecord>> g = SystemCallLogHelper.getGroupedCallRecords(app);
        System.out.println("XX groups " + g.size() + " first " + g.get(0).get(0).name + " " + g.get(0).get(0).number);
        DBHelper.getInstance(app).deleteRecentCallRecords(g.get(0));
        System.out.println("XX after delete " + SystemCallLogHelper.getGroupedCallRecords(app).size());
        System.out.println("XX byName " + SystemCallLogHelper.getSystemCallRecordsByName(app, "李").size());
    }
}
