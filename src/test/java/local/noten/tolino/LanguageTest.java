/*
 * Checks how the interface language is chosen and shared with the account on the test server.
 * Picking German in Settings rebuilds the screen in German and marks the choice as unsent until
 * the next sync sends it. An account whose stored language is German switches the app at login. A
 * code the server rejects is cleared rather than sent again.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the language, chosen in Settings or taken from the account. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Rule public final App app = new App();
    private final Context c = App.context();

    @Test public void choosingGermanRebuildsAndReachesTheAccount() {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(App.texts(s.get()).contains("English"));
        App.click(s.get(), "Deutsch");
        // The activity is read again from the controller after the click to get the rebuilt
        // screen.
        SettingsActivity rebuilt = s.get();
        App.waitUntil(() -> true);
        assertTrue(App.texts(rebuilt).contains("  Einstellungen"));
        // The flag stays set until a sync has sent the language to the server.
        assertTrue(Prefs.languageUnsent(c));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.texts(main).contains("Abgleichen"));
        App.click(main, "Abgleichen");
        App.syncDone();
        // Only after the sync does the server hold the language for the account, and the unsent
        // flag is cleared.
        assertEquals("de", app.server.language(App.ANNA));
        assertFalse(Prefs.languageUnsent(c));
    }

    @Test public void accountLanguageTakenAtLoginAndSync() {
        app.login("ben@example.org", "bass-2024");
        // The second account's stored language is taken over at login, before any screen opens.
        assertEquals("de", L.lang());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.texts(main).contains("Einstellungen"));
        App.click(main, "Hinzufügen…");
        CatalogActivity cat = App.next(main);
        App.waitUntil(() -> App.texts(cat).contains("Concert 2"));
        // The count label appears in German, so the catalog is built with the account's language.
        assertTrue(App.texts(cat).toString(), App.texts(cat).contains("2 Stücke"));
    }

    @Test public void unknownCodeRejectedByServerIsNotSentAgain() throws Exception {
        app.login(App.ANNA, App.ANNA_PASSWORD);
        Prefs.setLanguage(c, "xx");
        Prefs.setLanguageUnsent(c, true);
        // The rejected code makes syncLanguage return false, yet the unsent flag is cleared so the
        // code is not sent again. The server still has no language stored.
        assertFalse(Api.syncLanguage(c));
        assertFalse(Prefs.languageUnsent(c));
        assertEquals(null, app.server.language(App.ANNA));
    }
}
