/*
 * Runs the settings features against local servers: the About screen with its version check and
 * APK update, feedback sending and its limits, the yellow-page call paths, and the agreement page
 * reached from registration. Most tests go through settingsTab, which signs in, opens Main with
 * the server on version 1 and waits out Main's own check before switching to Settings. open and
 * laidOut then start an entry and idle until its layout settles. Dialogs and toasts are read
 * through Robolectric shadows, and started intents are drained from the application's shadow.
 */
package com.pingan.pavoipphone.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.PAConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

import standin.host.Host;
import standin.server.FeedbackApi;
import standin.server.LocalServer;
import standin.server.VersionApi;

/** Issue 8: About and update, feedback, life yellow pages and the agreement page. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {
    private static final String PHONE = "13900001111";
    /**
     * Serves the helpers and tests as the context for account storage, system services and the
     * record of started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed in and Main open (it starts its own update check). */
    private ActivityController<MainActivity> main() throws Exception {
        Host.startStandIns();
        AccountKeeper.saveAccount(app, PHONE);
        AccountKeeper.savePassword(app, "246810");
        // setup runs the lifecycle up to resume, then window focus is given. Running the started
        // services lets Main's update check happen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.START_FLAG, true)).setup().windowFocusChanged(true);
        Host.runStartedServices();
        return main;
    }

    /** Main open on the same version (its check says so) and its Settings tab shown. */
    private MainActivity settingsTab() throws Exception {
        // Version code 1 is not newer than the app, so Main's own check ends with the 已是最新版本
        // toast.
        VersionApi.setVersion(1, "1.0", false);
        MainActivity main = main().get();
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("已是最新版本"), 5000));
        // The toast record is cleared so later assertions see only toasts raised by the test
        // itself.
        ShadowToast.reset();
        main.findViewById(R.id.setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens a Settings entry; its screen is laid out (a frame passes). */
    private static <T extends Activity> T open(MainActivity main, int entry, Class<T> cls) {
        main.findViewById(entry).performClick();
        return laidOut(Host.awaitActivity(cls, 2000));
    }

    private static <T extends Activity> T laidOut(T screen) {
        // Idles the main looper 20 ms at a time until the decor view requests no layout, and fails
        // after 2000.
        assertTrue(Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !screen.getWindow().getDecorView().isLayoutRequested();
        }, 2000));
        return screen;
    }

    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the newest dialog exists, is showing, and holds a view with the given
        // text.
        return d != null && d.isShowing() && Host.find(d.getWindow().getDecorView(), text) != null;
    }

    /** The installer that the app started last for the downloaded APK, with the file's bytes checked. */
    private void assertInstallerStarted() throws Exception {
        Intent install = null;
        // Drains every started intent and keeps the last one with the APK MIME type, so intents
        // started earlier cannot hide the installer.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            if ("application/vnd.android.package-archive".equals(i.getType())) {
                install = i;
            }
        }
        assertNotNull("installer started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file the intent points at must hold exactly the bytes the server served.
        assertArrayEquals(VersionApi.apk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void aboutShowsVersionAndUpdatesToANewerOne() throws Exception {
        AboutActivity about = open(settingsTab(), R.id.about, AboutActivity.class);
        assertNotNull(Host.find(about.getWindow().getDecorView(), app.getString(R.string.app_name) + "  1.0"));
        // Code 2 is newer than the installed 1, so the next check offers the update dialog with
        // 1.1's notes.
        VersionApi.setVersion(2, "1.1", false);
        assertTrue(Host.click(about, "检查新版本"));
        assertTrue(Host.waitFor(() -> dialogShows("立即更新"), 5000));
        assertTrue(Host.screen(about).contains("1.1：修复了一些问题"));
        assertTrue(Host.click(about, "立即更新"));
        // A non-forced update leaves About open while the download runs.
        assertFalse(about.isFinishing());
        Host.completeDownloads();
        assertInstallerStarted();
    }

    @Test
    public void checkSaysLatestOrNothingOrOffline() throws Exception {
        MainActivity main = settingsTab();
        AboutActivity about = open(main, R.id.about, AboutActivity.class);
        Host.click(about, "检查新版本");
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("已是最新版本"), 5000));
        assertTrue(about.findViewById(R.id.about_check_new_btn).isEnabled());

        // The version file unreachable: the check ends without a word.
        ShadowToast.reset();
        // With the server stopped, the check must end without a toast or dialog. The server is
        // restarted in finally so the later steps still have it.
        LocalServer.stop();
        try {
            Host.click(about, "检查新版本");
            Host.settle(1000);
        } finally {
            LocalServer.start();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShows("立即更新"));

        // Offline: the black dialog, whose button opens the system settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AboutActivity offline = open(main, R.id.about, AboutActivity.class);
        Host.click(offline, "检查新版本");
        assertTrue(dialogShows(app.getString(R.string.no_network_tips)));
        Host.click(offline, "确定");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void versionCodeThatIsNoNumberEndsTheCheckWithoutACrash() throws Exception {
        AboutActivity about = open(settingsTab(), R.id.about, AboutActivity.class);
        // Port 0 lets the system choose a free port. The server answers with a version code that
        // is not an integer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> LocalServer.reply(ex, 200, "text/xml", "<Version><VersionCode value=\"1.1\"/></Version>"));
        server.start();
        // Map.put returns the previous URL, and finally puts that value back.
        String url = PAConfig.getConfigMap().put("versionFileUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception from the check's thread lands in crashes instead of ending the
        // run. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // where Android ends the app
        try {
            Host.click(about, "检查新版本");
            Host.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
            PAConfig.getConfigMap().put("versionFileUrl", url);
            server.stop(0);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void forcedUpdateStillInstallsAfterItsScreenCloses() throws Exception {
        // A forced update to code 3: Main shows the dialog itself and closes once the update
        // starts.
        VersionApi.setVersion(3, "2.0", true);
        ActivityController<MainActivity> main = main();
        assertTrue(Host.waitFor(() -> dialogShows("立即更新"), 5000));
        Host.click(main.get(), "立即更新");
        assertTrue(main.get().isFinishing());
        // Main is destroyed before the download completes, so the install step must not need Main
        // to be alive.
        main.pause().stop().destroy();
        Host.completeDownloads();
        assertInstallerStarted();
    }

    @Test
    public void failedDownloadShowsItsDialog() throws Exception {
        AboutActivity about = open(settingsTab(), R.id.about, AboutActivity.class);
        VersionApi.setVersion(2, "1.1", false);
        // No APK is served, so the download fails and the failure dialog appears instead of the
        // installer.
        VersionApi.setApkServed(false);
        Host.click(about, "检查新版本");
        assertTrue(Host.waitFor(() -> dialogShows("立即更新"), 5000));
        Host.click(about, "立即更新");
        Host.completeDownloads();
        assertTrue(dialogShows(app.getString(R.string.update_failed)));
    }

    @Test
    public void feedbackIsSentStoredAndClosed() throws Exception {
        FeedbackActivity feedback = open(settingsTab(), R.id.feedback_item, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("通话偶尔有回声");
        ((EditText) feedback.findViewById(R.id.feedback_number)).setText("qq 10001");
        // Counting first lets the new entry be found by index even when earlier tests already
        // stored feedback.
        int before = FeedbackApi.stored().size();
        Host.click(feedback, "提交");
        assertTrue(Host.waitFor(() -> dialogShows("提交成功，感谢您的反馈！"), 5000));
        List<Map<String, String>> stored = FeedbackApi.stored();
        assertEquals(before + 1, stored.size());
        Map<String, String> sent = stored.get(before);
        assertEquals("通话偶尔有回声", sent.get("feedBackinfo"));
        assertEquals("qq 10001", sent.get("contactInfo"));
        // The phone number comes from the saved account, not from the form.
        assertEquals(PHONE, sent.get("phoneNumber"));
        Host.click(feedback, "确定");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackChecksAndKeepsTheDraftWhenTheServerIsDown() throws Exception {
        MainActivity main = settingsTab();
        FeedbackActivity feedback = open(main, R.id.feedback_item, FeedbackActivity.class);
        EditText number = feedback.findViewById(R.id.feedback_number);
        EditText content = feedback.findViewById(R.id.feedback_content);
        Host.click(feedback, "提交");
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        // 601 copies of one character, one over the 600 limit.
        content.setText(new String(new char[601]).replace('\0', '长'));
        Host.click(feedback, "提交");
        assertEquals("反馈内容不能超过600字", ShadowToast.getTextOfLatestToast());
        // 34 characters: the field keeps 30 and shows the limit toast on input, with no submit
        // needed.
        number.setText("1234567890123456789012345678901234");
        assertEquals(30, number.getText().length());
        assertEquals("联系方式不能超过30个字", ShadowToast.getTextOfLatestToast());

        content.setText("服务器不在也要留住这句话");
        int before = FeedbackApi.stored().size();
        LocalServer.stop();
        try {
            Host.click(feedback, "提交");
            assertTrue(Host.waitFor(() -> ShadowToast.showedToast("网络超时，请稍后再试"), 5000));
        } finally {
            LocalServer.start();
        }
        // The timed-out submit stores nothing on the server.
        assertEquals(before, FeedbackApi.stored().size());
        // The draft must survive closing the screen and reappear when the screen is opened again.
        feedback.finish();
        FeedbackActivity again = open(main, R.id.feedback_item, FeedbackActivity.class);
        assertEquals("服务器不在也要留住这句话",
                ((EditText) again.findViewById(R.id.feedback_content)).getText().toString());
    }

    @Test
    public void yellowPageNumbersAreCalledThroughEachPath() throws Exception {
        LifeServiceActivity life = open(settingsTab(), R.id.rl_life_yellow_page, LifeServiceActivity.class);
        GridView grid = life.findViewById(R.id.gv_life_yellow_page);
        assertEquals(9, grid.getAdapter().getCount());
        String screen = Host.screen(life);
        assertTrue(screen, screen.contains("平安客服") && screen.contains("美食外卖"));
        // Item 0 opens LifeServiceCallNumberActivity with its own list of numbers.
        grid.performItemClick(null, 0, 0);
        LifeServiceCallNumberActivity numbers = laidOut(Host.awaitActivity(LifeServiceCallNumberActivity.class, 2000));
        ListView list = numbers.findViewById(R.id.lv_life_service);
        assertTrue(Host.screen(numbers).contains("个人寿险"));

        list.performItemClick(null, 0, 0); // 95511转1, online: a VoIP call
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("95511", call.getStringExtra("phoneNumber"));

        list.performItemClick(null, 8, 8); // 平安网上车险: the system dialer
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008895512", dial.getDataString());

        // With no network, an entry that went through VoIP while online falls back to the system
        // dialer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 1, 1); // 95511转6, offline: the dialer with 95511
        dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95511", dial.getDataString());
    }

    @Test
    public void agreementPageOpensFromRegisterAndGoesBack() throws Exception {
        Host.startStandIns();
        RegisterActivity register = Host.launch(RegisterActivity.class);
        register.findViewById(R.id.tv_private_service).performClick();
        PrivateAgreementActivity page = Host.awaitActivity(PrivateAgreementActivity.class, 2000);
        WebView web = page.findViewById(R.id.webView_private_agreement);
        // The page loads a fixed agreement URL into its WebView.
        assertEquals("http://txt.example/static/sem/service/services1.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(Host.click(page, "返回"));
        assertTrue(page.isFinishing());
    }
}
