/*
 * Tests the start screen's tiles, paging, search and removal against a store filled by synced().
 * synced() logs in, keeps and syncs several items, then adds two that are never downloaded. Two
 * columns make the tiles span three pages, so paging and the «1 / 3» counter can be checked.
 * Searches are typed into the field labelled «tolino», and results are read back from the visible
 * texts.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the start screen, its search, and opening or removing what is saved. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    /**
     * The launcher intent resolves to MainActivity; logged out with nothing stored, it opens
     * Settings once, and a pause and resume does not open it again.
     */
    @Test public void emptyStoreLoggedOutOpensSettingsOnce() throws Exception {
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        assertTrue(App.texts(main).contains("Nothing saved yet — press «Add…»"));
        assertTrue(App.texts(main).contains("Not logged in — open Settings"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private MainActivity synced() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        App.keepAndSync(App.CONCERT[0], App.CONCERT[1], App.CONCERT[2], App.AVE[0], App.AVE[1], App.AVE[2],
                "piece:3:31", "/api/eink/pieces/3/voices/31", "Der Mond ist aufgegangen — Soprano");
        // These are added after the sync, so they have no pages: «Concert 10» tests title order
        // against «Concert 2», and the alto voice tests the not-downloaded toast.
        Store.add(c, "setlist:2", "setlist", "/api/eink/setlists/2", "Concert 10");
        Store.add(c, "piece:1:12", "piece", "/api/eink/pieces/1/voices/12", "Abendlied — Alto");
        Prefs.setColumns(c, 2);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void tilesSortedPagedAndSearched() throws Exception {
        MainActivity main = synced();
        List<String> texts = App.texts(main);
        // The fifth visible text is the sync status line.
        assertTrue(texts.get(4), texts.get(4).startsWith("Synced "));
        // Concert 2 before Concert 10 shows that numbers in titles are compared by value, not as
        // text.
        assertTrue(texts.indexOf("Concert 2") < texts.indexOf("Concert 10"));
        assertTrue(texts.toString(), texts.contains("1 / 3"));
        App.flip(main, 1);
        assertTrue(App.texts(main).contains("2 / 3"));
        App.click(main, "▲");
        assertTrue(App.texts(main).contains("1 / 3"));

        // every word must occur, accents and case folded
        App.type(main, "tolino", "MOND aufgegangén");
        // The first title under «Pieces» is the match; «mond abend» takes its words from two
        // different pieces, so no single item matches.
        assertEquals("Der Mond ist aufgegangen", App.texts(main).get(App.texts(main).indexOf("Pieces") + 1));
        App.type(main, "tolino", "mond abend");
        assertTrue(App.texts(main).contains("Nothing on this device matches «mond abend»"));
        App.click(main, "×");
        assertTrue(App.texts(main).contains("Concert 2"));

        // the home key clears the search and goes to the first page
        App.type(main, "tolino", "concert");
        App.flip(main, 1);
        // Advances the main looper by two seconds, so work posted with a delay runs before the
        // broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Home is detected from ACTION_CLOSE_SYSTEM_DIALOGS with reason «homekey».
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        App.waitUntil(() -> true);
        assertEquals("", App.<android.widget.EditText>field(main, "search").getText().toString());
        assertTrue(App.texts(main).contains("1 / 3"));
    }

    @Test public void openAndRemoveSavedItems() throws Exception {
        MainActivity main = synced();
        App.click(main, "Concert 2");
        assertEquals(SetlistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        App.type(main, "tolino", "ave");
        App.click(main, "Ave verum corpus");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The key extra is the store key, here piece:2:21.
        assertEquals("piece:2:21", viewer.getStringExtra("key"));
        App.type(main, "tolino", "alto");
        App.click(main, "Abendlied");
        // An item with no pages shows a toast and starts no viewer.
        assertEquals("Not downloaded yet — press Sync", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // a long press asks, then removes the item and the images only it used
        App.type(main, "tolino", "mond");
        // First page image of the moon piece, which no other item shares; it must exist before the
        // removal.
        File only = Store.image(c, Store.find(c, "piece:3:31").getJSONArray("pages").getJSONObject(0).getString("file"));
        assertTrue(only.exists());
        ((android.view.View) App.find(main, "Der Mond ist aufgegangen").getParent()).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove «Der Mond ist aufgegangen — Soprano» from this device?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> true);
        assertNull(Store.find(c, "piece:3:31"));
        assertFalse(only.getPath(), only.exists());
        // Images of other items survive, so removal deletes only files that no remaining item
        // refers to.
        assertTrue(Store.image(c, Store.find(c, "piece:2:21").getJSONArray("pages").getJSONObject(0).getString("file")).exists());
        // The search that is still active runs again and now finds nothing.
        assertTrue(App.texts(main).contains("Nothing on this device matches «mond»"));
    }
}
