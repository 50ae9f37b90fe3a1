/*
 * Drives the update button in Settings against the app version set on app.server. It checks the
 * status line, the installer intent and the version comparison. update() builds a fresh Settings
 * screen and presses the button. It waits until the button is enabled again, which marks the check
 * as finished, then returns the line under «App update».
 */
package local.noten.tolino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the app update from Settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Before public void start() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
    }

    private String update() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        App.click(s, "Check for an update and install it");
        App.waitUntil(() -> App.find(s, "Check for an update and install it").isEnabled());
        String status = App.texts(s).get(App.texts(s).indexOf("App update") + 1);
        return status;
    }

    @Test public void newerVersionDownloadedAndHandedToTheInstaller() throws Exception {
        app.server.appVersion = "1.0.3";
        assertEquals("Downloaded MusigMappe-1.0.3-tolino.apk. Confirm with «Install».", update());
        File apk = new File(new File(c.getCacheDir(), "update"), "MusigMappe-1.0.3-tolino.apk");
        // The installer is started on the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Updater.MIME, install.getType());
        // The apk is handed over as a content URI with read permission granted, and reading
        // through it yields the same bytes as the cached file.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = c.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        // the start screen hints at it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.screen(main).contains("App update 1.0.3 available — see Settings"));
    }

    @Test public void upToDateOrNoApp() {
        assertEquals("Up to date: 1.0 is the newest version.", update());
        // With no version on the server, the status says there is no app.
        app.server.appVersion = null;
        assertEquals("There's no Tolino app on the server.", update());
    }

    /**
     * Parts are compared as numbers, so 20 beats 3; 1.7 is not newer than 1.7.0, and an empty
     * version is not newer than 1.0.
     */
    @Test public void versionsCompareNumericallyPartByPart() {
        assertTrue(Updater.newer("1.7.20", "1.7.3"));
        assertFalse(Updater.newer("1.7.3", "1.7.20"));
        assertFalse(Updater.newer("1.7", "1.7.0"));
        assertTrue(Updater.newer("2", "1.9.9"));
        assertFalse(Updater.newer("", "1.0"));
    }
}
