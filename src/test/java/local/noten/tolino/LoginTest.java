/*
 * Covers logging in and out in Settings and switching between servers. Empty or wrong credentials
 * leave the screen open with a message. Logging out removes the token on the device and on the
 * server while kept items stay. Each server keeps its own login and item list, which come back
 * when switching back to it. The server cannot be switched while a sync runs.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: log in and log out in Settings; job 5: the server choice. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Test public void logInAndOut() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        App.click(s, "Log in");
        assertTrue(App.texts(s).contains("Enter your email and the password."));

        App.type(s, "Email", App.ANNA);
        App.type(s, "Password", "wrong");
        App.click(s, "Log in");
        // A wrong password is answered by the server, so the test waits for the message instead of
        // checking at once.
        App.waitUntil(() -> App.texts(s).contains("Unknown email or wrong password"));
        assertFalse(Prefs.loggedIn(c));
        assertFalse(s.isFinishing());

        app.login(App.ANNA, App.ANNA_PASSWORD);
        assertTrue(Prefs.loggedIn(c));
        // The token is saved before logging out, to show afterwards that the server no longer
        // accepts it.
        String token = Prefs.token(c);
        Store.add(c, "piece:1:11", "piece", "/api/eink/pieces/1/voices/11", "Abendlied — Soprano");

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(App.texts(again).contains("Logged in to " + app.address));
        App.click(again, "Log out");
        App.waitUntil(() -> App.texts(again).contains("Logged out (saved pieces stay on the device)"));
        assertNull(Prefs.token(c));
        // Logging out leaves the kept item in the store.
        assertEquals(1, Store.items(c).size());
        // the server no longer takes the old token
        Prefs.setLogin(c, app.address, token);
        try {
            Api.get(c, "/api/catalog");
            throw new AssertionError("token still works");
        } catch (Api.Error e) {
            // The status is the HTTP code that Api.Error carries; a refused token gives 401.
            assertEquals(401, e.status);
        }
    }

    @Test public void eachServerHasItsOwnLoginAndItems() {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Store.add(c, "piece:3:31", "piece", "/api/eink/pieces/3/voices/31", "Der Mond ist aufgegangen — Soprano");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Switching to the main server brings its own login and items, which are empty here.
        App.click(s, "Main server\nnoten.example");
        assertEquals(Prefs.DEFAULT_SERVER, Prefs.server(c));
        assertFalse(Prefs.loggedIn(c));
        assertTrue(Store.items(c).isEmpty());

        // the address is normalised: scheme added, trailing slash dropped
        SettingsActivity t = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The typed address lacks a scheme and has a trailing slash. After «Test server», the
        // stored server equals app.address, so the text was completed and trimmed. The earlier
        // login and its one item come back.
        App.type(t, "Test server address", app.address.replace("http://", "") + "/");
        App.click(t, "Test server");
        assertEquals(app.address, Prefs.server(c));
        assertTrue(Prefs.loggedIn(c));
        assertEquals(1, Store.items(c).size());
    }

    @Test public void serverStaysWhileSyncRuns() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        java.lang.reflect.Field running = Sync.class.getDeclaredField("running");
        running.setAccessible(true);
        // Setting the running flag by reflection makes Sync report a sync in progress without
        // starting one. The finally block clears it, because Robolectric keeps statics and the
        // flag would otherwise stay true for later tests.
        running.set(null, true);
        try {
            App.click(s, "Main server\nnoten.example");
        } finally {
            running.set(null, false);
        }
        assertTrue(App.texts(s).contains("A sync is running — try again when it's done."));
        // The refused switch leaves the server unchanged.
        assertEquals(app.address, Prefs.server(c));
    }
}
