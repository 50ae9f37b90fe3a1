package local.noten.tolino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds and opens the device's hidden debug menu.
 *
 * Two ways are tried:
 *
 *  * SEARCH: a search activity of another app is started with the search
 *    code as its query.
 *  * ACTIVITY: an exported activity whose name looks like a hidden menu is
 *    started directly.
 *
 * The chosen component is remembered, so every later open is a single tap.
 * All failures are reported as messages.
 */
final class DebugMenu {

    /** Search action sent to the chosen search activity. */
    private static final String SEARCH_ACTION = "android.intent.action.SEARCH";

    /** The search code sent as the query. */
    static final String CODE = "112358132fb";

    /**
     * Marks a stored choice as a search activity; the rest of the value is a flattened
     * ComponentName. Without the prefix, open() starts the component with ACTION_MAIN and sends no
     * query.
     */
    private static final String SEARCH = "search:";

    /** Heuristic for "this component looks like a hidden menu". Best effort only. */
    private static final Pattern NAME = Pattern.compile(
            "(?i).*(debug|hidden|secret|engineer|factory|diagnos|testmode|testmenu|devmenu|service(menu|mode)).*");

    private DebugMenu() {
    }

    /** Opens a stored component; true if it started. All failures shown as messages. */
    static boolean open(Context context, String stored) {
        if (stored == null) {
            return false;
        }
        // Stored format: "search:" plus a flattened component, or a bare flattened component.
        // describe() parses the same way, so the two must change together.
        boolean search = stored.startsWith(SEARCH);
        ComponentName component = ComponentName.unflattenFromString(search
                ? stored.substring(SEARCH.length()) : stored);
        // A malformed value opens nothing and shows no message.
        if (component == null) {
            return false;
        }
        Intent intent = search
                ? new Intent(SEARCH_ACTION).putExtra("query", CODE)
                : new Intent(Intent.ACTION_MAIN);
        // NEW_TASK lets this start from a context that is not an Activity, where Android rejects a
        // start without it.
        intent.setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, L.t("Can't open {what}: {error}",
                    "what", describe(context, stored),
                    "error", e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** How a stored component is shown to the user. */
    static String describe(Context context, String stored) {
        // Precondition: stored is not null. Unlike open(), this has no null check.
        boolean search = stored.startsWith(SEARCH);
        ComponentName component = ComponentName.unflattenFromString(search
                ? stored.substring(SEARCH.length()) : stored);
        if (component == null) {
            return stored;
        }
        if (search) {
            return L.t("search «{code}» in {app}",
                    "code", CODE, "app", appLabel(context, component.getPackageName()));
        }
        String name = component.getClassName();
        // Shows the class name after its last dot, as "HiddenMenu (com.example.app)" for
        // "com.example.app.HiddenMenu". A name with no dot is shown whole, because lastIndexOf
        // gives -1.
        return name.substring(name.lastIndexOf('.') + 1) + " (" + component.getPackageName() + ")";
    }

    private static String appLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package falls back to its package name.
            return packageName;
        }
    }

    /**
     * Scans the installed packages for search activities and for activities
     * whose name looks like a hidden test menu and lets the user pick the
     * right one; the choice is remembered once it opened.
     */
    static void choose(final Activity activity, final Runnable onChosen) {
        // Kept so it can be cancelled as soon as the scan ends.
        final Toast searching = Toast.makeText(activity, L.t("Looking for the debug menu…"),
                Toast.LENGTH_LONG);
        searching.show();
        // scanning the packages is slow, so it runs off the UI thread
        new Thread(new Runnable() { public void run() {
            final List<String> found = candidates(activity);
            activity.runOnUiThread(new Runnable() { public void run() {
                searching.cancel();
                // The activity may have closed during the scan. No dialog is shown on a finishing
                // activity.
                if (activity.isFinishing()) {
                    return;
                }
                if (found.isEmpty()) {
                    Toast.makeText(activity, L.t(
                            "Nothing found — use the search code {code}.",
                            "code", CODE), Toast.LENGTH_LONG).show();
                    return;
                }
                // labels is index-aligned with found, so the dialog's "which" indexes found
                // directly.
                String[] labels = new String[found.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = describe(activity, found.get(i));
                }
                new AlertDialog.Builder(activity)
                        .setTitle(L.t("Which one is the debug menu?"))
                        .setItems(labels, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stored only if it actually started, so a failing pick is
                                        // never remembered, and onChosen runs only then.
                                        if (open(activity, found.get(which))) {
                                            Prefs.setDebugMenu(activity, found.get(which));
                                            onChosen.run();
                                        }
                                    }
                                })
                        .setNegativeButton(L.t("Cancel"), null)
                        .show();
            }});
        }}, "noten-debug-menu").start();
    }

    /**
     * Order: every search activity first, then matching activities in package-list order. A
     * component found both ways appears twice, once with the search prefix.
     */
    private static List<String> candidates(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> found = new ArrayList<String>();
        // search activities of other apps
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(SEARCH_ACTION), 0)) {
            ActivityInfo activity = ri.activityInfo;
            if (activity != null && !context.getPackageName().equals(activity.packageName)) {
                found.add(SEARCH + new ComponentName(activity.packageName, activity.name)
                        .flattenToString());
            }
        }
        for (PackageInfo pkg : pm.getInstalledPackages(0)) {
            // never open our own screens
            if (context.getPackageName().equals(pkg.packageName)) {
                continue;
            }
            PackageInfo info;
            try {
                // Queried one package at a time. A package that vanishes or fails the lookup is
                // skipped, so the rest of the scan still runs.
                info = pm.getPackageInfo(pkg.packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                continue;
            }
            if (info.activities == null) {
                continue;
            }
            for (ActivityInfo activity : info.activities) {
                // Only exported activities can be started from here. The leading and trailing .*
                // turn matches() into a case-insensitive substring test, so "EngineerModeActivity"
                // matches on "engineer".
                if (activity.exported && NAME.matcher(activity.name).matches()) {
                    found.add(new ComponentName(activity.packageName, activity.name)
                            .flattenToString());
                }
            }
        }
        return found;
    }
}
