/*
 * The host: Robolectric stands in for Android here. This class starts the stand-ins that the app
 * talks to, runs the services and activities that the app starts, and reads the screen back as
 * text. The start programs (AppStart, FrameStart) and the tests drive the app through it.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.AccountApi;
import standin.server.LocalServer;

public final class Host {
    private Host() {
    }

    /** Starts every stand-in that the app's jobs talk to. */
    public static void startStandIns() throws Exception {
        services.clear(); // each test has a new application: the last test's services are gone
        // A phone with its storage card in, as the app expects for its logs and downloads.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        LocalServer.start();
        HostProviders.register();
        standin.sip.SipServer.start();
        AccountApi.prosody("start");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and starts each service that the app asked for, and lets activities bind to it. */
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(app());
        for (Intent intent; (intent = shadow.getNextStartedService()) != null;) {
            startService(intent);
        }
    }

    private static final List<Service> services = new ArrayList<Service>();

    @SuppressWarnings("unchecked")
    private static Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (Service s : services) {
                if (s.getClass() == cls) {
                    s.onStartCommand(intent, 0, 1);
                    return s;
                }
            }
            Service service = Robolectric.buildService(cls, intent).create().get();
            services.add(service);
            IBinder binder = service.onBind(intent);
            ComponentName name = new ComponentName(app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), name, binder);
            shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
            service.onStartCommand(intent, 0, 1);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of that class, started if the app has not started it yet. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        for (Service s : services) {
            if (s.getClass() == cls) {
                return (T) s;
            }
        }
        return (T) startService(new Intent(app(), cls));
    }

    /** Runs the main looper until the condition holds, letting background threads work, for up to ms. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            completeDownloads();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Plays Android's download service: fetches each queued download to its destination and reports it complete. */
    public static void completeDownloads() {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            boolean ok;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                ok = conn.getResponseCode() == 200;
                if (ok) {
                    File dest = new File(r.getDestination().getPath());
                    dest.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream()) {
                        Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                ok = false;
            }
            r.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        c.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger across the view from right to left, as a person swipes to the next page. */
    public static void swipe(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, from = v.getWidth() * 0.9f, to = v.getWidth() * 0.1f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    /** Lets pending work settle for a while. */
    public static void settle(long ms) {
        waitFor(() -> false, ms);
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Android gives the resumed activity's window the focus; Robolectric's setup does not.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that the app started last, as Android would; null when it started none. */
    public static Activity follow() {
        Intent next = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
            if (i.getComponent() != null) {
                next = i;
            } else { // not the app's own screen: the phone's installer, dialer or SMS app opens
                System.out.println("(the phone opens " + i.getAction() + (i.getData() != null ? " " + i.getData() : "") + ")");
            }
        }
        if (next == null) {
            return null;
        }
        return launch(next);
    }

    /** Waits until the app starts an activity of that class, and gives its intent; null when it does not. */
    public static Intent started(Class<? extends Activity> cls, long ms) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /** Waits until the app starts an activity of that class, and opens it. */
    public static <T extends Activity> T awaitActivity(Class<T> cls, long ms) {
        Intent intent = started(cls, ms);
        return intent == null ? null : cls.cast(launch(intent));
    }

    /** The visible views under root that show this text, first match. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = find(group.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Clicks the visible view showing this text: in the open dialog first, then in the activity. */
    public static boolean click(Activity activity, String text) {
        View v = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            v = find(dialog.getWindow().getDecorView(), text);
        }
        if (v == null) {
            v = find(activity.getWindow().getDecorView(), text);
        }
        if (v == null) {
            return false;
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** What the screen shows: the activity's visible texts, the open dialog's, and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            sb.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            sb.append("-- toast: ").append(toast).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String id = v.getId() > 0 ? name(v) : "";
            if (t != null && t.length() > 0) {
                sb.append(v instanceof EditText ? "[field " + id + "] " : v.isClickable() ? "[button] " : "").append(t).append('\n');
            } else if (v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                sb.append("[field ").append(id).append("] (").append(hint == null ? "" : hint).append(")\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
