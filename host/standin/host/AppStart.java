/*
 * The app's start: Robolectric hosts it as Android would. UApplication is created, the services
 * it starts are run, and the launcher activity that the manifest names is taken to resumed; then
 * the screen is printed. -Dstart.steps="click Login;hold 张三;type et_phone 13800000000;back;swipe;wait 2000"
 * goes on as a person would (a click or hold waits for its text to show), printing the screen after
 * each step. -Dstart.account=NUMBER:PASSWORD starts with that account known to the account stand-in and
 * saved, as after a past login. -Dstart.version=CODE:NAME publishes that version on the update stand-in.
 * -Dstart.intent="ACTION DATA" starts with that intent from another app instead of the launcher's.
 */
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;

import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import standin.server.AccountApi;
import standin.server.VersionApi;

/**
 * Robolectric's runner creates the application before start runs, so
 * RuntimeEnvironment.getApplication() already returns the app's application object at the first
 * line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // startStandIns also empties Host's service and controller lists, so a run never finds
        // services or activities left over from an earlier test.
        Host.startStandIns();
        HostProviders.fillSamples();
        String account = System.getProperty("start.account", "");
        // An unset or colon-less property leaves the account alone. The split limit of 2 keeps
        // later colons in the password, so "138:a:b" gives number "138" and password "a:b".
        if (account.contains(":")) {
            // An account that the account stand-in knows, saved as a past login would leave it.
            String[] pair = account.split(":", 2);
            AccountApi.addUser(pair[0], pair[1]);
            // These values are written before run launches the first activity, so that activity
            // reads them when it is created.
            SharePreferenceUtil.setValue(RuntimeEnvironment.getApplication(), "isFirstIn", false);
            AccountKeeper.saveAccount(RuntimeEnvironment.getApplication(), pair[0]);
            AccountKeeper.savePassword(RuntimeEnvironment.getApplication(), pair[1]);
        }
        String version = System.getProperty("start.version", "");
        if (version.contains(":")) { // a newer version published on the update server, to try the update
            // A non-numeric code makes Integer.parseInt throw before anything launches. For
            // example, "12:1.2.0" publishes code 12 with the name "1.2.0".
            String[] pair = version.split(":", 2);
            VersionApi.setVersion(Integer.parseInt(pair[0]), pair[1], false);
        }
        // "ACTION DATA": another app opens the link (a tel: number, say) instead of the launcher.
        String[] outside = System.getProperty("start.intent", "").trim().split(" ", 2);
        // Without a second word the intent has a null Uri. NEW_TASK is added because a start from
        // outside any activity of the app carries it on Android.
        Intent start = outside[0].isEmpty() ? launcher()
                : resolve(new Intent(outside[0], outside.length > 1 ? Uri.parse(outside[1]) : null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        run(start, System.getProperty("start.steps", ""));
    }

    /** The app's launcher activity as the manifest names it (the frame demo has its own start). */
    static Intent launcher() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
    }

    /** The app's activity that takes the intent, through the manifest's intent filters, as Android resolves it. */
    static Intent resolve(Intent intent) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.startsWith(pkg + ".")) {
                return intent.setClassName(pkg, info.activityInfo.name);
            }
        }
        throw new IllegalStateException("no activity of the app takes " + intent);
    }

    /**
     * Services that the application started while being created run before the first activity, so
     * it can bind to them. The first activity is pushed before current runs, so anything it starts
     * while being created stacks above it and stops it.
     */
    static void run(Intent start, String steps) {
        Host.runStartedServices();
        Activity activity = Host.launch(start);
        task.push(activity);
        activity = current(activity);
        System.out.println(Host.screen(activity));
        // With no steps the split gives [""], which is skipped, so only the first screen prints.
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            // The limit of 3 keeps spaces in typed text: "type et_phone 138 00" types "138 00".
            String[] word = step.split(" ", 3);
            switch (word[0]) {
                case "click": // as a person does, waits up to 5 s for the text to show
                case "hold": // the same touch, held past the long-press timeout
                    // Everything after the verb and one space is the text, so "click Sign in"
                    // looks for "Sign in".
                    String text = step.substring(word[0].length() + 1);
                    boolean held = word[0].equals("hold");
                    // A one-element array lets the lambda carry the front activity out. Each poll
                    // first opens whatever the app started meanwhile, then touches that screen, so
                    // text that shows only on a newly opened activity is still found.
                    Activity[] front = {activity};
                    if (!Host.waitFor(() -> Host.touch(front[0] = current(front[0]), text, held), 5000)) {
                        System.out.println("(nothing shows \"" + text + "\")");
                    }
                    activity = front[0];
                    break;
                case "type":
                case "code": // "code FIELD PHONE": the SMS code last sent to PHONE, as a person reads it off the SMS
                    // The field is found by its resource entry name in the app's package, the same
                    // name that screen prints as "[field NAME]".
                    EditText field = activity.findViewById(activity.getResources()
                            .getIdentifier(word[1], "id", activity.getPackageName()));
                    String typed = word.length > 2 ? word[2] : "";
                    // For "code" the third word is the phone number given to AccountApi.lastCode,
                    // and its result is typed. For "type" the third word is the text itself, or
                    // empty when missing.
                    field.setText(word[0].equals("code") ? AccountApi.lastCode(typed) : typed);
                    break;
                case "swipe":
                    ViewPager pager = Host.first(activity.getWindow().getDecorView(), ViewPager.class);
                    if (pager == null) {
                        System.out.println("(nothing here swipes)");
                    } else {
                        Host.swipe(pager);
                    }
                    break;
                case "back": // Android delivers Back as a key to the window in front: the open dialog, else the activity
                    Dialog dialog = Host.dialog(activity);
                    Window.Callback window = dialog != null ? dialog : activity;
                    // A down and an up make one press; Back is acted on at key up, so both are
                    // needed.
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    // "wait 2000" runs the looper in 50 ms slices until about 2000 ms of wall time
                    // pass.
                    Host.settle(Long.parseLong(word[1]));
                    break;
                default:
                    System.out.println("(steps: click TEXT, hold TEXT, type FIELD TEXT, code FIELD PHONE, swipe, back, wait MS)");
            }
            // Every step gets about 300 ms to settle. Then current collects the activities that
            // the step started or finished before the screen prints. An empty task means every
            // activity finished.
            Host.settle(300);
            activity = current(activity);
            System.out.println(task.isEmpty() ? "(the app has closed: the phone's home screen shows)" : Host.screen(activity));
        }
    }

    /** The activities opened, the front one on top, as Android's task keeps them. */
    private static final Deque<Activity> task = new ArrayDeque<Activity>();

    /**
     * The activity in front: the last one started, once opened; the one it covers stops. A finished
     * activity is destroyed, and when the front one finishes, the one below it shows again.
     */
    private static Activity current(Activity activity) {
        for (Activity next = Host.follow(); ; next = Host.follow()) {
            if (next != null) {
                if (!task.isEmpty()) {
                    Host.stop(task.peek());
                }
                task.push(next);
            }
            // The front is taken after any push and before removals, so a change of top afterwards
            // means the front itself finished.
            Activity front = task.peek();
            for (Iterator<Activity> it = task.iterator(); it.hasNext();) {
                Activity finished = it.next();
                if (finished.isFinishing()) {
                    it.remove();
                    if (finished == front) {
                        Host.stop(finished);
                    }
                    Host.destroy(finished);
                }
            }
            if (!task.isEmpty() && task.peek() != front) {
                Host.reopen(task.peek());
            }
            if (next == null) {
                // With the task empty the caller's activity is returned so it stays non-null; run
                // prints the closed-app line instead.
                return task.isEmpty() ? activity : task.peek();
            }
            Host.settle(300);
        }
    }
}
