/*
 * Tests usage-event collection under Robolectric: each test logs in through the App rule, then
 * either opens the viewer or records events directly with Usage. It then checks what the test
 * server kept and what is left in the waiting file usage.json under Store.dir. Consent is checked
 * both ways: one account has it after sync and one does not.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 19: usage statistics, only with the server's consent. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    /**
     * Runs one viewer session on "piece:2:21": open it, wait for a page, turn once with page-down,
     * then close it. The tests expect this to leave a "viewer.open" and a "viewer.view" event
     * waiting for the next sync.
     */
    private void read() {
        ActivityController<ViewerActivity> v = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(c, ViewerActivity.class).putExtra("key", "piece:2:21")).setup();
        // An empty label means no page is shown yet, so the key press is held back until the label
        // has text.
        App.waitUntil(() -> App.<android.widget.TextView>field(v.get(), "label").length() > 0);
        v.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        // Closing through pause, stop and destroy ends the session; the "viewer.view" event
        // checked later carries "end" = "next" from the page-down above.
        v.pause().stop().destroy();
    }

    @Test public void viewerEventsSentWithConsent() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        App.keepAndSync(App.AVE);
        // Consent is already on after login and sync here, without Prefs.setUsage, unlike the
        // other two tests.
        assertTrue(Prefs.usage(c));
        read();
        // The second sync, with no pieces named, is what uploads the waiting events.
        App.keepAndSync();
        List<JSONObject> events = app.server.events(App.ANNA);
        assertEquals("viewer.open", events.get(0).getString("kind"));
        JSONObject view = events.get(1).getJSONObject("data");
        assertEquals("viewer.view", events.get(1).getString("kind"));
        assertEquals("next", view.getString("end"));
        assertEquals(4, view.getJSONArray("seiten").getLong(0));   // the server's page id
        // After a successful upload the waiting file is left holding an empty JSON array rather
        // than being deleted.
        assertEquals("[]", Store.read(new File(Store.dir(c), "usage.json")));
    }

    @Test public void atMost3000WaitAndAllGoUpInBatches() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Prefs.setUsage(c, true);
        // Records 3010 events numbered 0 to 3009, ten more than the limit in the test name.
        for (int i = 0; i < 3010; i++) Usage.record(c, "viewer.open", new JSONObject().put("i", i));
        Usage.upload(c);
        List<JSONObject> events = app.server.events(App.ANNA);
        assertEquals(3000, events.size());
        // Only the newest 3000 arrive: 3010 − 3000 = 10, so events 0 to 9 were dropped and the
        // first kept one has i = 10.
        assertEquals(10, events.get(0).getJSONObject("data").getInt("i"));
    }

    @Test public void noConsentNoEventsAndKeptZeroStops() throws Exception {
        app.login("ben@example.org", "bass-2024");
        // Local consent is switched on even though this account's server side keeps no events.
        Prefs.setUsage(c, true);
        Usage.record(c, "viewer.open", new JSONObject());
        Usage.save(c);
        Usage.upload(c);   // the server keeps none: collecting stops, what waits is dropped
        // A reply that keeps nothing turns local consent back off and removes the waiting file.
        assertFalse(Prefs.usage(c));
        assertFalse(new File(Store.dir(c), "usage.json").exists());
        App.keepAndSync(App.AVE);
        read();
        File waiting = new File(Store.dir(c), "usage.json");
        // With collection off, a later viewer session may leave no file or an empty array; both
        // count as nothing waiting.
        assertTrue(!waiting.exists() || Store.read(waiting).equals("[]"));
        App.keepAndSync();
        assertTrue(app.server.events("ben@example.org").isEmpty());
    }
}
