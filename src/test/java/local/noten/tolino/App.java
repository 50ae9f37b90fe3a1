/*
 * Gives the tests a JUnit rule and a set of helpers that drive the app only through its screens.
 * before() clears static state left by earlier tests, starts a NotenServer and points the app's
 * settings at its address; after() stops that server. The static helpers find views by their
 * visible text, then tap, type, swipe or press page keys. After each action they idle the main
 * looper so posted work runs. waitUntil repeats that idling until background work, such as a sync,
 * has posted its result.
 */
package local.noten.tolino;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import local.noten.stub.NotenServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test rule: the app started as a user starts it, beside the stand-in server. */
final class App extends ExternalResource {
    static final String ANNA = "anna@example.org", ANNA_PASSWORD = "alto-2024";

    NotenServer server;
    String address;

    /** Starts the stand-in server and points the app's test-server setting at it. */
    @Override protected void before() throws Exception {
        // This runs before anything reads app state, so that language, texts or a listener from a
        // previous test cannot carry over into this one.
        forgetStatics();
        server = new NotenServer();
        address = server.start(0);
        Context c = context();
        // Both the address and the switch are set, so every request from the app goes to the
        // server started above.
        Prefs.setTestServer(c, address);
        Prefs.setUseTestServer(c, true);
    }

    @Override protected void after() {
        server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static fields between tests: the app's caches start empty again. */
    static void forgetStatics() throws Exception {
        // These fields of L are nulled by reflection. If one is renamed in L, getDeclaredField
        // throws NoSuchFieldException and every test using this rule fails during setup.
        for (String name : new String[] {"app", "lang", "texts", "available"}) {
            Field f = L.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // A null listener drops any listener that a screen from an earlier test left registered.
        Sync.setListener(null);
        Field home = BaseActivity.class.getDeclaredField("lastHome");
        home.setAccessible(true);
        home.set(null, 0L);
    }

    /** Logs in through Settings, as a user does. */
    void login(String email, String password) {
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = settings.get();
        type(s, "Email", email);
        type(s, "Password", password);
        click(s, "Log in");
        // Login runs in the background, and Settings finishing is the only sign of success. A
        // failed login therefore ends here with a timeout after 30 seconds rather than returning.
        waitUntil(() -> s.isFinishing());
        // Tears down the Settings screen so it does not stay resumed under the screens a test
        // builds next.
        settings.pause().stop().destroy();
    }

    /** The activity the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Takes the most recent started intent from Robolectric's record. If the activity started
        // nothing, the assertion fails with "nothing started".
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        try {
            // The class comes from the intent's component. The cast is unchecked, so a wrong T
            // only fails where the caller assigns the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitUntil(BooleanSupplier condition) {
        // The 30-second deadline is measured in wall-clock time, because background threads run
        // for real while the looper clock is simulated.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Work that background threads post to the main looper only runs here, so their
            // results appear on screen only after this idle.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle. A condition that is already true returns
            // after one pass, so waitUntil(() -> true) just flushes the looper once.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives background threads time to progress without spinning the
                // CPU.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps these catalog items (key, path, name, ...) and syncs them. */
    static void keepAndSync(String... items) {
        // Items come in triples of key, path and name, so a length that is not a multiple of 3
        // throws ArrayIndexOutOfBoundsException. For example, keepAndSync(AVE) adds one item
        // "piece:2:21" of type "piece", while a key starting "setlist" gets type "setlist".
        for (int i = 0; i < items.length; i += 3) {
            Store.add(context(), items[i], items[i].startsWith("setlist") ? "setlist" : "piece",
                    items[i + 1], items[i + 2]);
        }
        // Returns only after the sync has ended and its posts to the main looper have run.
        Sync.start(context());
        syncDone();
    }

    /**
     * Each array has the key, path, name shape that keepAndSync takes.
     */
    static final String[] AVE = {"piece:2:21", "/api/eink/pieces/2/voices/21", "Ave verum corpus — Soprano"};
    static final String[] CONCERT = {"setlist:1", "/api/eink/setlists/1", "Concert 2"};

    /** A private field of the app's own, as the screen holds it. */
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and this fails with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            @SuppressWarnings("unchecked") T value = (T) f.get(owner);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A touch from down to up at (x, y), moving to (x2, y) over the given time. */
    static void swipe(Activity a, float x, float y, float x2, long ms) {
        // The move events are evenly spaced between x and x2. For x=100, x2=200, ms=100, the moves
        // go to 120, 140, 160, 180 at t+20 to t+80, and the up comes at 200 at t+100. The time
        // uses long division, so ms=50 gives 10, 20, 30, 40.
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        a.dispatchTouchEvent(down);
        for (int i = 1; i <= 4; i++) {
            a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms * i / 5,
                    android.view.MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y, 0));
        }
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms, android.view.MotionEvent.ACTION_UP, x2, y, 0));
        // Idles so whatever the gesture posted runs before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the page-down (1) or page-up (-1) key. */
    static void flip(Activity a, int direction) {
        // Any positive direction means page down; zero or negative means page up.
        int code = direction > 0 ? android.view.KeyEvent.KEYCODE_PAGE_DOWN : android.view.KeyEvent.KEYCODE_PAGE_UP;
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a running sync to end. */
    static void syncDone() {
        // Waits until Sync.isRunning turns false; the extra idle after it runs posts made as the
        // sync finished.
        waitUntil(() -> !Sync.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> out = new ArrayList<>();
        // Collects text from TextView and its subclasses, such as buttons and edit fields. Views
        // are visited depth-first, each parent before its children. Tests rely on that order when
        // they read the entry that follows a label.
        for (View v : views) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a));
    }

    private static void collect(View v, List<View> out) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // text is neither listed nor found.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown view whose text is exactly this. */
    static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    static TextView find(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        // The failure message lists every shown text, so a mismatch can be read straight from the
        // test output.
        throw new AssertionError("no «" + text + "» in " + texts(root));
    }

    /** Taps the view with this text, or the nearest clickable around it (a tile). */
    static void click(Activity a, String text) {
        View v = find(a, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field that follows the label. */
    static void type(Activity a, String label, String text) {
        // Collects the views again so the indices come from the same depth-first order that find
        // used.
        List<View> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views);
        // The label is matched by exact text. The field is the first EditText after it in
        // traversal order, so another EditText placed between them would receive the text instead.
        int at = views.indexOf(find(a, label));
        for (int i = at + 1; i < views.size(); i++) {
            if (views.get(i) instanceof android.widget.EditText) {
                ((TextView) views.get(i)).setText(text);
                return;
            }
        }
        throw new AssertionError("no field after " + label);
    }
}
