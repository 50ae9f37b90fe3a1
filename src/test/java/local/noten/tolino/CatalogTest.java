/*
 * Exercises the catalog screen, opened from the main screen's add button, against the test
 * server's data, with a login before each test. One test keeps and removes items by tapping,
 * narrows the list with the search field and the voice filter, checks that the filter is
 * remembered across visits, keeps all shown items after a confirmation, and checks a filter stored
 * in other letter case. The other test checks the messages shown when the server refuses the token
 * or cannot be reached.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the catalog («Add…»). */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Before public void start() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Prefs.setColumns(c, 5);
    }

    private CatalogActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Add…");
        CatalogActivity cat = App.next(main);
        // The list loads in the background. Waiting for "Loading…" to disappear also covers a load
        // that ended in an error, which the second test relies on.
        App.waitUntil(() -> !App.texts(cat).contains("Loading…"));
        return cat;
    }

    @Test public void keepItemsByTapAndFilter() {
        CatalogActivity cat = open();
        assertTrue(App.texts(cat).contains("Setlists"));
        App.click(cat, "Concert 2");
        assertNotNull(Store.find(c, "setlist:1"));
        // The search box is the first text field after the view reading «Back», so the query is
        // typed there.
        App.type(cat, "Back", "abendlied alto");
        assertTrue(App.texts(cat).contains("1 shown · tap to keep / remove"));
        App.click(cat, "Abendlied");
        assertEquals("Abendlied — Alto", Store.find(c, "piece:1:12").optString("name"));
        App.click(cat, "Abendlied");   // a second tap removes it
        assertEquals(null, Store.find(c, "piece:1:12"));
        App.click(cat, "×");

        // the voice filter counts its choices and is kept across visits
        App.click(cat, "Voice\nany");
        assertTrue(App.texts(cat).toString(), App.texts(cat).contains("Choose a voice"));
        int soprano = App.texts(cat).indexOf("Soprano");
        // The match count is the view right after the voice name in traversal order, so this
        // depends on the layout order within each chooser row.
        assertEquals("5 matches", App.texts(cat).get(soprano + 1));
        App.click(cat, "Soprano");
        assertTrue(App.texts(cat).contains("5 shown · tap to keep / remove"));
        CatalogActivity again = open();
        assertTrue(App.texts(again).contains("Voice\nSoprano"));
        assertTrue(App.texts(again).contains("5 shown · tap to keep / remove"));

        // Save all asks, then keeps every shown item
        App.click(again, "Save all");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Five items are shown, and Concert 2, kept earlier, is one of them. So only 4 are new,
        // and the store ends with 1 + 4 = 5 items.
        assertEquals("Keep 4 more items on this device? They're downloaded when you go back.",
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One pass of the looper runs what the dialog's button posted.
        App.waitUntil(() -> true);
        assertEquals(5, Store.items(c).size());
        // With every shown item kept, «Save all» has nothing left to add and is disabled.
        assertFalse(App.find(again, "Save all").isEnabled());

        // a choice in another spelling filters and is marked like the merged one
        Prefs.setCatalogFilter(c, 1, "soprano");
        CatalogActivity spelt = open();
        assertTrue(App.texts(spelt).contains("5 shown · tap to keep / remove"));
        App.click(spelt, "Voice\nsoprano");
        // White text marks the chosen entry. The lower-case stored choice still marks the
        // «Soprano» row.
        assertEquals(Color.WHITE, App.find(spelt, "Soprano").getCurrentTextColor());
    }

    @Test public void loadErrorsShownAndUnauthorizedForgetsToken() {
        // The server refuses this token. The screen then shows the login message, and the app
        // drops the token.
        Prefs.setLogin(c, app.address, "revoked");
        CatalogActivity cat = open();
        assertTrue(App.texts(cat).contains("Not logged in (or the login was revoked) — log in again in Settings"));
        assertFalse(Prefs.loggedIn(c));

        Prefs.setLogin(c, app.address, "again");
        // With the server stopped, the load fails with a connection error. The message includes
        // the exception's class name.
        app.server.stop();
        CatalogActivity down = open();
        assertTrue(App.screen(down).contains("No connection to the server (ConnectException"));
    }
}
