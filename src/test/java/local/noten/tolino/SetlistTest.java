/*
 * Drives the setlist screen from the start screen after a concert is kept and synced, then checks
 * the title, the voice line under each piece and the resume hint. It also checks the page and flag
 * that each tapped piece hands to the viewer. The last page is stored before any activity is
 * built, so the list finds it when it loads.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the setlist screen. */
@RunWith(RobolectricTestRunner.class)
public class SetlistTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Test public void piecesNumberedAndTheLastReadMarked() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        App.keepAndSync(App.CONCERT);
        // The stored value counts from zero: 3 shows below as «Go on at page 4» and is passed on
        // unchanged as the viewer's page extra.
        Prefs.setLastPage(c, "setlist:1", 3);   // the second page of its second piece
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.click(main, "Concert 2");
        SetlistActivity list = App.next(main);
        App.waitUntil(() -> App.texts(list).contains("2. Ave verum corpus"));
        List<String> texts = App.texts(list);
        assertEquals("Concert 2", texts.get(1));
        assertEquals("Soprano", texts.get(texts.indexOf("1. Abendlied") + 1));
        assertEquals("Go on at page 4", texts.get(texts.indexOf("2. Ave verum corpus") + 2));

        App.click(list, "2. Ave verum corpus");
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(3, viewer.getIntExtra("page", -1));
        assertTrue(viewer.getBooleanExtra("from_setlist", false));
        App.click(list, "1. Abendlied");
        // A piece with no stored position opens at page 0.
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("page", -1));
    }
}
