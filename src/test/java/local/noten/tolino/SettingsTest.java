/*
 * Exercises the settings screen through its widgets and checks what lands in Prefs, then covers
 * the rotate dialog on the start screen, the home-screen handling and the debug-menu picker. Each
 * test builds fresh activities with settings(). Values are read back from Prefs only after pause.
 * Home activities, packages and sensors are registered on Robolectric's shadow package and sensor
 * managers before the activity that looks them up is built.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 13, 15 and 17: the settings' values, which way up, the start app, the debug menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    /**
     * Builds, starts and resumes a new SettingsActivity on each call, so a screen made after a
     * change shows the stored values.
     */
    private static ActivityController<SettingsActivity> settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @Test public void valuesStored() {
        ActivityController<SettingsActivity> s = settings();
        List<String> texts = App.texts(s.get());
        // With an empty store, the line right after the «Storage» heading starts with zero KB and
        // zero pages.
        assertTrue(texts.get(texts.indexOf("Storage") + 1).startsWith("On this device: 0 KB (0 pages), "));
        // The padded « 4 » checks that surrounding spaces are trimmed before the number is parsed.
        App.type(s.get(), "Full screen refresh every … page turns (against ghosting, 0 = never)", " 4 ");
        App.click(s.get(), "4×");
        App.click(s.get(), "Tap to turn pages");
        App.click(s.get(), "Keep the whole library on this device");
        App.click(s.get(), "Sharp pages");
        // The checks below run only after pause, so the screen must have written its values by
        // then.
        s.pause();
        assertEquals(4, Prefs.refreshEvery(c));
        assertEquals(4, Prefs.columns(c));
        assertFalse(Prefs.tapTurns(c));
        assertTrue(Prefs.saveAll(c));
        assertTrue(Prefs.sharpPages(c));
        s.resume();
        // Text that is not a number must leave the stored 4 in place, as the check after the
        // second pause shows.
        App.type(s.get(), "Full screen refresh every … page turns (against ghosting, 0 = never)", "often");
        s.pause();
        assertEquals(4, Prefs.refreshEvery(c));

        // the layout per orientation: the second «Thirds» is the sideways one
        View sideways = lastWithText(s.get().getWindow().getDecorView(), "Thirds");
        sideways.performClick();
        assertEquals("thirds", Prefs.layout(c, true));
        assertEquals("1", Prefs.layout(c, false));

        // the text size rebuilds the app at that scale
        App.click(s.get(), "130 %");
        assertEquals(130, Prefs.textScale(c));
        // A screen built after the change carries fontScale 1.3, so 130 % is stored as a whole
        // percent and applied as 130 / 100.
        SettingsActivity rebuilt = settings().get();
        assertEquals(1.3f, rebuilt.getResources().getConfiguration().fontScale, 0.001f);
    }

    /**
     * Depth-first walk that keeps overwriting found, so the last matching TextView in child order
     * wins and a parent's own match is replaced by any match inside it; returns null when nothing
     * matches.
     */
    private static View lastWithText(View v, String text) {
        View found = null;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) found = v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View inner = lastWithText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    @Test public void whichWayUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Rotate");
        assertTrue(App.texts(main).contains("Which way do you hold the device?"));
        // A full back press, down then up, closes the dialog without finishing the start screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(App.texts(main).contains("Which way do you hold the device?"));
        assertFalse(main.isFinishing());
        App.click(main, "Rotate");
        App.click(main, "Turned left\n(buttons on the right)");
        assertEquals(90, Prefs.rotation(c));
        // The first child of the content root is the TurnedLayout, which draws the screen turned
        // by the chosen 90 degrees while the activity locks the physical orientation with
        // NOSENSOR.
        TurnedLayout frame = (TurnedLayout) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(90, frame.degrees());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, main.getRequestedOrientation());

        // with a sensor, the device turns the screen and the frame stays upright
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        SettingsActivity s = settings().get();
        App.click(s, "Turn with the device");
        assertTrue(Prefs.autoRotate(c));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, s.getRequestedOrientation());
        App.click(s, "Upright");
        assertFalse(Prefs.autoRotate(c));
        assertEquals(0, Prefs.rotation(c));
    }

    /**
     * Registers an activity with a MAIN, HOME and DEFAULT filter, which a home-screen query
     * matches, so the app sees a second home screen.
     */
    private static void addHome(PackageManager pm, String pkg, String cls) {
        ComponentName home = new ComponentName(pkg, cls);
        shadowOf(pm).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(home, filter);
    }

    @Test public void startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the Settings start made by a logged-out start screen, so that the later reads see
        // only what «tolino» starts.
        shadowOf(main).getNextStartedActivity();   // Settings, opened while logged out
        // With this app as the only home, «tolino» starts nothing and shows the toast.
        App.click(main, "tolino");
        assertEquals("No other home screen found", ShadowToast.getTextOfLatestToast());
        SettingsActivity only = settings().get();   // the one home screen there is
        List<String> said = App.texts(only);
        assertTrue(said.get(said.indexOf("Start app") + 1).startsWith("MusigMappe is the start app"));
        assertTrue(App.find(only, "Stop being the start app").isEnabled());

        PackageManager pm = c.getPackageManager();
        addHome(pm, "org.reader.home", "org.reader.home.Library");
        // Once another home exists, the same button starts it by its component.
        App.click(main, "tolino");
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals("org.reader.home.Library", other.getComponent().getClassName());

        SettingsActivity s = settings().get();
        List<String> texts = App.texts(s);
        String status = texts.get(texts.indexOf("Start app") + 1);
        // The status must agree with MainActivity.isDefaultHome both before and after «Stop being
        // the start app», whatever the shadow package manager reports as default.
        assertEquals(MainActivity.isDefaultHome(c), status.startsWith("MusigMappe is the start app"));
        App.click(s, "Stop being the start app");
        texts = App.texts(s);
        assertEquals(MainActivity.isDefaultHome(c), texts.get(texts.indexOf("Start app") + 1).startsWith("MusigMappe is the start app"));
    }

    @Test public void debugMenuChosenRememberedAndOpened() throws Exception {
        PackageManager pm = c.getPackageManager();
        ComponentName search = new ComponentName("org.reader.search", "org.reader.search.Find");
        shadowOf(pm).addActivityIfNotPresent(search);
        shadowOf(pm).addIntentFilterForActivity(search, new IntentFilter("android.intent.action.SEARCH"));
        // About is installed next to EngineerModeActivity but must be left out, so the picker
        // lists exactly two items: the search handler and EngineerModeActivity.
        PackageInfo tools = new PackageInfo();
        tools.packageName = "org.reader.tools";
        tools.applicationInfo = new ApplicationInfo();
        tools.applicationInfo.packageName = tools.packageName;
        ActivityInfo hidden = new ActivityInfo();
        hidden.packageName = tools.packageName;
        hidden.name = "org.reader.tools.EngineerModeActivity";
        hidden.exported = true;
        hidden.applicationInfo = tools.applicationInfo;
        ActivityInfo plain = new ActivityInfo();
        plain.packageName = tools.packageName;
        plain.name = "org.reader.tools.About";
        plain.exported = true;
        plain.applicationInfo = tools.applicationInfo;
        tools.activities = new ActivityInfo[] {hidden, plain};
        shadowOf(pm).installPackage(tools);

        SettingsActivity s = settings().get();
        // Open stays disabled until a debug menu has been chosen.
        assertFalse(App.find(s, "Open").isEnabled());
        App.click(s, "Choose…");
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(pick).getItems();
        assertEquals(2, items.length);
        assertEquals("search «112358132fb» in org.reader.search", items[0].toString());
        assertEquals("EngineerModeActivity (org.reader.tools)", items[1].toString());
        shadowOf(pick).clickOnItem(1);
        // The choice is stored as package/class.
        assertEquals("org.reader.tools/org.reader.tools.EngineerModeActivity", Prefs.debugMenu(c));
        assertTrue(App.texts(s).contains("Opens EngineerModeActivity (org.reader.tools)."));
        // Drains any activity started while choosing, so the next one read is the one that Open
        // starts.
        shadowOf(s).getNextStartedActivity();
        App.click(s, "Open");
        Intent opened = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("org.reader.tools.EngineerModeActivity", opened.getComponent().getClassName());

        // a pick that does not open is said, and not remembered
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The stored form of a search pick is «search:» followed by package/short class.
        assertFalse(DebugMenu.open(s, "search:org.reader.gone/.Find"));
        assertEquals("Can't open search «112358132fb» in org.reader.gone: ActivityNotFoundException",
                ShadowToast.getTextOfLatestToast());
    }
}
