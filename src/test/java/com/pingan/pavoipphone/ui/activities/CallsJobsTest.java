/*
 * Robolectric tests that drive the calling side from sign-in to hang-up, against the SIP, XMPP and
 * account servers that Host.startStandIns brings up. account resets the database singleton and
 * UApplication's static flags, creates a user through AccountApi and saves its credentials. main
 * or signedIn then opens MainActivity, and signedIn returns only after SIP registration, XMPP
 * presence and isSDKinit all hold. Tests go on from there through CallActivity screens,
 * CallService and SIPCore, and share the number field and until, which advances the paused main
 * looper so delayed work runs while the servers answer. stopStack shuts the service, SIP and XMPP
 * after each test so the next test starts from an idle stack.
 */
package com.pingan.pavoipphone.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.sip.SIPCore;
import com.garlero.xmpp.XMPPConfig;
import com.garlero.xmpp.XMPPEngine;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.host.Host;
import standin.host.HostProviders;
import standin.server.AccountApi;
import standin.sip.SipServer;

/** Issue 6: SIP and XMPP sign-in, calls out and in, in-call controls, tel: links and kick-out, from the start. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {
    /**
     * Every account is created and saved with this password; one registration test overwrites the
     * saved copy afterwards to get a wrong-password refusal.
     */
    static final String PW = "Pw123456";
    /**
     * The tests read this application's contact map and pass it as the Context for AccountKeeper
     * and SharePreferenceUtil, while the login flags are static fields on UApplication.
     */
    final UApplication app = (UApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by account to the SIP and XMPP user name; the registration checks, the incoming INVITE
     * and the second XMPP login all address it.
     */
    String number;

    /** The stand-ins up, an account known to them and saved as after a login (minutes < 0: a SIP number they do not know). */
    void account(String phone, int minutes) throws Exception {
        // Clearing the static instance makes DBHelper.getInstance open a new database for this
        // test's application instead of reusing one bound to an earlier test's context.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        Host.startStandIns();
        HostProviders.fillSamples();
        // Static, and set to true by the keepalive test to make the SIP server stop answering; it
        // must be reset or later registrations would get no reply.
        SipServer.silent = false;
        // The three static flags go back to a fresh-start state so MainActivity logs in and starts
        // the SDK again; signedIn waits for isSDKinit to turn true.
        UApplication.isLogin = false;
        UApplication.isSDKinit = false;
        UApplication.isFirstCallback = true;
        // Math.max keeps the account known to AccountApi even for minutes < 0; such an account is
        // created with 0 minutes.
        String uid = AccountApi.addUser(phone, PW, null, Math.max(minutes, 0));
        number = AccountApi.number(phone);
        // A negative minutes value replaces the number with one built around the uid: if addUser
        // returned "123", the number becomes "950131239". The SIP server does not know it, so the
        // registration test sees the account-does-not-exist toast.
        if (minutes < 0) {
            number = "95013" + uid + "9";
        }
        AccountKeeper.saveAccount(app, phone);
        AccountKeeper.savePassword(app, PW);
        AccountKeeper.saveUid(app, uid);
        AccountKeeper.saveNumber(app, number);
        SharePreferenceUtil.setValue(app, phone + "nowDate", Tools.getNowDate()); // today's login bonus taken
        // MainActivity is launched only after the application has built its number-to-contact map
        // from the sample providers, so screens can resolve names.
        assertTrue(Host.waitFor(() -> app.getNumberContactMap() != null, 10000));
    }

    /**
     * Opens MainActivity with START_FLAG set, the same intent the other suites use for a signed-in
     * start.
     */
    MainActivity main() {
        return Host.launch(new Intent(app, MainActivity.class).putExtra(MainActivity.START_FLAG, true));
    }

    /**
     * Fails the test through assertTrue unless the SIP server lists the number as registered, the
     * XMPP engine is online and the SDK flag is set within until's 10 s.
     */
    MainActivity signedIn(String phone, int minutes) throws Exception {
        account(phone, minutes);
        MainActivity main = main();
        assertTrue(until(() -> SipServer.registered(number) && online() && UApplication.isSDKinit));
        return main;
    }

    /** CallActivity for a number, as CallActivity.actionStart opens it. */
    CallActivity dial(String to) {
        // The action "action_call" and the "phoneNumber" extra are what CallActivity reads; a
        // recent-calls row starts it with the same extra.
        return Host.launch(new Intent(app, CallActivity.class).setAction("action_call").putExtra("phoneNumber", to));
    }

    /**
     * The engine is null before the first login, so the null check lets the logout and kick-out
     * tests ask for the state at any time.
     */
    static boolean online() {
        return XMPPEngine.getXMPPEngine() != null && XMPPEngine.getXMPPEngine().isOnline();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    static boolean until(BooleanSupplier condition) {
        // Each poll first moves the main looper's virtual clock 50 ms, so a once-a-second call
        // counter advances about every 20 polls; waiting ends when the condition holds or after
        // Host.waitFor's 10000 ms limit.
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Every text that the view shows, now and from now on, in order (repeats once). */
    static List<String> shown(Activity activity, int id) {
        // CopyOnWriteArrayList lets callers read and iterate the list while the watcher appends to
        // it.
        List<String> texts = new CopyOnWriteArrayList<String>();
        TextView view = activity.findViewById(id);
        // The current text is recorded only when non-empty, so a view that starts blank adds no
        // empty entry.
        if (view.length() > 0) {
            texts.add(view.getText().toString());
        }
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // A text equal to the last one recorded is skipped: "00:01", "00:01", "00:02" is
                // stored as two entries. A value that comes back after a different one is added
                // again.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }

    static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @After
    public void stopStack() {
        Host.service(CallService.class).onDestroy(); // as Android ends the app's service; its keepalive timer stops
        // The SIP stack is stopped only if SIPConfig got a context, which happens once this test's
        // run has configured SIP.
        if (com.garlero.sip.SIPConfig.getInstance().getContext() != null) {
            SIPCore.getInstance().stop();
        }
        // The call state is static; left at CALLSTATE_ON, the next test's SIPCore.call would be
        // refused with -1, as the second-dial test shows.
        SIPCore.callState = SIPCore.CALLSTATE_IDLE;
        if (XMPPEngine.getXMPPEngine() != null) {
            XMPPEngine.getXMPPEngine().stop();
        }
        // Removes the sine-wave microphone source that the voice test installs.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void signsInKeepsAliveAndGoesOfflineAfterALostRefresh() throws Exception {
        signedIn("13600000001", 60);
        CallService service = Host.service(CallService.class);
        assertTrue(service.alreadyLogined());
        assertFalse(CallService.isOffline());

        // The log size before the keepalive is the baseline, so only REGISTER entries sent after
        // it count.
        int registers = SipServer.log.size();
        // The service's private VoIP controller is read by reflection so keepalive can be called
        // now instead of waiting for the service's own timer.
        com.garlero.sip.VoIPController controller = ReflectionHelpers.getField(service, "mVoIPController");
        controller.keepalive();
        assertTrue(until(() -> SipServer.log.subList(registers, SipServer.log.size()).contains("REGISTER")));

        // From here the SIP server leaves requests unanswered, so this refresh REGISTER is lost.
        SipServer.silent = true;
        controller.keepalive();
        // Waits up to 12 s for SIPCore to report itself unregistered after the unanswered refresh.
        assertTrue(Host.waitFor(() -> !SIPCore.getInstance().isRegistered(), 12000));
        // Moves the main looper's clock 31 s on in one step, so anything posted with a delay up to
        // that has run before isOffline is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(CallService.isOffline());
    }

    @Test
    public void callsFromARecentCallsRowWithVoiceBothWaysAndSavesTheRecord() throws Exception {
        MainActivity main = signedIn("13600000002", 60);
        // The microphone source is a sine with an 8-sample period and amplitude 8000: samples at
        // 45° steps are 0, 5657, 8000, 5657, 0 and the negatives. Six of every eight exceed 4000
        // in magnitude. t keeps counting across reads, so the wave continues without a jump.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(t++ * 2 * Math.PI / 8));
                }
                return size;
            }
        });
        AtomicInteger loud = new AtomicInteger();
        // Each pair of played bytes is decoded as a little-endian 16-bit sample (low byte masked,
        // high byte shifted and sign-extended by the cast), and samples louder than 4000 are
        // counted as heard audio.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                if (Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))) > 4000) {
                    loud.incrementAndGet();
                }
            }
        });
        // Baseline of RTP packets received by the SIP server; the call must add more than 20.
        int in = SipServer.rtpIn.get();
        // Baseline of saved records for the dialled number; ending the call must add exactly one.
        int records = DBHelper.getInstance(app).getAllRecentCallsByNumber("13800000001").size();

        ListView list = main.findViewById(R.id.recent_calls_list);
        // Row 0 is the list header, so at least two items are needed before row 1, the first call
        // group, can be clicked.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 1);
        // Opened as Host.launch does, with the texts watched from its creation on.
        ActivityController<CallActivity> opening = Robolectric.buildActivity(CallActivity.class,
                Host.started(CallActivity.class, 10000)).create();
        CallActivity call = opening.get();
        List<String> shown = shown(call, R.id.contact_time);
        // The remaining lifecycle steps match a full launch; they run after the watcher is
        // attached, so the ringing text set on start or resume is recorded first.
        opening.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // The counter showing "00:02" means the call has been connected for two counted seconds.
        assertTrue(until(() -> shown.contains("00:02")));
        // The ringing text must be the first text shown and the connected text must follow; on
        // failure the whole recorded list is the assertion message.
        assertTrue(shown.toString(), shown.indexOf("对方振铃") == 0 && shown.contains("电话接通"));
        assertTrue(SipServer.log.contains("INVITE 13800000001"));
        // Voice both ways: over 20 new RTP packets reached the server from the sine source, and
        // over 100 loud samples came back out of AudioTrack.
        assertTrue(until(() -> SipServer.rtpIn.get() - in > 20 && loud.get() > 100));

        call.findViewById(R.id.call_end).performClick();
        // Hanging up must leave BYE as the SIP server's last log entry.
        assertTrue(until(() -> SipServer.log.get(SipServer.log.size() - 1).equals("BYE")));
        // Two seconds of main-looper time let the post-call cost toast be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The toast uses a custom view; the cost sits on its second text line.
        TextView cost = ShadowToast.getLatestToast().getView().findViewById(R.id.content_second_line);
        assertEquals("本次通话原价0.5元，免费", cost.getText().toString());
        // onDestroy runs before the count check, and the test expects the new record to be saved
        // by then.
        new Instrumentation().callActivityOnDestroy(call);
        assertEquals(records + 1, DBHelper.getInstance(app).getAllRecentCallsByNumber("13800000001").size());
        // Clears the audio-data listener so later tests' playback is not counted here.
        ShadowAudioTrack.resetTest();
    }

    @Test
    public void registrationRefusalsAreActedOnAsMainActivityDoes() throws Exception {
        // With minutes -1 the saved SIP number is unknown to the server, so MainActivity's
        // registration gets a does-not-exist refusal.
        account("13600000003", -1);
        main();
        assertTrue(until(() -> ShadowToast.showedToast("账号不存在")));

        // account runs again in the same test, resetting the database and the login flags before
        // the second launch.
        account("13600000004", 60);
        // The saved password no longer matches the server's, so registration is refused.
        // MainActivity then shows its wrong-password toast, opens LoginActivity and clears the
        // saved password to "".
        AccountKeeper.savePassword(app, "Wrong999");
        main();
        assertTrue(until(() -> ShadowToast.showedToast("账号或密码错误，请重新登录")));
        assertEquals(LoginActivity.class, Host.awaitActivity(LoginActivity.class, 10000).getClass());
        assertEquals("", AccountKeeper.getPassword(app));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        signedIn("13600000005", 60);
        // "12" is refused before any SIP request, with the invalid-number toast.
        dial("12");
        assertTrue(until(() -> ShadowToast.showedToast("号码无效，请检查后重拨")));
        // Adding the negative of the current balance brings the account to 0 minutes, so the next
        // dial is refused for lack of minutes.
        AccountApi.addMinutes("13600000005", -AccountApi.minutes("13600000005"));
        dial("13800000002");
        assertTrue(until(() -> ShadowToast.showedToast("您的剩余通话时长不足，请充值或赚取话费后再拨打")));
    }

    @Test
    public void inCallMuteSpeakerDtmfAndRecentCallsPanel() throws Exception {
        signedIn("13600000006", 60);
        CallService service = Host.service(CallService.class);
        CallActivity call = dial("13800000001");
        // The watcher is attached right after launch, so the connected text is caught as soon as
        // the call is answered.
        List<String> shown = shown(call, R.id.contact_time);
        assertTrue(until(() -> shown.contains("电话接通")));

        call.findViewById(R.id.mute).performClick();
        call.findViewById(R.id.hands_free).performClick();
        // Mute is read from CallService and the speaker from AudioManager, so both controls must
        // reach the service and the system.
        assertTrue(service.isMute());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // Opens the in-call keypad; typed keys are shown in the contact-name view in place of the
        // name.
        call.findViewById(R.id.keyboard).performClick();
        call.findViewById(R.id.btn_5).performClick();
        call.findViewById(R.id.btn_pound).performClick();
        assertEquals("5#", text(call, R.id.contact_name));
        // Each key is also sent to the SIP server as DTMF; its collected digits must end with the
        // same "5#".
        assertTrue(until(() -> SipServer.dtmf.toString().endsWith("5#")));

        // The recent-calls panel opens over the call screen with at least one row from the sample
        // data.
        call.findViewById(R.id.recent_calls).performClick();
        ListView list = call.findViewById(R.id.recent_calls_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getCount() > 0);
        call.findViewById(R.id.call_end).performClick();
        assertTrue(until(call::isFinishing));
    }

    @Test
    public void aKeyPressedBeforeTheServiceConnectsIsShown() throws Exception {
        signedIn("13600000011", 60);
        // Without isSDKinit the screen waits for the SDK broadcast before binding to CallService,
        // so the key below is pressed with no service connected.
        UApplication.isSDKinit = false; // the SDK still starting, as while the contacts load: the screen binds on its broadcast
        CallActivity call = dial("13800000001");
        call.findViewById(R.id.keyboard).performClick();
        call.findViewById(R.id.btn_5).performClick();
        assertEquals("5", text(call, R.id.contact_name));
        call.findViewById(R.id.call_end).performClick();
        // Checked without running the looper: the end button finishes the screen at once, bound or
        // not.
        assertTrue(call.isFinishing());
    }

    @Test
    public void aTurnedCallScreenStopsItsCounter() throws Exception {
        signedIn("13600000012", 60);
        // setup runs create, start, resume and makes the screen visible in one call.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class).setAction("action_call").putExtra("phoneNumber", "13800000001")).setup();
        CallActivity first = screen.get();
        List<String> shown = shown(first, R.id.contact_time);
        assertTrue(until(() -> shown.contains("00:01")));
        // After recreate, screen.get() returns the new instance while first still names the
        // destroyed one.
        screen.recreate(); // the phone turned: Android destroys the screen and makes it anew
        shadowOf(Looper.getMainLooper()).idle();
        // Waits 1.5 s of real time after the recreate before the check, so a counter tick still
        // pending on the old screen would show up.
        Thread.sleep(1500);
        // The old screen's handler must hold no pending counter message once it has been
        // destroyed.
        assertFalse(first.handler.hasMessages(CallActivity.MSG_COUNTER));
        screen.get().findViewById(R.id.call_end).performClick();
        assertTrue(until(screen.get()::isFinishing));
    }

    @Test
    public void aSecondDialLeavesTheLiveCallAndADialAfterStopStartsTheStackAgain() throws Exception {
        signedIn("13600000013", 60);
        CallActivity call = dial("13800000001");
        List<String> shown = shown(call, R.id.contact_time);
        assertTrue(until(() -> shown.contains("电话接通")));
        // A second call while one is live returns -1 and leaves the live call's state at
        // CALLSTATE_ON.
        assertEquals(-1, SIPCore.getInstance().call("13800000004"));
        assertEquals(SIPCore.CALLSTATE_ON, SIPCore.callState);
        call.findViewById(R.id.call_end).performClick();
        assertTrue(until(call::isFinishing));

        // After stop, call returns 0 and must start the SIP stack again by itself for its INVITE
        // to reach the server.
        SIPCore.getInstance().stop();
        assertEquals(0, SIPCore.getInstance().call("13800000005"));
        assertTrue(until(() -> SipServer.log.contains("INVITE 13800000005")));
    }

    @Test
    public void anIncomingInviteReachesOnEventCallIn() throws Exception {
        signedIn("13600000007", 60);
        CallService service = Host.service(CallService.class);
        // A one-element array gives the anonymous listener a slot it can write from inside.
        String[] caller = new String[1];
        service.setCallEventListener(new CallService.CallEventListener() {
            public void onEventCallIn(String from) {
                caller[0] = from;
            }

            public void onEventCallRing() {
            }

            public void onEventCallAnswer() {
            }

            public void onEventCallHungup() {
            }

            public void onEventCallFail() {
            }

            public void onEventCallEnd(int code) {
            }

            public void onEventCalleeNameUpdate(String name) {
            }
        });
        // The SIP server sends an INVITE from the given caller to this account's number and
        // returns true.
        assertTrue(SipServer.invite(number, "13700000001"));
        assertTrue(until(() -> "13700000001".equals(caller[0])));
        // Hanging up an unanswered incoming call must be answered with 486, SIP's Busy Here
        // response, logged by the server as "IN 486".
        service.hungup();
        assertTrue(until(() -> SipServer.log.contains("IN 486")));
    }

    @Test
    public void aTelLinkOpensCallActivityThroughSplashAndMain() throws Exception {
        // Only the account is saved; nothing is signed in, so the link must start the app's usual
        // path.
        account("13600000008", 60);
        // A tel: link with dashes aimed at CallActivity: with no running app the screen finishes
        // at once and hands off to SplashActivity.
        Activity link = Host.launch(new Intent(Intent.ACTION_CALL, Uri.parse("tel:138-0000-0003")).setClass(app, CallActivity.class));
        assertTrue(link.isFinishing());
        new Instrumentation().callActivityOnDestroy(link);
        assertTrue(Host.awaitActivity(SplashActivity.class, 10000) != null);
        assertTrue(Host.awaitActivity(MainActivity.class, 10000) != null);
        CallActivity call = Host.awaitActivity(CallActivity.class, 10000);
        // The dashes are gone from the number once MainActivity reopens the call screen.
        assertEquals("13800000003", text(call, R.id.contact_name));
        assertTrue(until(() -> SipServer.log.contains("INVITE 13800000003")));
        call.findViewById(R.id.call_end).performClick();
        assertTrue(until(call::isFinishing));
    }

    @Test
    public void xmppPingsAndASecondSignInKicksOut() throws Exception {
        MainActivity main = signedIn("13600000009", 60);
        // A ping counts as answered when the lost-ping counter is 0 and no ping id is left
        // waiting.
        XMPPEngine.getXMPPEngine().sendPingPacket();
        assertTrue(until(() -> XMPPConfig.lostPingPackegcount == 0 && XMPPConfig.pingMsgId.isEmpty()));

        // A second Smack connection to the same host and port, without TLS, logging in as the same
        // number and resource name; the server then ends the app's session.
        ConnectionConfiguration config = new ConnectionConfiguration(XMPPConfig.XMPP_HOST, XMPPConfig.XMPP_PORT, XMPPConfig.XMPP_HOST);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection other = new XMPPConnection(config);
        other.connect();
        other.login(number, XMPPConfig.getPassWord(), XMPPConfig.XMPP_RESOURCE_NAME);
        // MainActivity must show the signed-in-elsewhere text and the app's XMPP engine must be
        // offline.
        assertTrue(until(() -> Host.screen(main).contains("您的账号已在其他设备登录")));
        assertFalse(online());
        other.disconnect();
    }

    @Test
    public void exitLoginStopsSipAndXmpp() throws Exception {
        MainActivity main = signedIn("13600000010", 60);
        // The logout broadcast must unregister the number from the SIP server and take XMPP
        // offline.
        Tools.sendServiceLogoutBroadCast(main);
        assertTrue(until(() -> !SipServer.registered(number) && !online()));
    }
}
