package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before public void fresh() throws Exception {
        App.forgetStatics();
    }

    @Test public void emptyStoreLoggedOutOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.texts(main).contains("Nothing saved yet — press «Add…»"));
        assertTrue(App.texts(main).contains("Not logged in — open Settings"));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
