/*
 * Runs one launch by hand and prints the result. It sets up the App rule outside JUnit and
 * resolves the launcher intent to its activity class. It then builds that activity with the intent
 * and follows one forwarded start if there is one. Finally it prints the class and the screen
 * before tearing the rule down.
 */
package local.noten.tolino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host beside the stand-in server, as the device would from its launcher,
 * and prints the texts of the screen in front. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        App app = new App();
        // before and after are called directly because no @Rule is used here, and the address is
        // known only after before.
        app.before();
        System.out.println("Stand-in server: " + app.address);
        Context c = App.context();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity front = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        App.waitUntil(() -> true);
        Intent next = Shadows.shadowOf(front).peekNextStartedActivity();
        // Follows at most one started activity, such as Settings when logged out.
        if (next != null) front = App.next(front);
        App.waitUntil(() -> true);
        System.out.println("== " + front.getClass().getSimpleName());
        System.out.println(App.screen(front));
        app.after();
    }
}
