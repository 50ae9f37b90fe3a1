/*
 * Checks touch handling and the button that floats over other apps. A touch held still long enough
 * is cancelled for the view under it and saved as a pin spot. Later touches near that spot are
 * dropped, and a short tap on it forgets it. The touch test dialog in Settings counts fingers and
 * clears saved spots. The floating button service starts from the boot broadcast, hides while the
 * app's screens show, saves its dragged position, opens the main screen on a tap, and stops when
 * its switch in Settings is turned off.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 14 and 16: resting touches with the touch test, and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Before public void fresh() throws Exception {
        // The static count is set back to 0 by reflection, because Robolectric keeps statics
        // between tests. The visibility checks below assume no app screen is counted at the start.
        Field screens = FloatingButton.class.getDeclaredField("notenScreens");
        screens.setAccessible(true);
        screens.set(null, 0);
    }

    /** A view that keeps the actions it is given. */
    private static final class Pad extends View {
        /**
         * Records the masked action of each event that reaches it, so a test sees exactly which
         * parts of a gesture got through.
         */
        final List<Integer> seen = new ArrayList<>();

        Pad(Context c) {
            super(c);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            seen.add(e.getActionMasked());
            // Returning true claims the gesture, so the later MOVE and UP events of the same
            // gesture are delivered to this view.
            return true;
        }
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        // All events of one gesture share the down time; each event's own time is the moment it is
        // built.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test public void restingTouchBecomesPinSpotAndIsCut() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pad pad = new Pad(a);
        a.setContentView(pad);
        shadowOf(Looper.getMainLooper()).idle();
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
        // Advances the looper clock 1.6 s with the finger still down. Within that time the touch
        // counts as resting, and the pad receives a cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(MotionEvent.ACTION_CANCEL, (int) pad.seen.get(pad.seen.size() - 1));
        a.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 101, 100));
        a.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 101, 100));
        // After the cancel, the move and up of the same gesture are swallowed, so the pad has seen
        // only the down and the cancel.
        assertEquals(2, pad.seen.size());   // down, then the cancel
        assertEquals(1, Prefs.pinSpots(c).size());

        // a later touch on the spot is dropped; a short tap on it forgets it
        long again = SystemClock.uptimeMillis();
        // (105,102) lies a few pixels from the saved spot at (100,100), so it counts as on the
        // spot. A quick down and up there reach the pad with neither event.
        a.dispatchTouchEvent(event(again, MotionEvent.ACTION_DOWN, 105, 102));
        a.dispatchTouchEvent(event(again, MotionEvent.ACTION_UP, 105, 102));
        assertEquals(2, pad.seen.size());
        assertTrue(Prefs.pinSpots(c).isEmpty());
        // a finger elsewhere gets through
        long tap = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(event(tap, MotionEvent.ACTION_DOWN, 300, 300));
        a.dispatchTouchEvent(event(tap, MotionEvent.ACTION_UP, 300, 300));
        // A gesture at (300,300) is away from any spot and reaches the pad: 2 earlier events plus
        // down and up make 4.
        assertEquals(4, pad.seen.size());
    }

    @Test public void touchTestCountsTouchesAndForgetsPinSpots() {
        // Each spot is an {x, y} pair.
        List<float[]> spots = new ArrayList<>();
        spots.add(new float[] {10, 10});
        spots.add(new float[] {200, 10});
        Prefs.setPinSpots(c, spots);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        App.click(s, "Touch test");
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A single down with no up yet counts as one touch.
        d.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 300, 400));
        assertNotNull(App.find(root, "1 touch now"));
        App.find(root, "Forget 2 pin spots").performClick();
        assertTrue(Prefs.pinSpots(c).isEmpty());
        // The button keeps its text after forgetting, which is why the same text still finds it,
        // but it is now disabled.
        assertFalse(App.find(root, "Forget 2 pin spots").isEnabled());
    }

    @Test public void floatingButtonOverOtherApps() {
        // the boot receiver raises it
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast leads to a service start, checked here by the intent's component.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingButton.class.getName(), service.getComponent().getClassName());

        // Only create() runs: creating the service adds its view to the window manager.
        ServiceController<FloatingButton> controller = Robolectric.buildService(FloatingButton.class, service).create();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The button is the last view added to the window manager.
        TextView button = (TextView) shown.get(shown.size() - 1);
        assertEquals("MusigMappe", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());

        // hidden while the app's own screens show
        org.robolectric.android.controller.ActivityController<SettingsActivity> s =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        // As soon as Settings is set up, the button hides.
        assertEquals(View.GONE, button.getVisibility());
        s.pause();
        // After the pause, the button shows again once the looper has run 500 ms of clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, button.getVisibility());

        // a drag moves it and keeps the place; a tap opens the app
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = at.x, y = at.y;
        long down = SystemClock.uptimeMillis();
        // Down at (10,10) and up at (-90,-190) is a move of (-100,-200). The saved position is the
        // starting x, y plus that move.
        button.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, -90, -190));
        button.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, -90, -190));
        assertEquals(x - 100, Prefs.floatingPosition(c)[0]);
        assertEquals(y - 200, Prefs.floatingPosition(c)[1]);
        // A drag opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        button.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 10, 10));
        // A one-pixel move still counts as a tap.
        button.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 11, 10));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // the setting off stops it
        s.resume();
        // Turning the switch off clears the preference and stops the service.
        App.click(s.get(), "Show the button");
        assertFalse(Prefs.floatingButton(c));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FloatingButton.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        // After destroy, the button's view is no longer in the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(button));
    }
}
