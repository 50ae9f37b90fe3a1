/*
 * Drives ViewerActivity on "piece:2:21", a three-page voice in these assertions, under
 * Robolectric. Before each test, start() logs in and syncs the piece, and open() builds the viewer
 * and waits until its label has text. The label reads as the page's label, a line break, then the
 * position over the page count, with a suffix for split layouts. Views and values such as label,
 * flash, stage, menu and zoom are fetched from the activity by field name through App.field, so
 * these tests depend on those names.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    /**
     * Runs before every test, so each one starts logged in and with the piece's pages already on
     * disk.
     */
    @Before public void start() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        App.keepAndSync(App.AVE);
    }

    private ActivityController<ViewerActivity> open() {
        ActivityController<ViewerActivity> v = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(c, ViewerActivity.class).putExtra("key", "piece:2:21")).setup();
        App.waitUntil(() -> label(v.get()).length() > 0);
        return v;
    }

    private static String label(ViewerActivity v) {
        return App.<TextView>field(v, "label").getText().toString();
    }

    /**
     * Sends both the down and the up event, so each call is one whole key press.
     */
    private static void key(ViewerActivity v, int code) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void pagesTurnByButtonsKeysTapsAndSwipes() {
        // Swipes turn pages, and every third turn gets a full refresh; the flash checked below is
        // that refresh.
        Prefs.setSwipeTurns(c, true);
        Prefs.setRefreshEvery(c, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Ave verum corpus");
        ViewerActivity v = App.next(main);
        App.waitUntil(() -> label(v).length() > 0);
        // Opened from the start screen by its title, the viewer starts on the first of three
        // pages.
        assertEquals("1\n1 / 3", label(v));
        App.click(v, "›");
        assertEquals("2\n2 / 3", label(v));
        key(v, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("3\n3 / 3", label(v));
        View flash = App.field(v, "flash");
        assertEquals(View.GONE, flash.getVisibility());
        // This is turn three, after the button and the page-down: the volume-up key goes back from
        // page 3 to page 2 and shows the black flash.
        key(v, KeyEvent.KEYCODE_VOLUME_UP);   // the third turn: a black flash
        assertEquals("2\n2 / 3", label(v));
        assertEquals(View.VISIBLE, flash.getVisibility());

        View stage = App.field(v, "stage");
        // Taps and swipes go 200 px below the stage's centre; x is given as a share of the stage
        // width w.
        int w = stage.getWidth(), y = stage.getHeight() / 2 + 200;
        // The start and end x are the same, so this is a tap; at 0.1 w it lies in the left quarter
        // and goes back one page.
        App.swipe(v, w * 0.1f, y, w * 0.1f, 50);       // a tap on the left quarter
        assertEquals("1\n1 / 3", label(v));
        App.swipe(v, w * 0.5f, y, w * 0.5f, 50);       // the middle does nothing
        assertEquals("1\n1 / 3", label(v));
        // Moving from 0.8 w to 0.2 w is a leftward swipe, which turns forward from page 1 to page
        // 2.
        App.swipe(v, w * 0.8f, y, w * 0.2f, 100);      // a swipe to the left turns on
        assertEquals("2\n2 / 3", label(v));
    }

    @Test public void lastPageRememberedAndMissingImageSaid() throws Exception {
        ActivityController<ViewerActivity> v = open();
        App.click(v.get(), "›");
        v.pause().stop().destroy();
        // The remembered page is zero-based: after one turn, the second page is stored as 1.
        assertEquals(1, Prefs.lastPage(c, "piece:2:21"));

        JSONObject page = Store.find(c, "piece:2:21").getJSONArray("pages").getJSONObject(1);
        // Both the normal and the wide image of index 1 are deleted, so neither size of that page
        // is on disk.
        Store.image(c, page.getString("file")).delete();
        JSONObject wide = Store.find(c, "piece:2:21").getJSONArray("wide_pages").getJSONObject(1);
        Store.image(c, wide.getString("file")).delete();
        ViewerActivity again = open().get();
        // Reopening resumes on the remembered page, even though its image is gone, and shows the
        // notice instead of the page.
        assertEquals("2\n2 / 3", label(again));
        assertTrue(App.texts(again).contains("This page isn't downloaded yet.\nSync on the start screen."));
    }

    /** Menu → Layout → the named layout. */
    private static void layout(ViewerActivity v, String name) {
        // Opens the menu first, because the menu may be closed when a layout is picked.
        key(v, KeyEvent.KEYCODE_MENU);
        App.click(v, "Layout");
        App.click(v, name);
    }

    @Test public void menuWithLayoutsAndWayBack() {
        ViewerActivity v = open().get();
        key(v, KeyEvent.KEYCODE_MENU);
        assertTrue(App.texts(v).contains("Back to the start screen"));
        App.click(v, "Next ›");
        assertEquals("2\n2 / 3", label(v));
        // The menu is still open after "Next ›", so "Layout" is clicked without pressing the menu
        // key again.
        App.click(v, "Layout");
        App.click(v, "2 pages");
        // "2 pages" shows the current page with the next one, as the range 2–3.
        assertEquals("2\n2–3 / 3", label(v));
        layout(v, "Thirds");
        assertEquals("2\n2 / 3 · part 1/3", label(v));
        // In thirds, page-down moves to the next part of the same page instead of to the next
        // page.
        key(v, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("2\n2 / 3 · part 2/3", label(v));
        layout(v, "Halves");
        assertEquals("2\n2 / 3 · top", label(v));
        layout(v, "Half-turn");
        // After "Half-turn" is picked, the layout stored for the false orientation still reads
        // "halves".
        assertEquals("layout per orientation", "halves", Prefs.layout(c, false));
        key(v, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("2\n2–3 / 3", label(v));

        key(v, KeyEvent.KEYCODE_MENU);
        App.click(v, "Back to the start screen");
        // Robolectric records the started intent, so the test can check that it targets
        // MainActivity.
        Intent home = shadowOf(v).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test public void menuByLongPressAndHomeWithBattery() {
        // A sticky battery broadcast is still there when the viewer opens: level 45 of scale 50
        // gives 45 / 50 = 90 %, with status charging.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ViewerActivity v = open().get();
        View menu = App.field(v, "menu");
        View stage = App.field(v, "stage");
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, stage.getWidth() / 2f, stage.getHeight() / 2f, 0));
        // The finger stays down for 700 ms of main-looper time before it lifts, making this a long
        // press in the stage's centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, stage.getWidth() / 2f, stage.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, menu.getVisibility());
        String status = App.<TextView>field(v, "menuStatus").getText().toString();
        assertTrue(status, status.endsWith("Battery 90 %, charging"));
        App.click(v, "Layout");
        // Picking "Layout" keeps the menu open, so a layout can be chosen next.
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Home: the menu first, a second press leaves the viewer
        key(v, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, menu.getVisibility());
        // With the menu closed, the first Home press opens the menu; the second closes it and
        // finishes the viewer.
        home(v);
        assertEquals(View.VISIBLE, menu.getVisibility());
        home(v);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(v.isFinishing());
    }

    private static void home(ViewerActivity v) {
        // Two seconds pass on the main looper before each press. The looper is idled afterwards so
        // the broadcast is handled before the assertions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The "homekey" reason on ACTION_CLOSE_SYSTEM_DIALOGS is how Android reports a press of
        // the Home key.
        v.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pinchZoomAndDoubleTapWhenOn() {
        Prefs.setPinchZoom(c, true);
        ViewerActivity v = open().get();
        View stage = App.field(v, "stage");
        float cx = stage.getWidth() / 2f, cy = stage.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The first finger goes down 20 px left of centre. The second pointer then joins 20 px to
        // the right, so both fingers are 20 px either side of the centre.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
        // Setting index 1 in the action's pointer-index bits marks the second pointer as the one
        // going down.
        v.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 20));
        // The fingers spread to 50, 80, 110, 140 and 170 px either side, from 40 px apart to 340
        // px apart, which must zoom above 1.2.
        for (int i = 1; i <= 5; i++) v.dispatchTouchEvent(two(down, MotionEvent.ACTION_MOVE, cx, cy, 20 + 30 * i));
        v.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 170));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - 170, cy, 0));
        float zoom = App.field(v, "zoom");
        assertTrue("zoom " + zoom, zoom > 1.2f);
        // Two quick taps in the centre, each 30 ms long and 100 ms apart, reset the zoom to 1
        // without turning the page.
        for (int tap = 0; tap < 2; tap++) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx, cy, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1f, App.<Float>field(v, "zoom"), 0f);
        assertEquals("1\n1 / 3", label(v));
    }

    /** Two fingers at distance d either side of (x, y). */
    private static MotionEvent two(long down, int action, float x, float y, float d) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match the pointer index used in the ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP masks above.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -d : d);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Builds a two-pointer event with the given action and no meta state, buttons, device,
        // edge flags, source or flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void fullScreenHidesTheBar() {
        Prefs.setFullScreen(c, true);
        ViewerActivity v = open().get();
        // In full screen the label's parent bar is gone, yet the label text still updates on the
        // page turn below.
        assertEquals(View.GONE, ((View) App.<TextView>field(v, "label").getParent()).getVisibility());
        key(v, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("2\n2 / 3", label(v));
    }
}
