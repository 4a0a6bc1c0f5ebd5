/*
 * The app's start: Robolectric hosts it as Android would. UApplication is created, the services
 * it starts are run, and the launcher activity that the manifest names is taken to resumed; then
 * the screen is printed. -Dstart.steps="click Login;type et_phone 13800000000;back;swipe;wait 2000"
 * goes on as a person would, printing the screen after each step. -Dstart.account=NUMBER:PASSWORD
 * starts with that account known to the account stand-in and saved, as after a past login.
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AccountApi;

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
            Host.prosody("start", AccountApi.number(pair[0]), pair[1]);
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
                case "click":
                    if (!Host.click(activity, step.substring(6))) {
                        System.out.println("(nothing shows \"" + step.substring(6) + "\")");
                    }
                    break;
                case "type":
                    EditText field = activity.findViewById(activity.getResources()
                            .getIdentifier(word[1], "id", activity.getPackageName()));
                    field.setText(word.length > 2 ? word[2] : "");
                    break;
                case "swipe":
                    ViewPager pager = pager(activity.getWindow().getDecorView());
                    if (pager == null) {
                        System.out.println("(nothing here swipes)");
                    } else {
                        Host.swipe(pager);
                    }
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "wait":
                    Host.settle(Long.parseLong(word[1]));
                    break;
                default:
                    System.out.println("(steps: click TEXT, type FIELD TEXT, swipe, back, wait MS)");
            }
            Host.settle(300);
            activity = current(activity);
            System.out.println(Host.screen(activity));
        }
    }

    /** The activity in front: the last one that was started, once it has been opened. */
    private static Activity current(Activity activity) {
        for (Activity next; (next = Host.follow()) != null;) {
            activity = next;
            Host.settle(300);
        }
        return activity;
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
