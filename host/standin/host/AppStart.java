/*
 * The app's start: Robolectric hosts it as Android would. UApplication is created, the services
 * it starts are run, and the launcher activity that the manifest names is taken to resumed; then
 * the screen is printed. -Dstart.steps="click Login;type et_phone 13800000000;back;swipe;wait 2000"
 * goes on as a person would (a click waits for its text to show), printing the screen after each
 * step. -Dstart.account=NUMBER:PASSWORD starts with that account known to the account stand-in and
 * saved, as after a past login. -Dstart.version=CODE:NAME publishes that version on the update stand-in.
 */
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;

import standin.server.AccountApi;
import standin.server.VersionApi;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startStandIns();
        HostProviders.fillSamples();
        String account = System.getProperty("start.account", "");
        if (account.contains(":")) {
            // An account that the account stand-in knows, saved as a past login would leave it.
            String[] pair = account.split(":", 2);
            AccountApi.addUser(pair[0], pair[1]);
            SharePreferenceUtil.setValue(RuntimeEnvironment.getApplication(), "isFirstIn", false);
            AccountKeeper.saveAccount(RuntimeEnvironment.getApplication(), pair[0]);
            AccountKeeper.savePassword(RuntimeEnvironment.getApplication(), pair[1]);
        }
        String version = System.getProperty("start.version", "");
        if (version.contains(":")) { // a newer version published on the update server, to try the update
            String[] pair = version.split(":", 2);
            VersionApi.setVersion(Integer.parseInt(pair[0]), pair[1], false);
        }
        run(launcher(), System.getProperty("start.steps", ""));
    }

    /** The app's launcher activity as the manifest names it (the frame demo has its own start). */
    static Intent launcher() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(pkg + ".")) {
                return main.setClassName(pkg, info.activityInfo.name);
            }
        }
        throw new IllegalStateException("no launcher activity");
    }

    static void run(Intent start, String steps) {
        Host.runStartedServices();
        Activity activity = Host.launch(start);
        task.push(activity);
        activity = current(activity);
        System.out.println(Host.screen(activity));
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            String[] word = step.split(" ", 3);
            switch (word[0]) {
                case "click": // as a person does, waits up to 5 s for the text to show
                    String text = step.substring(6);
                    Activity[] front = {activity};
                    if (!Host.waitFor(() -> Host.click(front[0] = current(front[0]), text), 5000)) {
                        System.out.println("(nothing shows \"" + text + "\")");
                    }
                    activity = front[0];
                    break;
                case "type":
                case "code": // "code FIELD PHONE": the SMS code last sent to PHONE, as a person reads it off the SMS
                    EditText field = activity.findViewById(activity.getResources()
                            .getIdentifier(word[1], "id", activity.getPackageName()));
                    String typed = word.length > 2 ? word[2] : "";
                    field.setText(word[0].equals("code") ? AccountApi.lastCode(typed) : typed);
                    break;
                case "swipe":
                    ViewPager pager = pager(activity.getWindow().getDecorView());
                    if (pager == null) {
                        System.out.println("(nothing here swipes)");
                    } else {
                        Host.swipe(pager);
                    }
                    break;
                case "back": // Android delivers Back as a key to the window in front: the open dialog, else the activity
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    Window.Callback window = dialog != null && dialog.isShowing() ? dialog : activity;
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    Host.settle(Long.parseLong(word[1]));
                    break;
                default:
                    System.out.println("(steps: click TEXT, type FIELD TEXT, code FIELD PHONE, swipe, back, wait MS)");
            }
            Host.settle(300);
            activity = current(activity);
            System.out.println(task.isEmpty() ? "(the app has closed: the phone's home screen shows)" : Host.screen(activity));
        }
    }

    /** The activities opened, the front one on top, as Android's task keeps them. */
    private static final Deque<Activity> task = new ArrayDeque<Activity>();

    /** The activity in front: the last one started, once opened; when it finishes, the one below it shows again. */
    private static Activity current(Activity activity) {
        for (Activity next; (next = Host.follow()) != null;) {
            task.push(next);
            Host.settle(300);
        }
        while (!task.isEmpty() && task.peek().isFinishing()) {
            activity = task.pop();
        }
        return task.isEmpty() ? activity : task.peek();
    }

    private static ViewPager pager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
