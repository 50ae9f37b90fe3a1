/*
 * Tests drawing notes on a page and syncing them. Before each test, one stroke is put on the
 * server for one page and the piece is kept and synced, so the device starts from the server's
 * version. The test draws with pen and highlighter, undoes and erases, and checks that each change
 * is saved locally at once and marked dirty. A concurrent server change then forces the upload to
 * merge and go again, ending with the union of strokes and a newer version.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: drawn notes, saved as pending and sent with the next sync. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule public final App app = new App();
    private final Context c = App.context();
    private String url;

    /**
     * The numbers are flat x, y pairs, so stroke("pen", 10, 10, 50, 10) gives the points
     * [[10,10],[50,10]]. An odd count throws.
     */
    private static JSONObject stroke(String tool, float... xy) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = 0; i < xy.length; i += 2) points.put(new JSONArray().put(xy[i]).put(xy[i + 1]));
        return new JSONObject().put("tool", tool).put("points", points);
    }

    private static JSONObject body(JSONObject... strokes) throws Exception {
        // Uses a fixed page width and height, with the strokes in the order given.
        return new JSONObject().put("width", 595).put("height", 842).put("strokes", new JSONArray(Arrays.asList(strokes)));
    }

    @Before public void start() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Prefs.setDrawing(c, true);
        url = "/api/eink/notes/4";   // the first page of «Ave verum corpus — Soprano»
        // The put sends version "1" and must return status 200; the synced copy below then has
        // version "2".
        assertEquals(200, Api.putNotes(c, url, "1", body(stroke("pen", 10, 10, 50, 10))).getInt("status"));
        App.keepAndSync(App.AVE);
    }

    @Test public void drawUndoEraseAndUploadWithMerge() throws Exception {
        Notes synced = Store.notes(c, url);
        assertNotNull(synced);
        assertEquals(1, synced.strokes.size());
        assertEquals("2", synced.version);

        ViewerActivity v = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(c, ViewerActivity.class).putExtra("key", "piece:2:21")).setup().get();
        // The label gets text once the screen has loaded the piece.
        App.waitUntil(() -> App.<android.widget.TextView>field(v, "label").length() > 0);
        // Pressing the menu key brings up the menu that holds «Draw notes».
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        App.click(v, "Draw notes");
        assertEquals(View.VISIBLE, App.<View>field(v, "drawBar").getVisibility());
        View stage = App.field(v, "stage");
        // Swipes are placed as fractions of the stage size, which is read after layout.
        float w = stage.getWidth(), h = stage.getHeight();
        // Draws a horizontal line from 30% to 60% of the width at half height. Each stroke is
        // saved at once, so the store already has it.
        App.swipe(v, w * 0.3f, h * 0.5f, w * 0.6f, 100);
        Notes drawn = Store.notes(c, url);
        assertTrue(drawn.dirty);
        assertEquals(2, drawn.strokes.size());
        App.click(v, "Highlight");
        App.swipe(v, w * 0.3f, h * 0.7f, w * 0.6f, 100);
        assertEquals(3, Store.notes(c, url).strokes.size());
        App.click(v, "Undo");
        assertEquals(2, Store.notes(c, url).strokes.size());
        App.click(v, "Eraser");
        // A swipe that stays at 45% across at half height lies on the first pen line, which spans
        // 30–60% there. It removes that line and leaves only the server's stroke.
        App.swipe(v, w * 0.45f, h * 0.5f, w * 0.45f, 50);
        assertEquals(1, Store.notes(c, url).strokes.size());
        App.click(v, "Pen");
        App.swipe(v, w * 0.3f, h * 0.6f, w * 0.6f, 100);
        App.click(v, "Done");
        assertEquals(View.GONE, App.<View>field(v, "drawBar").getVisibility());
        // The new pen line brings the count back to 2.
        assertEquals(2, Store.notes(c, url).strokes.size());

        // another device changed the notes meanwhile: the upload gets 412, merges and goes again
        assertEquals(200, Api.putNotes(c, url, "2", body(stroke("pen", 10, 10, 50, 10), stroke("pen", 5, 5))).getInt("status"));
        Sync.start(c);
        App.syncDone();
        JSONArray server = app.server.strokes(App.ANNA, 4);
        // The merge gives 3 strokes: the shared stroke, the server's dot, and the local line. The
        // merged upload ends at version "4".
        assertEquals(3, server.length());
        Notes after = Store.notes(c, url);
        assertFalse(after.dirty);
        assertEquals("4", after.version);
        assertEquals(3, after.strokes.size());
    }
}
