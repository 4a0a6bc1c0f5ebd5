package com.pingan.pavoipphone.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.ui.activities.AboutActivity;
import com.pingan.pavoipphone.ui.activities.CallActivity;
import com.pingan.pavoipphone.ui.activities.EarnTelephoneFareActivity;
import com.pingan.pavoipphone.ui.activities.FeedbackActivity;
import com.pingan.pavoipphone.ui.activities.ForgetPwdActivity;
import com.pingan.pavoipphone.ui.activities.LifeServiceActivity;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.ui.activities.PersonalInfoActivity;
import com.pingan.pavoipphone.ui.views.CircleScoreBar;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.host.Host;
import standin.host.HostProviders;
import standin.providers.CallLogProvider;
import standin.providers.ContactsProvider;
import standin.server.AccountApi;

/** Issue 5's jobs from the start: a signed-in account, the sample contacts and calls, one call the app made. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainJobsTest {
    /**
     * The twelve raw tone resources the pad's SoundPool loads; openPad reports them loaded in this
     * array's order.
     */
    static final int[] TONES = {R.raw.dtmf01, R.raw.dtmf02, R.raw.dtmf03, R.raw.dtmf04, R.raw.dtmf05, R.raw.dtmf06,
            R.raw.dtmf07, R.raw.dtmf08, R.raw.dtmf09, R.raw.dtmf011, R.raw.dtmf00, R.raw.dtmf010};

    /** Signs phone in (known to the account stand-in when minutes >= 0), fills the providers and opens Main. */
    static MainActivity signedIn(String phone, int minutes, boolean bonusTakenToday) throws Exception {
        freshStart();
        HostProviders.fillSamples();
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        String uid = uid(phone);
        // With minutes < 0 no account is created, so the app's minutes request gets no answer; the
        // unknown-ring test relies on this.
        if (minutes >= 0) {
            AccountApi.addUser(phone, "Pw123456", uid, minutes);
        }
        AccountKeeper.saveAccount(app, phone);
        AccountKeeper.savePassword(app, "Pw123456");
        AccountKeeper.saveUid(app, uid);
        // When false, no date is saved for today and MainActivity asks for the daily bonus on
        // launch.
        if (bonusTakenToday) {
            SharePreferenceUtil.setValue(app, phone + "nowDate", Tools.getNowDate());
        }
        // Saved as the app's own call: it started 120 s ago and lasted 125000 ms, shown as "2分5秒".
        // It joins the sample call to the same number in one group with count (2) and the vp icon.
        DBHelper.getInstance(app).saveRecentCallRecord("张三", "13800000001", System.currentTimeMillis() - 120000, 125000);
        assertTrue(Host.waitFor(() -> app.getNumberContactMap() != null, 10000));
        MainActivity main = Host.launch(new Intent(app, MainActivity.class).putExtra(MainActivity.START_FLAG, true));
        // Waits until the list has laid out at least one row, so callers can inspect it at once.
        assertTrue(until(() -> rows(main).size() > 0));
        return main;
    }

    /** Stand-ins up with empty providers, and no database left over from an earlier test's app. */
    static void freshStart() throws Exception {
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        Host.startStandIns();
    }

    static String uid(String phone) {
        // Derives a stable uid from the phone: "13800005008" gives "7" + "05008" = "705008". The
        // ring test adds an account later under the same uid.
        return "7" + phone.substring(6);
    }

    /** Runs the main looper, moving its clock on, until the condition holds (5 s at most). */
    static boolean until(BooleanSupplier condition) {
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 5000);
    }

    static RecentCallsFragment fragment(MainActivity main) {
        // The cast holds while the keyboard tab's fragment occupies the container, as it does
        // after signedIn.
        return (RecentCallsFragment) main.getSupportFragmentManager().findFragmentById(R.id.linearlayout_container);
    }

    /** Each recent-calls row that the list shows, as "name vp (count) duration". */
    static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.recent_calls_list);
        List<String> out = new ArrayList<String>();
        // Only laid-out children are read, not the whole adapter, and a missing list gives an
        // empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a name view, such as the header, are skipped.
            if (row.findViewById(R.id.name) == null) {
                continue;
            }
            TextView count = row.findViewById(R.id.call_count);
            // Builds "name", then " vp" if the vp icon shows, the count text if shown, then the
            // duration, for example "张三 vp (2) 2分5秒".
            out.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (row.findViewById(R.id.vp_icon).getVisibility() == View.VISIBLE ? " vp" : "")
                    + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : "")
                    + " " + ((TextView) row.findViewById(R.id.duration)).getText());
        }
        return out;
    }

    static Intent started(Class<? extends Activity> cls) {
        Intent found = null;
        // Every intent in the queue is consumed, matching or not; the last match wins and null
        // means none was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                found = i;
            }
        }
        return found;
    }

    static void tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        // Idling runs what the click posted, so the screen is settled when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean padOpen(MainActivity main) {
        return main.findViewById(R.id.t9_key_board).getVisibility() == View.VISIBLE;
    }

    /** Opens the pad and lets the host report each DTMF tone loaded, one after another as the app asks. */
    static void openPad(MainActivity main) {
        tap(main, R.id.keyboard);
        assertTrue(until(() -> padOpen(main)));
        // The fragment's private SoundPool field; its loaded callbacks let the pad play keys.
        Object pool = ReflectionHelpers.getField(fragment(main), "pool");
        for (int tone : TONES) {
            shadowOf((android.media.SoundPool) pool).notifyResourceLoaded(tone, true);
        }
    }

    @Test
    public void tabsSwitchAndDoubleBackExits() throws Exception {
        MainActivity main = signedIn("13800005001", 60, true);
        tap(main, R.id.user);
        assertNotNull(main.findViewById(R.id.lvShow));
        tap(main, R.id.setting);
        assertEquals("13800005001", ((TextView) main.findViewById(R.id.tvNumber)).getText().toString());
        tap(main, R.id.keyboard);
        assertNotNull(main.findViewById(R.id.recent_calls_list));

        // The first back press only shows the press-again toast; a second one finishes after the
        // looper idles.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recentCallsGroupedNewestFirstARowCallsAndTheIconOpensTheDetail() throws Exception {
        MainActivity main = signedIn("13800005002", 60, true);
        // Groups come newest first: the app's own call leads with vp and count (2), and a missed
        // call shows 未接 in place of a duration.
        assertEquals("[张三 vp (2) 2分5秒, 李四 30秒, Tom 未接]", rows(main).toString());

        ListView list = main.findViewById(R.id.recent_calls_list);
        // Position 1 is the first group because position 0 is the header; the click starts
        // CallActivity with that group's number.
        list.performItemClick(null, 1, 1);
        assertEquals("13800000001", started(CallActivity.class).getStringExtra("phoneNumber"));

        // Builds the second group's row directly from the adapter; its info icon starts
        // PersonalInfoActivity with the Contact under the "user" extra.
        View row = list.getAdapter().getView(2, null, list);
        row.findViewById(R.id.i_icon).performClick();
        Contact lisi = (Contact) started(PersonalInfoActivity.class).getSerializableExtra("user");
        assertEquals("李四", lisi.getContactName());
    }

    @Test
    public void longPressDeletesTheWholeGroupOfBothKinds() throws Exception {
        MainActivity main = signedIn("13800005003", 60, true);
        ListView list = main.findViewById(R.id.recent_calls_list);
        // The long-click listener is called directly for the first group; its dialog names the
        // group with its count.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertTrue(Host.screen(main).contains("张三 (2)"));
        assertTrue(Host.click(main, "删除"));
        assertTrue(until(() -> rows(main).size() == 2));
        assertEquals("[李四 30秒, Tom 未接]", rows(main).toString());
        // The app's saved record is deleted with the group, not only the call-log entry.
        assertTrue(DBHelper.getInstance(main).getAllRecentCallsByNumber("13800000001").isEmpty());
    }

    @Test
    public void listRefreshesWhenContactsLoadAndAfterACall() throws Exception {
        MainActivity main = signedIn("13800005004", 60, true);
        // A call-log entry for a number with no contact, 60 s ago and 5 s long; the pause and
        // resume below reload the list with it first.
        CallLogProvider.addCall("13700000009", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 5);
        // The pool is read before the pause so its state can be checked after the resume replaced
        // it.
        Object tones = ReflectionHelpers.getField(fragment(main), "pool");
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        assertTrue(until(() -> rows(main).get(0).equals("13700000009 5秒")));
        assertEquals(0, (int) ReflectionHelpers.getField(tones, "mState")); // the tones of the last resume are released

        ContactsProvider.addContact("王五", "13700000009");
        // Adding a matching contact renames the row without another pause and resume.
        assertTrue(until(() -> rows(main).get(0).equals("王五 5秒")));

        // a call the app made: CallService saves it and says "refreshui"; the list reloads on return
        DBHelper.getInstance(main).saveRecentCallRecord("", "13900000003", System.currentTimeMillis(), 7000);
        main.sendBroadcast(new Intent("refreshui"));
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        // The saved name is empty, yet the row shows the sample contact's name for that number,
        // with vp because the app made the call, and 7000 ms as "7秒".
        assertTrue(until(() -> rows(main).get(0).equals("Tom vp 7秒")));
    }

    @Test
    public void dialPadTypesWithTonesMatchesEditsAndDials() throws Exception {
        MainActivity main = signedIn("13800005005", 60, true);
        openPad(main);
        // _3_3 plays dtmf09 and types 9, _2_1 plays dtmf04 and types 4, giving "94".
        tap(main, R.id._3_3);
        tap(main, R.id._2_1);
        Object pool = ReflectionHelpers.getField(fragment(main), "pool");
        assertTrue(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.dtmf09));
        assertTrue(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.dtmf04));
        assertNotNull(Host.find(main.getWindow().getDecorView(), "94"));
        ListView results = main.findViewById(R.id.contacts_list);
        // Child 1 of the flipper is the search results; its first row is the sample contact whose
        // number matches "94".
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.list_flipper)).getDisplayedChild());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("张三", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("13800000001", ((TextView) row.findViewById(R.id.number)).getText().toString());
        results.performItemClick(row, 0, 0);
        assertEquals("13800000001", started(CallActivity.class).getStringExtra("phoneNumber"));
        // Dialing from a result closes the pad.
        assertFalse(padOpen(main));

        openPad(main);
        tap(main, R.id._2_2);
        tap(main, R.id._2_2);
        tap(main, R.id._2_2);
        // "555" matches no contact, so child 3, the no-match view, is shown.
        assertEquals(3, ((ViewFlipper) main.findViewById(R.id.list_flipper)).getDisplayedChild());
        assertTrue(Host.screen(main).contains("没有匹配的联系人"));
        tap(main, R.id.delete);
        assertNotNull(Host.find(main.getWindow().getDecorView(), "55"));
        // A long press on delete clears every digit, and the dial button is disabled with nothing
        // typed.
        main.findViewById(R.id.delete).performLongClick();
        assertFalse(main.findViewById(R.id.dial).isEnabled());

        // A long press on _4_2 types "+", then _4_1, _4_3 and _1_1 type "*", "#" and "1", giving
        // "+*#1".
        main.findViewById(R.id._4_2).performLongClick();
        tap(main, R.id._4_1);
        tap(main, R.id._4_3);
        tap(main, R.id._1_1);
        assertTrue(main.findViewById(R.id.dial).isEnabled());
        tap(main, R.id.dial);
        assertEquals("+*#1", started(CallActivity.class).getStringExtra("phoneNumber"));
    }

    @Test
    public void withoutAMobileRadioThePadStillDials() throws Exception {
        MainActivity main = signedIn("13800005011", 60, true);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // No mobile network info at all, with Wi-Fi connected and active.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        openPad(main);
        tap(main, R.id._2_2);
        tap(main, R.id.dial);
        // _2_2 types "5", and the pad dials it even without a mobile radio.
        assertEquals("5", started(CallActivity.class).getStringExtra("phoneNumber"));
    }

    @Test
    public void padHidesByToggleByScrollAndByBack() throws Exception {
        MainActivity main = signedIn("13800005006", 60, true);
        openPad(main);
        tap(main, R.id.toggle_dial_panel);
        assertFalse(padOpen(main));

        openPad(main);
        ListView list = main.findViewById(R.id.recent_calls_list);
        // The list's private scroll listener is called with a touch-scroll state, as a finger drag
        // would.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertFalse(padOpen(main));

        openPad(main);
        // Back closes the open pad and leaves MainActivity running.
        main.onBackPressed();
        assertFalse(padOpen(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void ringsShowTheStandInsMinutesAndTheRingOpensTheirDialog() throws Exception {
        MainActivity main = signedIn("13800005007", 125, true);
        // One ring sits in the fragment's empty-list header and one in the list's header row; both
        // must show the server's 125 minutes.
        CircleScoreBar ring = fragment(main).getView().findViewById(R.id.empty_list_header).findViewById(R.id.circleScorebar);
        ListView list = main.findViewById(R.id.recent_calls_list);
        CircleScoreBar headerRing = list.getAdapter().getView(0, null, list).findViewById(R.id.circleScorebar);
        assertTrue(until(() -> (int) ReflectionHelpers.getField(headerRing, "progress") == 125));
        assertEquals(125, (int) ReflectionHelpers.getField(ring, "progress"));

        headerRing.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.tv_free_call_time);
        Spanned shown = (Spanned) text.getText();
        // The dialog's balance text marks the minute count with a colour span; the span must cover
        // exactly "125".
        ForegroundColorSpan mark = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals("125", shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString());
        assertEquals("您的剩余时长：125分钟", shown.toString());
        ListView from = dialog.findViewById(R.id.lv_call_duration_from);
        assertEquals("每天登录赠送20分钟", from.getAdapter().getItem(0));
    }

    @Test
    public void withoutAnAnswerTheRingIsUnknownAndATapAsksAgain() throws Exception {
        // No account behind this uid, so the minutes request fails, a toast says so and the ring
        // switches to unknown mode.
        MainActivity main = signedIn("13800005008", -1, true);
        ListView list = main.findViewById(R.id.recent_calls_list);
        CircleScoreBar ring = list.getAdapter().getView(0, null, list).findViewById(R.id.circleScorebar);
        assertTrue(until(() -> ShadowToast.showedToast("无法获取剩余时长")));
        assertTrue(ring.isUnknownMode());

        // Created under the same derived uid, so a tap on the ring asks again and now gets 42.
        AccountApi.addUser("13800005008", "Pw123456", uid("13800005008"), 42);
        ring.performClick();
        assertTrue(until(() -> (int) ReflectionHelpers.getField(ring, "progress") == 42));
        assertFalse(ring.isUnknownMode());
    }

    @Test
    public void dailyBonusIsGrantedOnceADay() throws Exception {
        MainActivity main = signedIn("13800005009", 60, false);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(Host.screen(main).contains("今日登录赠送您20分钟免费通话时长"));
        // The balance went from 60 to 80, so the bonus is 20 minutes.
        assertEquals(80, AccountApi.minutes("13800005009"));
        assertTrue(Host.click(main, "知道了"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a second resume that day asks nothing; with the day forgotten, the stand-in grants nothing more
        Host.launch(new Intent(main, MainActivity.class).putExtra(MainActivity.START_FLAG, true));
        // The saved date is overwritten with "0", so the app asks for today's bonus again on the
        // next launch.
        SharePreferenceUtil.setValue(main, "13800005009nowDate", "0");
        Host.launch(new Intent(main, MainActivity.class).putExtra(MainActivity.START_FLAG, true));
        // One second lets any bonus request and dialog appear before the checks.
        Host.settle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(80, AccountApi.minutes("13800005009"));
    }

    @Test
    public void settingsShowsTheAccountAndEachEntryOpensItsScreen() throws Exception {
        MainActivity main = signedIn("13800005010", 60, true);
        tap(main, R.id.setting);
        assertTrue(Host.screen(main).contains("13800005010"));
        tap(main, R.id.get_item);
        assertNotNull(started(EarnTelephoneFareActivity.class));
        tap(main, R.id.input_item);
        // Each tap is checked with started, which also drains the queue before the next tap; this
        // entry passes "SettingsFragment" as activityFlag.
        assertEquals("SettingsFragment", started(ForgetPwdActivity.class).getStringExtra("activityFlag"));
        tap(main, R.id.feedback_item);
        assertNotNull(started(FeedbackActivity.class));
        tap(main, R.id.rl_life_yellow_page);
        assertNotNull(started(LifeServiceActivity.class));
        tap(main, R.id.about);
        assertNotNull(started(AboutActivity.class));
    }
}
