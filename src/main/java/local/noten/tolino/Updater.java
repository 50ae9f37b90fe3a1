/*
 * Self-update in three steps: check asks the server for its version and stores it in Prefs, and
 * available later compares that stored value with the installed versionName through newer, without
 * going to the network. download clears earlier APKs from a directory chosen by API level and
 * fetches the new file. install then starts the system installer with a file URI or, from Android
 * 7 on, a content URI from ApkProvider.
 */
package local.noten.tolino;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.json.JSONObject;

// In-app self-update from the server's own API. A check stores the version the server answers
// in the Prefs; downloading and handing the file to the system installer are separate steps.
final class Updater {
    private Updater() {}

    private static final int ANDROID_7 = Build.VERSION_CODES.N;

    static final String MIME = "application/vnd.android.package-archive";

    // Versions compare segment-wise and numerically: as strings "1.7.20" < "1.7.3".
    static boolean newer(String candidate, String installed) {
        if (candidate == null || candidate.isEmpty()) return false;
        // Splitting on runs of non-digits turns "1.7.20-beta" into 1, 7, 20; a missing segment
        // counts as 0, so "1.7" and "1.7.0" are equal and neither is newer.
        String[] a = candidate.split("\\D+"), b = installed.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            // The first differing segment decides: "1.8" against "1.7.9" stops at 8 > 7.
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * An empty or out-of-range segment counts as 0 instead of throwing.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String installedVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";   // cannot happen for the own package
        }
    }

    // The version the last check found, if it is newer than the installed one; null otherwise.
    static String available(Context c) {
        // This reads only the stored answer and makes no network call.
        String v = Prefs.latestVersion(c);
        return newer(v, installedVersion(c)) ? v : null;
    }

    // Asks the server for the latest version and stores the answer.
    static String check(Context c) throws Api.Error {
        JSONObject j = Api.get(c, "/api/eink/app");
        // isNull is also true for a missing key; the stored "" then makes newer return false, so
        // available reports nothing.
        String v = j.isNull("version") ? "" : j.optString("version");
        Prefs.setLatestVersion(c, v);   // see available()
        return v;
    }

    static File download(Context c, String version) throws Api.Error {
        // Below Android 7 the file goes to external storage; from then on into the app's own
        // cache directory, which the installer reaches through ApkProvider.
        File dir = Build.VERSION.SDK_INT < ANDROID_7
                ? Environment.getExternalStorageDirectory()
                : new File(c.getCacheDir(), "update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // Code 0 marks a local failure rather than a server answer.
            throw new Api.Error(0, L.t("Can't write to {dir}", "dir", dir));
        }
        // Older downloads are no longer needed.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            String n = old[i].getName();
            // This also removes a file of the same version left by an earlier attempt, before it
            // is downloaded again.
            if (n.matches("(Noten|MusigMappe)-.*-tolino\\.apk")) old[i].delete();
        }
        File apk = new File(dir, "MusigMappe-" + version + "-tolino.apk");
        Api.download(c, "/api/eink/app.apk", apk);
        // World-readable, so the package installer can read it.
        apk.setReadable(true, false);
        return apk;
    }

    // Hands the file to the system installer. False when there is no installer in this system.
    static boolean install(Context c, File apk) {
        // NEW_TASK is needed because c may be a non-Activity context.
        Intent i = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT < ANDROID_7) {
            i.setDataAndType(Uri.fromFile(apk), MIME);
        } else {
            // From Android 7 on a file URI may not leave the app: the installer gets a content URI.
            i.setDataAndType(ApkProvider.uri(apk), MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            c.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
