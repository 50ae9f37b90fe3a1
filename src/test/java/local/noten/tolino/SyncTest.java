/*
 * Runs Sync against the server on app.server, started from the start screen's Sync button or by
 * Sync.start with a Listener that records progress and result texts. Each test then checks the
 * store, Prefs and the screen. Every test logs in first and uses five columns. Items are added to
 * the store by key and path before any activity is built. App.syncDone follows each start, so the
 * results are in place before the checks. Server state is changed between syncs through
 * app.server.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 7: sync from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Before public void start() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Prefs.setColumns(c, 5);
    }

    /**
     * The store type comes from the key prefix: keys starting with «setlist» are setlists, all
     * others pieces.
     */
    static void add(Context c, String key, String path, String name) {
        Store.add(c, key, key.startsWith("setlist") ? "setlist" : "piece", path, name);
    }

    @Test public void syncDownloadsPagesAndMarksGoneItems() throws Exception {
        add(c, "piece:1:11", "/api/eink/pieces/1/voices/11", "Abendlied — Soprano");
        add(c, "setlist:1", "/api/eink/setlists/1", "Concert 2");
        add(c, "piece:2:22", "/api/eink/pieces/2/voices/22", "Ave verum corpus — Bass");
        add(c, "piece:3:31", "/api/eink/pieces/3/voices/31", "Der Mond ist aufgegangen — Soprano");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Sync");
        App.syncDone();
        assertTrue(App.texts(main).contains("2 pieces"));
        assertTrue(App.screen(main).contains("(34 new pages)"));   // 17 pages and their wide images
        // Moves to the next page of tiles.
        App.click(main, "▼");
        List<String> texts = App.texts(main);
        assertEquals("2 pages", texts.get(texts.indexOf("Abendlied") + 2));
        assertEquals("1 page", texts.get(texts.indexOf("Ave verum corpus") + 2));

        JSONObject piece = Store.find(c, "piece:1:11");
        JSONArray pages = piece.getJSONArray("pages");
        JSONObject first = pages.getJSONObject(0);
        assertTrue(Store.image(c, first.getString("file")).length() > 0);
        // Each page is recorded with a file name and an etag, and the stored image matches both.
        assertTrue(Store.hasImage(c, first.getString("file"), first.getString("etag")));
        assertEquals(2, piece.getJSONArray("wide_pages").length());
        JSONArray entries = Store.find(c, "setlist:1").getJSONArray("entries");
        // Setlist entries carry a start page: the second piece begins at page 2 because Abendlied
        // has two pages.
        assertEquals(2, entries.getJSONObject(1).getInt("start"));
        // The library size is kept in Prefs, and Settings shows it next to the on-device count, 17
        // against 16 pages, so the two are counted separately.
        assertEquals(17, Prefs.librarySize(c).getInt("pages"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings counts storage in the background and shows «Counting…» until it is done.
        App.waitUntil(() -> !App.texts(settings).contains("Counting…"));
        String storage = App.texts(settings).get(App.texts(settings).indexOf("Storage") + 1);
        assertTrue(storage, storage.matches("On this device: \\d+ KB \\(16 pages\\), .* free\nThe whole library: about \\d+ KB \\(17 pages\\), as of .*"));

        // gone on the server: kept as the last synced copy, and marked
        app.server.remove("/api/eink/pieces/3/voices/31");
        App.click(main, "Sync");
        App.syncDone();
        // Nothing changed, so no images are fetched again.
        assertTrue(App.screen(main).contains("(0 new pages)"));
        assertTrue(App.texts(main).contains("Deleted on the server — this is the last synced copy"));
        assertNotNull(Store.find(c, "piece:3:31"));

        // the whole library: every catalog item added, gone ones removed
        Prefs.setSaveAll(c, true);
        App.click(main, "Sync");
        App.syncDone();
        assertEquals(null, Store.find(c, "piece:3:31"));
        assertEquals(6, Store.items(c).size());   // 2 setlists + 4 voices left
        // piece:2:21 was never added by hand, so a synced_at time shows it came from the catalog
        // and was synced.
        assertTrue(Store.find(c, "piece:2:21").optLong("synced_at") > 0);
    }

    @Test public void changedSizeDownloadsAgainAndUnusedImagesGo() throws Exception {
        add(c, "piece:1:12", "/api/eink/pieces/1/voices/12", "Abendlied — Alto");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Sync");
        App.syncDone();
        String etag = Store.find(c, "piece:1:12").getJSONArray("pages").getJSONObject(0).getString("etag");
        // Both the reported app version and the stored image size change; after the size change
        // the page is downloaded again with a new etag.
        app.server.appVersion = "1.2";
        Prefs.setImageSize(c, 600, 800, 800);
        App.click(main, "Sync");
        App.syncDone();
        assertTrue(App.screen(main).contains("(2 new pages)"));   // the page and its wide image
        assertTrue(App.screen(main).contains("App update 1.2 available — see Settings"));
        JSONObject page = Store.find(c, "piece:1:12").getJSONArray("pages").getJSONObject(0);
        assertFalse(etag.equals(page.getString("etag")));

        // Removing the only item that uses this page deletes its image file.
        Store.remove(c, "piece:1:12");
        assertFalse(Store.image(c, page.getString("file")).exists());
    }

    @Test public void unauthorizedSyncForgetsToken() {
        add(c, "piece:1:12", "/api/eink/pieces/1/voices/12", "Abendlied — Alto");
        // A token the server rejects makes Sync fail with the login message and clears the login
        // from Prefs.
        Prefs.setLogin(c, app.address, "revoked");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Sync");
        App.syncDone();
        assertTrue(App.screen(main).contains("Sync failed: Not logged in (or the login was revoked)"));
        assertFalse(Prefs.loggedIn(c));
    }

    /**
     * The moon piece has 22 page images, counted in batches of 20, so progress says 1/22 and then
     * 21/22; 11 pages are stored because each page also has a wide image.
     */
    @Test public void imagesComeInBatchesOf20() {
        Store.add(c, "piece:3:31", "piece", "/api/eink/pieces/3/voices/31", "Der Mond ist aufgegangen — Soprano");
        final List<String> said = new ArrayList<>();
        Sync.setListener(new Sync.Listener() {
            @Override public void onProgress(String text) { said.add(text); }
            @Override public void onDone(boolean success, String result) { said.add(result); }
        });
        Sync.start(c);
        App.syncDone();
        String name = "(1/1) Der Mond ist aufgegangen — Soprano";
        assertTrue(said.toString(), said.contains(name + " — 1/22 pages"));
        assertTrue(said.contains(name + " — 21/22 pages"));
        assertEquals(11, Store.find(c, "piece:3:31").optJSONArray("pages").length());
    }

    @Test public void wifiSwitchedOnForTheSyncAndOffAgain() {
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // With wifi off and no active network, Sync switches wifi on, reports that as its first
        // progress text, and switches it off again when done.
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final List<String> said = new ArrayList<>();
        Sync.setListener(new Sync.Listener() {
            @Override public void onProgress(String text) { said.add(text); }
            @Override public void onDone(boolean success, String result) { said.add(success + " " + result); }
        });
        Sync.start(c);
        App.syncDone();
        // Clears the static listener so later tests get no callbacks from it.
        Sync.setListener(null);
        assertEquals("— switching wifi on…", said.get(0));
        assertTrue(said.toString(), said.get(said.size() - 1).startsWith("true Synced"));
        assertFalse(wifi.isWifiEnabled());
    }

    /**
     * Items picked in the catalog are synced on their own when the start screen resumes, without
     * pressing Sync.
     */
    @Test public void itemsKeptInAddSyncByThemselves() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        App.click(main, "Add…");
        CatalogActivity cat = App.next(main);
        App.waitUntil(() -> !App.texts(cat).contains("Loading…"));
        App.click(cat, "Concert 2");
        App.type(cat, "Back", "abendlied alto");
        App.click(cat, "Abendlied");
        controller.pause().resume();
        App.syncDone();
        List<String> texts = App.texts(main);
        assertEquals("2 pieces", texts.get(texts.indexOf("Concert 2") + 1));
        App.flip(main, 1);
        texts = App.texts(main);
        // The alto voice tile shows its voice name and one page.
        assertEquals("1 page", texts.get(texts.indexOf("Alto") + 1));
    }
}
