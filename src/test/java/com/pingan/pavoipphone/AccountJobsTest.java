/*
 * Runs the account screens end to end under Robolectric. Each test launches an activity, types
 * into fields by id, taps views by their visible label, then waits for toasts, dialogs or started
 * activities. AccountApi on the local server holds users, SMS codes and password hashes, and the
 * assertions read these back. The server stores a password as the uppercase MD5 hex of the plain
 * text, while AccountKeeper keeps the plain password, account, uid and number. Each test uses its
 * own phone numbers, and setUp starts the local servers before every test.
 */
package com.pingan.pavoipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garlero.common.EncryptUtil;
import com.garlero.http.HTTPInterface;
import com.pingan.pavoipphone.ui.activities.AboutActivity;
import com.pingan.pavoipphone.ui.activities.FirstActivity;
import com.pingan.pavoipphone.ui.activities.ForgetPwdActivity;
import com.pingan.pavoipphone.ui.activities.GuideActivity;
import com.pingan.pavoipphone.ui.activities.HasModifyPwdActivity;
import com.pingan.pavoipphone.ui.activities.HasRegisterActivity;
import com.pingan.pavoipphone.ui.activities.HasResetPwdActivity;
import com.pingan.pavoipphone.ui.activities.LoginActivity;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.ui.activities.ModifyPwdActivity;
import com.pingan.pavoipphone.ui.activities.PrivateAgreementActivity;
import com.pingan.pavoipphone.ui.activities.RegisterActivity;
import com.pingan.pavoipphone.ui.activities.SplashActivity;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.server.AccountApi;
import standin.server.LocalServer;

/** The account jobs (PLAN 3, 5-9) from their screens, against the account API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Application context, used for the preferences AccountKeeper reads and for building intents.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        Host.startStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    /** Issue 2: a saved account that the server knows goes Guide → Splash → login → MainActivity. */
    @Test
    public void startWithSavedAccountGoesThroughSplashToMain() {
        AccountApi.addUser("13900000001", "pass1234");
        // With isFirstIn false and a saved login, the test expects Guide to hand over to Splash,
        // and Splash to log in and start Main.
        SharePreferenceUtil.setValue(app, "isFirstIn", false);
        saveLogin("13900000001", "pass1234");
        Host.launch(GuideActivity.class);
        assertNotNull(Host.awaitActivity(SplashActivity.class, 2000));
        assertNotNull(Host.started(MainActivity.class, 5000));
        // uid and number come from the server's login reply, so they must equal what AccountApi
        // issued for this phone.
        assertEquals(AccountApi.uid("13900000001"), AccountKeeper.getUid(app));
        assertEquals(AccountApi.number("13900000001"), AccountKeeper.getNumber(app));
    }

    /** Register from the welcome screen: code, countdown, Next, generated password dialog, Splash, Main. */
    @Test
    public void registerNewNumber() {
        String phone = "13900000002";
        Activity welcome = Host.launch(FirstActivity.class);
        assertTrue(Host.click(welcome, "注册"));
        RegisterActivity reg = Host.awaitActivity(RegisterActivity.class, 2000);
        getCode(reg, phone);
        awaitToast("短信发送成功");
        // Once the code is sent, the code button is disabled and shows its countdown.
        TextView verify = reg.findViewById(R.id.verify_get);
        assertFalse(verify.isEnabled());
        assertTrue(verify.getText().toString().endsWith("秒后重新获取"));
        // On this screen the pwd field holds the SMS code, here the last one AccountApi issued for
        // the phone.
        type(reg, R.id.pwd, AccountApi.lastCode(phone));
        assertTrue(Host.click(reg, "下一步"));
        assertTrue(Host.waitFor(() -> dialogText().contains("初始密码"), 5000));
        // The password is generated, not typed: it must be 6 characters long and appear in the
        // dialog.
        String pwd = AccountKeeper.getPassword(app);
        assertEquals(6, pwd.length());
        assertTrue(dialogText().contains(pwd));
        // The server holds the uppercase MD5 hex of that generated password.
        assertEquals(EncryptUtil.MD5(pwd).toUpperCase(), AccountApi.password(phone));
        assertTrue(Host.click(reg, "确定"));
        assertNotNull(Host.awaitActivity(SplashActivity.class, 2000));
        assertNotNull(Host.started(MainActivity.class, 5000));
    }

    /** Register's refusals: registered number overlay, wrong code, agreement, too many codes. */
    @Test
    public void registerRefusals() throws Exception {
        AccountApi.addUser("13900000003", "pass1234");
        RegisterActivity reg = Host.launch(RegisterActivity.class);
        getCode(reg, "13900000003");
        // A registered number shows the in-screen overlay with the number, rather than a send
        // confirmation.
        View overlay = reg.findViewById(R.id.registered_dialog);
        assertTrue(Host.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 3000));
        assertEquals("13900000003", text(reg, R.id.phonenum1));
        assertTrue(Host.click(reg, "直接登录"));
        assertEquals(View.GONE, overlay.getVisibility());
        // "直接登录" hides the overlay and starts LoginActivity.
        assertNotNull(Host.started(LoginActivity.class, 1000));

        // An unregistered number with a code that was never sent is refused, and the Next button's
        // label is restored.
        type(reg, R.id.phone_num, "13900000004");
        type(reg, R.id.pwd, "000000");
        assertTrue(Host.click(reg, "下一步"));
        awaitToast("验证码错误");
        assertEquals("下一步", text(reg, R.id.next));

        ((CheckBox) reg.findViewById(R.id.cb_agreement)).setChecked(false);
        // With the agreement unchecked, Next is refused by an immediate toast, so no wait is
        // needed.
        assertTrue(Host.click(reg, "下一步"));
        assertEquals("请先阅读并同意服务协议", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.click(reg, "《服务协议》"));
        assertNotNull(Host.started(PrivateAgreementActivity.class, 1000));

        // Uses up this number's code quota directly through HTTPInterface, so the next request
        // from the screen is refused.
        for (int i = 0; i < AccountApi.MAX_CODES; i++) {
            HTTPInterface.getInstance().getRegCode("13900000005");
        }
        getCode(reg, "13900000005");
        awaitToast("获取验证码次数过多，请稍后再试");
    }

    /** SMS-code login: Login's link opens Register in its login mode; a registered number signs in by code. */
    @Test
    public void smsCodeLogin() {
        String phone = "13900000006";
        AccountApi.addUser(phone, "pass1234");
        LoginActivity login = Host.launch(LoginActivity.class);
        assertTrue(Host.click(login, "短信验证码登录"));
        RegisterActivity reg = Host.awaitActivity(RegisterActivity.class, 1000);
        // Login mode is the same RegisterActivity, with its title changed and the agreement row
        // hidden.
        assertEquals("短信验证码登录", text(reg, R.id.title));
        assertEquals(View.GONE, reg.findViewById(R.id.ll_agreement).getVisibility());
        getCode(reg, phone);
        assertTrue(Host.waitFor(() -> reg.findViewById(R.id.registered_dialog).getVisibility() == View.VISIBLE, 3000));
        // For a registered number the overlay appears here too; "用验证码继续" dismisses it and keeps
        // the code flow.
        assertTrue(Host.click(reg, "用验证码继续"));
        type(reg, R.id.pwd, AccountApi.lastCode(phone));
        assertTrue(Host.click(reg, "登录"));
        assertTrue(Host.waitFor(() -> dialogText().contains("初始密码"), 5000));
        // Logging in by code also sets a new generated password, and the server then holds its
        // uppercase MD5.
        assertEquals(EncryptUtil.MD5(AccountKeeper.getPassword(app)).toUpperCase(), AccountApi.password(phone));
        assertTrue(Host.click(reg, "确定"));
        assertNotNull(Host.awaitActivity(SplashActivity.class, 2000));
        assertNotNull(Host.started(MainActivity.class, 5000));

        // Opened with the flag SmsCodeLoginActivity, Back only finishes the screen and starts no
        // welcome screen within 300 ms.
        RegisterActivity again = Host.launch(new Intent(app, RegisterActivity.class).putExtra("flag", "SmsCodeLoginActivity"));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(Host.started(FirstActivity.class, 300));
    }

    /** Login from the welcome screen: saves account, password, number and uid, then Main. */
    @Test
    public void login() {
        String phone = "13900000007";
        AccountApi.addUser(phone, "pass1234");
        Activity welcome = Host.launch(FirstActivity.class);
        assertTrue(Host.click(welcome, "登录"));
        LoginActivity login = Host.awaitActivity(LoginActivity.class, 2000);
        type(login, R.id.phone_num, phone);
        type(login, R.id.pwd, "pass1234");
        login.findViewById(R.id.login).performClick();
        assertNotNull(Host.started(MainActivity.class, 5000));
        // The account and password are saved as typed, and uid and number as the server issued
        // them.
        assertEquals(phone, AccountKeeper.getAccount(app));
        assertEquals("pass1234", AccountKeeper.getPassword(app));
        assertEquals(AccountApi.uid(phone), AccountKeeper.getUid(app));
        assertEquals(AccountApi.number(phone), AccountKeeper.getNumber(app));
    }

    /** Login's errors under the fields, the clear icon, the forgotten-password link and Back. */
    @Test
    public void loginErrorsAndLinks() {
        AccountApi.addUser("13900000008", "pass1234");
        LoginActivity login = Host.launch(LoginActivity.class);
        // Empty phone, empty password, wrong password and unknown user each show their message in
        // error_pwd; see assertLoginError.
        assertLoginError(login, "", "x", "手机号码不能为空");
        assertLoginError(login, "13900000008", "", "密码不能为空");
        assertLoginError(login, "13900000008", "wrong99", "密码错误");
        assertLoginError(login, "13900000099", "pass1234", "该用户不存在");

        // The last phone typed is not empty, so the clear icon shows; tapping it empties the field
        // and hides the icon.
        View clear = login.findViewById(R.id.delete_icon);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", text(login, R.id.phone_num));
        assertEquals(View.GONE, clear.getVisibility());

        assertTrue(Host.click(login, "忘记密码？"));
        Intent forget = Host.started(ForgetPwdActivity.class, 1000);
        assertEquals("LoginActivity", forget.getStringExtra("activityFlag"));
        login.onBackPressed();
        assertNotNull(Host.started(FirstActivity.class, 1000));
    }

    /** Forgotten password from Login: code (wrong, then right), rules for the new one, eye, set, Splash. */
    @Test
    public void forgottenPassword() {
        String phone = "13900000010";
        AccountApi.addUser(phone, "oldpass1");
        // activityFlag "LoginActivity" opens the reset as reached from Login.
        ForgetPwdActivity forget = Host.launch(new Intent(app, ForgetPwdActivity.class).putExtra("activityFlag", "LoginActivity"));
        getCode(forget, phone);
        awaitToast("短信发送成功");
        type(forget, R.id.pwd, "000000");
        assertTrue(Host.click(forget, "下一步"));
        awaitToast("验证码错误");
        type(forget, R.id.pwd, AccountApi.lastCode(phone));
        assertTrue(Host.click(forget, "下一步"));
        // Only the correct code opens HasModifyPwdActivity for the new password.
        HasModifyPwdActivity set = Host.awaitActivity(HasModifyPwdActivity.class, 3000);

        EditText pwd = set.findViewById(R.id.pwd);
        // The eye toggle switches the field to plain text input.
        set.findViewById(R.id.checked).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        // Each rule is refused on its own: "12345" has 5 characters, below 6; Chinese characters
        // are refused; "000010" equals the last six digits of 13900000010.
        assertSetPwdToast(set, "12345", "密码长度应为6-16位");
        assertSetPwdToast(set, "密码密码密码", "密码不能含有中文");
        assertSetPwdToast(set, "000010", "密码不能为手机号后6位");
        type(set, R.id.pwd, "newpass88");
        assertTrue(Host.click(set, "确认修改"));
        // Success leads to Splash, with the new hash on the server and the plain new password in
        // AccountKeeper.
        assertNotNull(Host.awaitActivity(SplashActivity.class, 4000));
        assertEquals(EncryptUtil.MD5("newpass88").toUpperCase(), AccountApi.password(phone));
        assertEquals("newpass88", AccountKeeper.getPassword(app));
    }

    /** The reset reached from Settings and from the kick-out dialog has its layouts; Back there goes to the welcome screen. */
    @Test
    public void forgottenPasswordFromSettingsAndKickOut() {
        // Both flags show the reset title and a HasModifyPwdActivity layout with has_btn. After
        // the two Backs, FirstActivity must have been started.
        for (String flag : new String[] {"SettingsFragment", "MainActivity"}) {
            Activity forget = Host.launch(new Intent(app, ForgetPwdActivity.class).putExtra("activityFlag", flag));
            assertEquals("重置密码", text(forget, R.id.resetpwd_title));
            Activity set = Host.launch(new Intent(app, HasModifyPwdActivity.class)
                    .putExtra("activityFlag", flag).putExtra("phone", "13900000011"));
            assertNotNull(set.findViewById(R.id.has_btn));
            forget.onBackPressed();
        }
        assertNotNull(Host.started(FirstActivity.class, 1000));
    }

    /** Change password: empty and wrong old password refused, right one changes it; "forgot" opens the reset with a layout. */
    @Test
    public void changePassword() {
        String phone = "13900000012";
        AccountApi.addUser(phone, "oldpass1");
        // Saves a login as if the user had already signed in with the old password.
        saveLogin(phone, "oldpass1");
        ModifyPwdActivity modify = Host.launch(ModifyPwdActivity.class);
        type(modify, R.id.new_pwd, "newpass2");
        // An empty old password is refused at once by a toast, with no wait.
        assertTrue(Host.click(modify, "确定"));
        assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.old_pwd, "wrongpw1");
        assertTrue(Host.click(modify, "确定"));
        // A wrong old password fails on the server; the right one changes both the server hash and
        // the saved password.
        awaitToast("修改密码失败");
        type(modify, R.id.old_pwd, "oldpass1");
        assertTrue(Host.click(modify, "确定"));
        awaitToast("修改密码成功");
        assertEquals(EncryptUtil.MD5("newpass2").toUpperCase(), AccountApi.password(phone));
        assertEquals("newpass2", AccountKeeper.getPassword(app));

        assertTrue(Host.click(modify, "忘记密码？"));
        Activity forget = Host.awaitActivity(ForgetPwdActivity.class, 1000);
        // "忘记密码？" opens the reset screen, with its code button present.
        assertNotNull(forget.findViewById(R.id.verify_get));
    }

    /** HasRegisterActivity and HasResetPwdActivity work with the extras they read. */
    @Test
    public void hasRegisterAndHasResetPwd() throws Exception {
        String phone = "13900000013";
        // Requests a code directly, so AccountApi has one for this number to pass as the "code"
        // extra.
        HTTPInterface.getInstance().getRegCode(phone);
        HasRegisterActivity reg = Host.launch(new Intent(app, HasRegisterActivity.class)
                .putExtra("phone", phone).putExtra("code", AccountApi.lastCode(phone)));
        type(reg, R.id.pwd, "abcdef12");
        assertTrue(Host.click(reg, "完成"));
        // With the phone and code extras, setting a password registers the number and starts
        // Splash.
        assertNotNull(Host.started(SplashActivity.class, 3000));
        assertEquals(EncryptUtil.MD5("abcdef12").toUpperCase(), AccountApi.password(phone));

        // HasResetPwdActivity takes only the phone extra; it sets the password, saves it locally
        // and starts Main.
        HasResetPwdActivity reset = Host.launch(new Intent(app, HasResetPwdActivity.class).putExtra("phone", phone));
        type(reset, R.id.pwd, "xyz12345");
        assertTrue(Host.click(reset, "确定"));
        assertNotNull(Host.started(MainActivity.class, 4000));
        assertEquals(EncryptUtil.MD5("xyz12345").toUpperCase(), AccountApi.password(phone));
        assertEquals("xyz12345", AccountKeeper.getPassword(app));
    }

    /** A double tap on "get code" opens two send dialogs; confirming both leaves one countdown of a second a tick. */
    @Test
    public void codeConfirmedTwiceCountsDownOnce() {
        AccountApi.addUser("13900000015", "pass1234");
        Activity forget = Host.launch(new Intent(app, ForgetPwdActivity.class).putExtra("activityFlag", "LoginActivity"));
        Activity reg = Host.launch(RegisterActivity.class);
        // Both screens get a double tap and two confirmed sends before 4 seconds of settling.
        getCodeTwice(forget, "13900000015");
        getCodeTwice(reg, "13900000016");
        Host.settle(4000);
        for (Activity a : new Activity[] {forget, reg}) {
            // replaceAll drops every non-digit, so a label such as "56秒后重新获取" reads as 56; the
            // check needs at least 54.
            int left = Integer.parseInt(text(a, R.id.verify_get).replaceAll("\\D", ""));
            assertTrue(left + " s left", left >= 54);
        }
    }

    /** With the server down, setting the password says it failed and gives the button back. */
    @Test
    public void hasRegisterAndHasResetPwdServerDown() throws Exception {
        HasRegisterActivity reg = Host.launch(new Intent(app, HasRegisterActivity.class)
                .putExtra("phone", "13900000017").putExtra("code", "123456"));
        HasResetPwdActivity reset = Host.launch(new Intent(app, HasResetPwdActivity.class).putExtra("phone", "13900000017"));
        type(reg, R.id.pwd, "abcdef12");
        type(reset, R.id.pwd, "xyz12345");
        // The server stops only after the typing, and the finally block starts it again so that
        // later tests find it running.
        LocalServer.stop();
        try {
            assertTrue(Host.click(reg, "完成"));
            awaitToast("注册失败");
            assertTrue(Host.click(reset, "确定"));
            awaitToast("修改密码失败");
        } finally {
            LocalServer.start();
        }
        // After each failure, the screen re-enables its has_btn button.
        assertTrue(reg.findViewById(R.id.has_btn).isEnabled());
        assertTrue(reset.findViewById(R.id.has_btn).isEnabled());
    }

    /** Exit login from About: the saved password is cleared, the logout broadcast closes the open screens, the welcome screen opens. */
    @Test
    public void exitLogin() {
        saveLogin("13900000014", "pass1234");
        Host.runStartedServices();
        Activity open = Host.launch(ModifyPwdActivity.class);
        Activity about = Host.launch(AboutActivity.class);
        assertTrue(Host.click(about, "退出登录"));
        assertTrue(Host.click(about, "确定"));
        assertNotNull(Host.started(FirstActivity.class, 1000));
        // Logout clears only the password; the account stays saved.
        assertEquals("", AccountKeeper.getPassword(app));
        assertEquals("13900000014", AccountKeeper.getAccount(app));
        // ModifyPwdActivity was opened before About, and it is finishing after the logout.
        assertTrue(open.isFinishing());
    }

    // ---- helpers ----

    private void saveLogin(String phone, String password) {
        AccountKeeper.saveAccount(app, phone);
        AccountKeeper.savePassword(app, password);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the phone, taps "get code" and confirms the send dialog. */
    private static void getCode(Activity a, String phone) {
        type(a, R.id.phone_num, phone);
        assertTrue(Host.click(a, "获取验证码"));
        // The confirm dialog shows the typed phone before the code is sent.
        assertTrue(dialogText().contains(phone));
        assertTrue(Host.click(a, "确定"));
    }

    /** Taps "get code" twice before its dialog shows, then confirms both dialogs. */
    private static void getCodeTwice(Activity a, String phone) {
        type(a, R.id.phone_num, phone);
        assertTrue(Host.click(a, "获取验证码"));
        // The first dialog is kept, because the second tap makes "latest" point at another dialog.
        // The second dialog is confirmed through its label, the first through its okBtn.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(Host.click(a, "获取验证码"));
        assertTrue(Host.click(a, "确定"));
        // Confirming one dialog must leave the first one still showing, so that both sends really
        // get confirmed.
        assertTrue(first.isShowing());
        first.findViewById(R.id.okBtn).performClick();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog has shown or the latest one is dismissed, so waits
        // on the text keep polling instead of failing.
        if (d == null || !d.isShowing()) {
            return "";
        }
        // Only the phonenum1 view is read; a dialog without it also gives an empty string.
        TextView t = d.findViewById(R.id.phonenum1);
        return t == null ? "" : t.getText().toString();
    }

    private static void awaitToast(String text) {
        // Only the latest toast counts, polled for up to 5 seconds.
        assertTrue(text, Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static void assertLoginError(LoginActivity login, String phone, String pwd, String error) {
        type(login, R.id.phone_num, phone);
        type(login, R.id.pwd, pwd);
        login.findViewById(R.id.login).performClick();
        // The error must appear in error_pwd within 5 seconds, and after the attempt the login
        // button must be enabled again.
        assertTrue(error, Host.waitFor(() -> error.equals(text(login, R.id.error_pwd)), 5000));
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    private static void assertSetPwdToast(Activity a, String pwd, String toast) {
        type(a, R.id.pwd, pwd);
        assertTrue(Host.click(a, "确认修改"));
        // The rule check is synchronous, so the toast is already there when the click returns.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

}
