/*
 * Checks the contact features end to end on a fixed sample phone book: loading with numbers and
 * pinyin, reloads after a provider change, the lettered list and side bar, search, the detail
 * screen and SMS invites. Each test first calls loaded, which fills the sample contacts plus any
 * extra names and waits until UApplication holds a list. Screens are then opened through
 * contactsTab or inviteScreen. Lists are compared as text through rows, where catalog entries
 * appear as their letter in brackets and contacts appear as their name.
 */
package com.pingan.pavoipphone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.ui.activities.CallActivity;
import com.pingan.pavoipphone.ui.activities.ContactCheckActivity;
import com.pingan.pavoipphone.ui.activities.EarnTelephoneFareActivity;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.ui.activities.PersonalInfoActivity;
import com.pingan.widget.MySideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;
import standin.host.HostProviders;
import standin.providers.ContactsProvider;

/** Issue 4's jobs from the start, on the sample contacts in the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** Stand-ins up, sample contacts in, the services that UApplication started run, contacts loaded. */
    static UApplication loaded(String... extraNames) throws Exception {
        Host.startStandIns();
        HostProviders.fillSamples();
        // Each extra name gets its own number by appending its index. With twelve names the
        // numbers run from 15000000000 to 150000000011, so none repeat.
        for (int i = 0; i < extraNames.length; i++) {
            ContactsProvider.addContact(extraNames[i], "1500000000" + i);
        }
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        // Contacts load in the background, so the test polls until getContacts stops returning
        // null and fails after the 10000 limit.
        assertTrue(Host.waitFor(() -> app.getContacts() != null, 10000));
        return app;
    }

    @Test
    public void contactsLoadWithNumbersAndPinyinAndReloadOnChange() throws Exception {
        UApplication app = loaded();
        // The order follows the pinyin sort: the digit-led name comes first, then LiSi, Tom and
        // ZhangSan.
        assertEquals("[10086, 李四, Tom, 张三]", rows(app.getContacts()));
        Contact lisi = app.getContacts().get(1);
        assertEquals(Arrays.asList("13800000002", "02088880000"), lisi.getContactNumbers());
        Contact zhang = app.getNumberContactMap().get("13800000001");
        // On a phone keypad, Z9 h4 a2 n6 g4 S7 a2 n6 gives 94264726, and the initials Z and S give
        // 97.
        assertEquals("ZhangSan ZS 94264726 97", zhang.getPinYin() + " " + zhang.getFirstLetters() + " "
                + zhang.getFormattedNumber() + " " + zhang.getFirstLetterNumber());

        ContactsProvider.addContact("王五", "13700000005");
        // The provider change starts a reload. 王五 sorts as WangWu between Tom and ZhangSan, which
        // puts it at index 3.
        assertTrue(Host.waitFor(() -> app.getContacts().size() == 5, 10000));
        assertEquals("王五", app.getContacts().get(3).getContactName());
    }

    @Test
    public void aReloadThatIsReplacedPublishesNothing() throws Exception {
        UApplication app = loaded();
        List<Runnable> tasks = new ArrayList<Runnable>(); // each load runs when the test says
        // Background loads are queued in tasks instead of running, so the test decides when and in
        // what order each runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ContactsProvider.addContact("Amy", "13700000005");
        ContactsProvider.addContact("Bob", "13700000006"); // before the first change's load has run
        assertTrue(Host.waitFor(() -> tasks.size() == 2, 10000));
        // The first load has been replaced by the second change, so running it must leave the
        // earlier four contacts in place.
        tasks.get(0).run();
        assertEquals(4, app.getContacts().size());
        tasks.get(1).run();
        // The last load publishes both Amy and Bob: 4 + 2 = 6.
        assertEquals(6, app.getContacts().size());
    }

    private static MainActivity contactsTab() {
        // START_FLAG is set to true. The R.id.user click then switches Main to the contacts tab,
        // and settle lets the list lay out.
        MainActivity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.START_FLAG, true));
        main.findViewById(R.id.user).performClick();
        Host.settle(200);
        return main;
    }

    @Test
    public void listHasLetterSectionsAndSideBarJumps() throws Exception {
        String[] zs = new String[12];
        for (int i = 0; i < zs.length; i++) {
            zs[i] = "Zoe" + (char) ('a' + i);
        }
        // Twelve Zoe names make the list long enough for it to scroll the [T] section to the top.
        loaded(zs);
        MainActivity main = contactsTab();
        ListView list = main.findViewById(R.id.lvShow);
        assertTrue(rows(list.getAdapter()).startsWith("[[#], 10086, [L], 李四, [T], Tom, [Z], 张三, Zoea, Zoeb"));

        MySideBar bar = main.findViewById(R.id.mySideBar);
        assertTrue(bar.getHeight() > 0);
        // The side bar has 27 equal slots, # followed by A to Z. T has index 20, so 20.5/27 of the
        // height is the middle of its slot.
        float y = bar.getHeight() * 20.5f / 27; // "#", A..Z: T is the 21st
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        Host.settle(100);
        TextView overlay = main.findViewById(R.id.tvLetter);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("T", overlay.getText().toString());
        // Position 4 is the [T] label in the row order [#], 10086, [L], 李四, [T].
        assertEquals(4, list.getFirstVisiblePosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the overlay hides after 1 s
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void emptyPhoneBookShowsNoContacts() throws Exception {
        // No sample contacts are filled here, so the list that loads is empty and the tab shows
        // its empty text.
        Host.startStandIns();
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        assertTrue(Host.waitFor(() -> app.getContacts() != null, 10000));
        assertTrue(Host.screen(contactsTab()).contains("没有联系人"));
    }

    @Test
    public void searchHighlightsTheMatchShowsNoMatchAndCancelClears() throws Exception {
        loaded();
        MainActivity main = contactsTab();
        ListView list = main.findViewById(R.id.lvShow);
        EditText field = main.findViewById(R.id.etSearch);
        main.findViewById(R.id.fake_edit).performClick();
        // Clicking the fake edit field flips the ViewFlipper to child 1, which holds the real
        // search field.
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.edit_flipper)).getDisplayedChild());

        // zs matches the initials Z and S of ZhangSan at positions 0 and 5, and the result keeps
        // its [Z] section label.
        field.setText("zs");
        assertEquals("[[Z], 张三]", rows(list.getAdapter()));
        Contact hit = (Contact) list.getAdapter().getItem(1);
        assertEquals("LeadingLetter [0, 5]", hit.getMatchType() + " " + hit.getMatchPositions());
        Host.settle(100);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.matchText).getVisibility());

        // A digit query also matches inside numbers. 8888 occurs in 李四's second number, which the
        // screen then shows.
        field.setText("8888");
        Host.settle(100);
        assertTrue(Host.screen(main).contains("02088880000"));

        field.setText("xyz");
        assertTrue(Host.screen(main).contains("没有匹配的联系人"));

        // Cancel clears the field, flips back to child 0 and restores all 8 rows: four labels and
        // four contacts.
        main.findViewById(R.id.cancel_edit).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.edit_flipper)).getDisplayedChild());
        assertEquals(8, list.getAdapter().getCount());
    }

    @Test
    public void detailShowsNumbersAndCallsByDayAndANumberCalls() throws Exception {
        UApplication app = loaded();
        // Stores a 61000 ms call from one minute ago, which the detail screen is expected to show
        // as 1分1秒.
        DBHelper.getInstance(app).saveRecentCallRecord("李四", "13800000002", System.currentTimeMillis() - 60000, 61000);
        MainActivity main = contactsTab();
        ListView list = main.findViewById(R.id.lvShow);
        // Row 3 is 李四, after [#], 10086 and [L].
        list.performItemClick(list.getChildAt(3), 3, 3);
        Activity detail = Host.follow();
        assertTrue(detail instanceof PersonalInfoActivity);
        Host.settle(100);
        String screen = Host.screen(detail);
        for (String shown : new String[] {"李四", "13800000002", "02088880000", "通话记录", "今天", "昨天", "1分1秒"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        ListView numbers = detail.findViewById(R.id.calllog_list);
        // Child 2 of the numbers list is expected to carry 02088880000. Clicking it starts
        // CallActivity with that number in its extras.
        numbers.performItemClick(numbers.getChildAt(2), 2, 2);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(String.valueOf(call.getExtras()).contains("02088880000"));
    }

    private static ContactCheckActivity inviteScreen() {
        EarnTelephoneFareActivity earn = Host.launch(EarnTelephoneFareActivity.class);
        // The SMS share entry opens ContactCheckActivity, which Host.follow picks up as the next
        // started screen.
        earn.findViewById(R.id.rl_share_sms).performClick();
        Activity check = Host.follow();
        Host.settle(100);
        return (ContactCheckActivity) check;
    }

    @Test
    public void inviteBySmsSelectsOneOrAll() throws Exception {
        UApplication app = loaded();
        ContactCheckActivity check = inviteScreen();
        ListView list = check.findViewById(R.id.lvShow);
        // The invite list has one row per number, so 李四 appears once for each of its two numbers.
        assertEquals("[[#], 10086, [L], 李四, 李四, [T], Tom, [Z], 张三]", rows(list.getAdapter()));
        assertTrue(list.getChildAt(2).isShown()); // the letter section's label
        Button invite = check.findViewById(R.id.bt_contact_check);
        // Child 4 is 李四's second row, for 02088880000. The button count becomes 1, and the SMS
        // goes only to that number.
        list.getChildAt(4).performClick();
        Host.settle(50);
        assertEquals("短信邀请 (1)", invite.getText().toString());
        invite.performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:02088880000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://share.example/vp"));

        check = inviteScreen();
        // Selecting all picks all five number rows. The recipients follow the list order, joined
        // by semicolons.
        assertTrue(Host.click(check, "全选"));
        invite = check.findViewById(R.id.bt_contact_check);
        assertEquals("短信邀请 (5)", invite.getText().toString());
        invite.performClick();
        assertEquals("smsto:10086;13800000002;02088880000;13900000003;13800000001",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void inviteAfterContactsChangeSendsTheChosenNumber() throws Exception {
        UApplication app = loaded();
        ContactCheckActivity check = inviteScreen();
        ListView list = check.findViewById(R.id.lvShow);
        ContactsProvider.addContact("Amy", "13700000005");
        // Amy adds an [A] label and its own row, taking the open list from 9 to 11 rows. The
        // screen therefore picks up the reload while it is shown.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 11, 10000));
        assertTrue(Host.click(check, "Amy"));
        check.findViewById(R.id.bt_contact_check).performClick();
        // The row clicked after the reload must send to Amy's number.
        assertEquals("smsto:13700000005", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static String rows(List<Contact> contacts) {
        List<String> out = new ArrayList<String>();
        for (Contact c : contacts) {
            // CatalogContract entries are section labels, so they are written as their catalog
            // letter in brackets.
            out.add(c instanceof CatalogContract ? "[" + c.getCatalog() + "]" : c.getContactName());
        }
        return out.toString();
    }

    private static String rows(ListAdapter adapter) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Every adapter item is cast to Contact, so this overload expects adapters whose items,
        // labels included, are all Contact.
        for (int i = 0; i < adapter.getCount(); i++) {
            contacts.add((Contact) adapter.getItem(i));
        }
        return rows(contacts);
    }
}
