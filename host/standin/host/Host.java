/*
 * The host: Robolectric stands in for Android here. This class starts the stand-ins that the app
 * talks to, runs the services and activities that the app starts, touches the screen as a finger
 * does, and reads the screen back as text. The start programs (AppStart, FrameStart) and the tests drive the app through it.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.providers.SmsProvider;
import standin.server.AccountApi;
import standin.server.LocalServer;

/**
 * All state here is static and outlives a test; startStandIns clears the service and activity
 * lists at each start.
 */
public final class Host {
    private Host() {
    }

    /** Starts every stand-in that the app's jobs talk to. */
    public static void startStandIns() throws Exception {
        services.clear(); // each test has a new application: the last test's services and activities are gone
        controllers.clear();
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
        // getNextStartedService takes each recorded startService request off the shadow
        // application's queue, so each is handled once. A service started from another's
        // onStartCommand is picked up by the same loop.
        ShadowApplication shadow = shadowOf(app());
        for (Intent intent; (intent = shadow.getNextStartedService()) != null;) {
            startService(intent);
        }
    }

    /**
     * One instance per exact class, in start order; service and startService both compare classes
     * with ==, so a subclass counts as a different service.
     */
    private static final List<Service> services = new ArrayList<Service>();

    @SuppressWarnings("unchecked")
    private static Service startService(Intent intent) {
        try {
            // The intent must name a component; the service class is loaded by that name.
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
        // When no instance of exactly that class runs, an explicit intent starts it, which also
        // calls onStartCommand.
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
            signInPages();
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
        // Every request not yet marked successful or failed is fetched now, blocking, from its
        // URI. Only HTTP 200 counts as success; another code or an IOException marks it failed.
        // Either way ACTION_DOWNLOAD_COMPLETE is broadcast with the id, so the app hears of
        // failures too, and the status keeps the next call from fetching it again.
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
                    // Missing parent directories are created and an existing file is replaced.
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
        // Idling lets the app's receivers handle the completion broadcasts before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger across the view from right to left, as a person swipes to the next page. */
    public static void swipe(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // The finger moves at half height from 90% to 10% of the width: for a width of 1000 it
        // goes from 900 to 100 in ten moves of 80, 10 ms apart, then lifts at 110 ms.
        float y = v.getHeight() / 2f, from = v.getWidth() * 0.9f, to = v.getWidth() * 0.1f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        // 60 frames of 16 ms, about one second, with computeScroll each frame, let a settling
        // scroller reach the next page.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    /** The first view of that class under v, in drawing order; null when there is none. */
    public static <T extends View> T first(View v, Class<T> cls) {
        // The search is depth-first, checking v before its children and children by index, so an
        // outer match wins over an inner one.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Plays the Weibo sign-in page: a WebView that shows it goes on to its redirect_uri with an access
     * token and its expiry, as after a person signs in there; the app's own WebViewClient takes it from there.
     */
    private static void signInPages() {
        // Every window is checked on every waitFor round, and only a WebView whose URL starts with
        // the authorize address is handled. The token part takes the hex of System.nanoTime, so
        // each sign-in gets a different token; expires_in is fixed. Page-load callbacks run first.
        // The client's shouldOverrideUrlLoading then decides, and only when there is no client, or
        // it declines, does the view load the redirect itself.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            WebView web = first(window, WebView.class);
            String url = web == null ? null : web.getUrl();
            if (url == null || !url.startsWith("https://open.weibo.cn/oauth2/authorize?")) {
                continue;
            }
            String next = Uri.parse(url).getQueryParameter("redirect_uri") + "#access_token=2.00" + Long.toHexString(System.nanoTime())
                    + "&expires_in=2592000";
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(web, next)) {
                web.loadUrl(next);
            }
            System.out.println("(the Weibo sign-in page signs in and goes on to " + next + ")");
        }
    }

    /** Lets pending work settle for a while. */
    public static void settle(long ms) {
        // The condition never holds, so this always runs the full time plus one round, doing the
        // same service, download and sign-in work as waitFor.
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
            controllers.put(controller.get(), controller);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each launched activity's controller, to take it on through its lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    /** Another activity covers this one: Android pauses and stops it. */
    public static void stop(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** A stopped activity that has finished: Android destroys it. */
    public static void destroy(Activity activity) {
        controllers.get(activity).destroy();
    }

    /** The activity in front has finished and this one shows again: Android restarts and resumes it. */
    public static void reopen(Activity activity) {
        controllers.get(activity).restart().resume().windowFocusChanged(true);
    }

    /** Opens the activity that the app started last, as Android would; null when it started none. */
    public static Activity follow() {
        // All started intents are drained. When the app started several of its own screens since
        // the last call, only the last is opened. SMS and outside intents are handled as they
        // come.
        Intent next = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
            if (i.getComponent() != null) {
                next = i;
            } else if (Intent.ACTION_SENDTO.equals(i.getAction()) && "smsto".equals(i.getScheme()) && i.hasExtra("sms_body")) {
                sendSms(i);
            } else { // not the app's own screen: the phone's installer, dialer or SMS app opens
                System.out.println("(the phone opens " + i.getAction() + (i.getData() != null ? " " + i.getData() : "") + ")");
            }
        }
        if (next == null) {
            return null;
        }
        return launch(next);
    }

    /** Plays the phone's SMS app and the person's press on send: the body goes to the outbox once for each number. */
    private static void sendSms(Intent intent) {
        // An address such as "smsto:123;456" gives two numbers, each with its own outbox row
        // holding the same body.
        String[] numbers = intent.getData().getSchemeSpecificPart().split(";");
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put("address", number);
            row.put("body", intent.getStringExtra("sms_body"));
            app().getContentResolver().insert(SmsProvider.OUTBOX, row);
        }
        System.out.println("(the phone's SMS app sends the message to " + String.join(", ", numbers) + ")");
    }

    /** Waits until the app starts an activity of that class, and gives its intent; null when it does not. */
    public static Intent started(Class<? extends Activity> cls, long ms) {
        // The queue is drained, so other started intents are consumed here and follow will not see
        // them; the last match wins.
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
        // An invisible view hides its whole subtree. The trimmed text must equal the given text
        // exactly, and the first match in depth-first order is returned.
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

    /** Taps the visible thing showing this text, as a finger does: in the open dialog first, then in the activity. */
    public static boolean click(Activity activity, String text) {
        return touch(activity, text, false);
    }

    /**
     * Touches the visible thing showing this text at the centre of its place, through its window (the
     * open dialog first, then the activity), so Android routes the touch; held, past the long-press timeout.
     */
    public static boolean touch(Activity activity, String text, boolean held) {
        shadowOf(Looper.getMainLooper()).idle(); // the windows lay out what they show
        View window = null;
        Shown target = null;
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            target = target(window = dialog.getWindow().getDecorView(), text);
        }
        if (target == null) {
            target = target(window = activity.getWindow().getDecorView(), text);
        }
        if (target == null) {
            return false;
        }
        float x = target.place.exactCenterX(), y = target.place.exactCenterY();
        long t = SystemClock.uptimeMillis();
        finger(window, t, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held
                ? ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() : ViewConfiguration.getTapTimeout() / 2));
        finger(window, t, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 16));
        return true;
    }

    /**
     * Down and up share the down time; each event gets the current time, is marked as a
     * touchscreen event, and goes back to the pool after dispatch.
     */
    private static void finger(View window, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A text that a window shows, and where: a text view's, a line that a view draws itself, or a description. */
    private static final class Shown {
        final View view;
        final String text;
        /**
         * From getGlobalVisibleRect for text views and descriptions, or from the union of drawn
         * text boxes clipped to the visible part.
         */
        final Rect place; // in the window

        Shown(View view, String text, Rect place) {
            this.view = view;
            this.text = text;
            this.place = place;
        }
    }

    /**
     * Of the things under root that show this text, the one drawn last (on top) of those that react to a
     * tap, if any react; without one, a label that goes on after the text with a space, as "短信邀请 (5)".
     */
    private static Shown target(View root, String text) {
        List<Shown> all = new ArrayList<Shown>();
        shown(root, all);
        Shown found = null;
        for (boolean whole : new boolean[]{true, false}) {
            for (Shown s : all) {
                if ((whole ? s.text.equals(text) : s.text.startsWith(text + " "))
                        && (found == null || reacts(s.view) || !reacts(found.view))) {
                    found = s;
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What shows under v, in drawing order, each with its visible place in the window. */
    private static void shown(View v, List<Shown> out) {
        Rect visible = new Rect();
        // A hidden view, or one with no visible part, adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(visible)) {
            return;
        }
        if (v instanceof TextView) {
            String t = String.valueOf(((TextView) v).getText()).trim();
            if (!t.isEmpty()) {
                out.add(new Shown(v, t, visible));
            }
        } else if (!(v instanceof ViewGroup)) {
            out.addAll(drawn(v, visible));
        }
        // A content description is added even when the view also drew text, so an icon can be
        // found by either.
        if (!(v instanceof TextView) && v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            out.add(new Shown(v, v.getContentDescription().toString(), visible));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The text that a view draws itself, a line for each baseline with its pieces joined, where each shows in the window. */
    private static List<Shown> drawn(View v, Rect visible) {
        // The view draws into a bitmap of its own size, and Robolectric's shadow canvas records
        // each drawText. Pieces on the same baseline join without a separator in first-drawn
        // order: "Tab" at y 40 and "s" at y 40 give "Tabs". Each box runs from one text size above
        // the baseline down to it and is as wide as measureText, then is moved by the view's place
        // in the window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas drawing = shadowOf(canvas);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        Map<Float, StringBuilder> texts = new LinkedHashMap<Float, StringBuilder>();
        Map<Float, Rect> places = new HashMap<Float, Rect>();
        for (int i = 0; i < drawing.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = drawing.getDrawnTextEvent(i);
            Rect r = new Rect((int) e.x, (int) (e.y - e.paint.getTextSize()), (int) (e.x + e.paint.measureText(e.text)), (int) e.y);
            r.offset(at[0], at[1]);
            texts.computeIfAbsent(e.y, y -> new StringBuilder()).append(e.text);
            Rect place = places.putIfAbsent(e.y, r);
            if (place != null) {
                place.union(r);
            }
        }
        List<Shown> lines = new ArrayList<Shown>();
        for (Float y : texts.keySet()) {
            // intersect drops lines outside the visible part and also clips the kept place to it,
            // so a touch lands on the shown portion.
            if (places.get(y).intersect(visible)) {
                lines.add(new Shown(v, texts.get(y).toString(), places.get(y)));
            }
        }
        return lines;
    }

    /** Whether a tap on v does something: it or a view around it takes clicks, it is a row of a list or grid, or the app's own view handles touches. */
    private static boolean reacts(View v) {
        // The walk goes up parents until the parent is no longer a View, as at the window's root.
        // A direct child of an AdapterView counts because the list handles the tap.
        for (View p = v; ; p = (View) p.getParent()) {
            if (p.isClickable() || p.isLongClickable() || p.getParent() instanceof AdapterView || ownTouch(p)) {
                return true;
            }
            if (!(p.getParent() instanceof View)) {
                return false;
            }
        }
    }

    private static boolean ownTouch(View v) {
        try {
            // getMethod finds the public onTouchEvent actually in use. The view counts only when
            // that method is declared outside android.* and com.android.*, so an app subclass that
            // does not override it does not count.
            String cls = v.getClass().getMethod("onTouchEvent", MotionEvent.class).getDeclaringClass().getName();
            return !cls.startsWith("android.") && !cls.startsWith("com.android.");
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** The open dialog in front of the activity: the last one shown, unless another activity's, which this one covers. */
    public static Dialog dialog(Activity activity) {
        // Only the latest dialog is considered; a hidden or windowless one gives null. The context
        // is unwrapped through ContextWrappers until an Activity appears. A dialog built on
        // another activity gives null, while one whose context leads to no activity is returned
        // for any activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) {
            return null;
        }
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner instanceof Activity && owner != activity ? null : dialog;
    }

    /** What the screen shows: the activity's visible texts, the open dialog's, and the last toast. */
    public static String screen(Activity activity) {
        // The output is a header with the class's simple name, the activity's lines, then a dialog
        // section and a toast line when present.
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(activity.getClass().getSimpleName()).append(" ==\n");
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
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
        Rect visible = new Rect();
        // A view with width 0 skips the clipping test, so views not yet laid out still print.
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(visible))) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Ids of 0 or below have no name; a positive id takes its resource entry name, or ""
            // when it has none.
            String id = v.getId() > 0 ? name(v) : "";
            if (t != null && t.length() > 0) {
                // An EditText prints as "[field NAME]" with its text, or with its hint in
                // parentheses when empty; other clickable text views print as "[button]".
                sb.append(v instanceof EditText ? "[field " + id + "] " : v.isClickable() ? "[button] " : "").append(t).append('\n');
            } else if (v instanceof EditText) {
                CharSequence hint = ((EditText) v).getHint();
                sb.append("[field ").append(id).append("] (").append(hint == null ? "" : hint).append(")\n");
            }
        } else if (v instanceof WebView) {
            sb.append("[page] ").append(((WebView) v).getUrl()).append('\n');
        } else if (!(v instanceof ViewGroup) && v.getWidth() > 0 && v.getHeight() > 0) {
            StringBuilder line = new StringBuilder();
            // A plain view's drawn lines are joined with spaces; a clickable ImageView that draws
            // no text prints its description instead.
            for (Shown s : drawn(v, visible)) {
                line.append(line.length() > 0 ? " " : "").append(s.text);
            }
            if (line.length() == 0 && v instanceof ImageView && v.isClickable() && v.getContentDescription() != null) {
                line.append(v.getContentDescription());
            }
            if (line.length() > 0) {
                sb.append(v.isClickable() ? "[button] " : "").append(line).append('\n');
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
            // An id set in code has no resource entry, and the RuntimeException it raises gives
            // "".
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
