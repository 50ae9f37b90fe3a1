package local.noten.tolino;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings live in one private preferences file. Keys that end in ":" plus the server address
 * are kept separately for each server, so switching servers switches those values too.
 */
final class Prefs {

    private Prefs() {}

    static final String DEFAULT_SERVER = "https://noten.example";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("noten", Context.MODE_PRIVATE);
    }

    /** The test server when it is switched on and set, otherwise the default server. */
    static String server(Context ctx) {
        // Runs on every call so that old single "server" and "token" values are moved before
        // test_server is read. Once they are moved it returns after two contains checks.
        migrate(ctx);
        final String test = testServer(ctx);
        // A switched-on but empty test server still gives the default server.
        return useTestServer(ctx) && !test.isEmpty() ? test : DEFAULT_SERVER;
    }

    /** True when the app talks to a server other than the default one. */
    static boolean customServer(Context ctx) {
        // False also when the test server is set to the default address itself.
        return !server(ctx).equals(DEFAULT_SERVER);
    }

    static boolean useTestServer(Context ctx) {
        return prefs(ctx).getBoolean("use_test_server", false);
    }

    static void setUseTestServer(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("use_test_server", on).apply();
    }

    static String testServer(Context ctx) {
        return prefs(ctx).getString("test_server", "");
    }

    static void setTestServer(Context ctx, String server) {
        prefs(ctx).edit().putString("test_server", server).apply();
    }

    /** Moves the old single "server" and "token" values over: a non-default
     *  server becomes the test server, and the token is stored under the key
     *  of the server it belongs to. */
    private static void migrate(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // Both old keys are removed below, so this passes only once per install.
        if (!p.contains("server") && !p.contains("token")) return;
        final String old = p.getString("server", "");
        final boolean test = !old.isEmpty() && !old.equals(DEFAULT_SERVER);
        final SharedPreferences.Editor edit = p.edit().remove("server").remove("token");
        if (test) edit.putString("test_server", old).putBoolean("use_test_server", true);
        // Read from p, not the editor: the removals above take effect only at commit, so the old
        // token is still readable here.
        final String token = p.getString("token", null);
        if (token != null) edit.putString("token:" + (test ? old : DEFAULT_SERVER), token);
        // commit writes before returning, unlike the apply used by the setters.
        edit.commit();
    }

    /** Session token for the current server, stored per server. */
    static String token(Context ctx) {
        // Keyed by server(), so turning the test server on or off shows a different token. Logging
        // in to one server keeps the token of the other.
        return prefs(ctx).getString("token:" + server(ctx), null);
    }

    static boolean loggedIn(Context ctx) {
        return token(ctx) != null;
    }

    /**
     * The server is passed in, not taken from server(). The string must match server() exactly, or
     * token() will not find it.
     */
    static void setLogin(Context ctx, String server, String token) {
        prefs(ctx).edit().putString("token:" + server, token).apply();
    }

    static String email(Context ctx) {
        return prefs(ctx).getString("email", "");
    }

    static void setEmail(Context ctx, String email) {
        prefs(ctx).edit().putString("email", email).apply();
    }

    /**
     * Only the current server's token goes; tokens of other servers stay.
     */
    static void clearToken(Context ctx) {
        prefs(ctx).edit().remove("token:" + server(ctx)).apply();
    }

    // The app language; empty when none is set.
    static String language(Context ctx) {
        return prefs(ctx).getString("language", "");
    }

    static void setLanguage(Context ctx, String code) {
        prefs(ctx).edit().putString("language", code).apply();
    }

    // A language change not yet sent to the server.
    static boolean languageUnsent(Context ctx) {
        return prefs(ctx).getBoolean("language_unsent", false);
    }

    static void setLanguageUnsent(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("language_unsent", on).apply();
    }

    // Full-screen viewing.
    static boolean fullScreen(Context ctx) {
        return prefs(ctx).getBoolean("full_screen", false);
    }

    static void setFullScreen(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("full_screen", on).apply();
    }

    // Tapping the page turns it.
    static boolean tapTurns(Context ctx) {
        return prefs(ctx).getBoolean("tap_turns", true);
    }

    static void setTapTurns(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("tap_turns", on).apply();
    }

    // Sharpened page images.
    static boolean sharpPages(Context ctx) {
        return prefs(ctx).getBoolean("sharp_pages", false);
    }

    static void setSharpPages(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("sharp_pages", on).apply();
    }

    static boolean drawing(Context ctx) {
        return prefs(ctx).getBoolean("drawing", false);
    }

    static void setDrawing(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("drawing", on).apply();
    }

    // Pinch to zoom into a page.
    static boolean pinchZoom(Context ctx) {
        return prefs(ctx).getBoolean("pinch_zoom", false);
    }

    static void setPinchZoom(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("pinch_zoom", on).apply();
    }

    // Turn pages with a swipe.
    static boolean swipeTurns(Context ctx) {
        return prefs(ctx).getBoolean("swipe_turns", false);
    }

    static void setSwipeTurns(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("swipe_turns", on).apply();
    }

    // Ignore a hand resting on the screen (see RestingTouches).
    static boolean ignoreResting(Context ctx) {
        return prefs(ctx).getBoolean("ignore_resting", true);
    }

    static void setIgnoreResting(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("ignore_resting", on).apply();
    }

    /** Places where a hand rested on the page, in view pixels. Touches that
     *  start there count as resting right away. */
    static List<float[]> pinSpots(Context ctx) {
        final List<float[]> spots = new ArrayList<>();
        final String raw = prefs(ctx).getString("pin_spots", "");
        // An empty value splits to one empty piece, which has no comma, so the result is an empty
        // list. Malformed pieces are skipped without an error.
        for (String spot : raw.split(";")) {
            final String[] xy = spot.split(",");
            if (xy.length == 2) {
                try {
                    spots.add(new float[] {
                            Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) });
                } catch (NumberFormatException ignored) {}
            }
        }
        return spots;
    }

    static void setPinSpots(Context ctx, List<float[]> spots) {
        final StringBuilder sb = new StringBuilder();
        for (float[] spot : spots) {
            if (sb.length() > 0) sb.append(';');
            // Stored as "x,y;x,y", rounded to whole pixels: 120.6, 33.2 becomes "121,33". The list
            // order is kept, oldest first.
            sb.append(Math.round(spot[0])).append(',').append(Math.round(spot[1]));
        }
        prefs(ctx).edit().putString("pin_spots", sb.toString()).apply();
    }

    // Page image size: width, height and the width of wide pages.
    static int[] imageSize(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // The wide width defaults to the height just read. With img_h 1600 stored and no
        // img_wide_w, the result is { 1072, 1600, 1600 }.
        final int h = p.getInt("img_h", 1448);
        return new int[] { p.getInt("img_w", 1072), h, p.getInt("img_wide_w", h) };
    }

    static void setImageSize(Context ctx, int w, int h, int wide) {
        prefs(ctx).edit().putInt("img_w", w).putInt("img_h", h)
                .putInt("img_wide_w", wide).apply();
    }

    private static final int REFRESH_DEFAULT = 6;

    // How often the screen is refreshed.
    static int refreshEvery(Context ctx) {
        return prefs(ctx).getInt("refresh_every", REFRESH_DEFAULT);
    }

    static void setRefreshEvery(Context ctx, int turns) {
        prefs(ctx).edit().putInt("refresh_every", turns).apply();
    }

    // The floating button.
    static boolean floatingButton(Context ctx) {
        return prefs(ctx).getBoolean("floating", true);
    }

    static void setFloatingButton(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("floating", on).apply();
    }

    // Where the floating button sits. null: no place set yet.
    static int[] floatingPosition(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // Only x is checked; the setter always writes x and y together.
        if (!p.contains("floating_x")) return null;
        return new int[] { p.getInt("floating_x", 0), p.getInt("floating_y", 0) };
    }

    static void setFloatingPosition(Context ctx, int x, int y) {
        prefs(ctx).edit().putInt("floating_x", x).putInt("floating_y", y).apply();
    }

    // The number of tile columns, 2 to 5.
    static int columns(Context ctx) {
        // The stored value is clamped on read, not on write: 7 reads as 5, and 1 reads as 2.
        return Math.max(2, Math.min(5, prefs(ctx).getInt("columns", 3)));
    }

    static void setColumns(Context ctx, int columns) {
        prefs(ctx).edit().putInt("columns", columns).apply();
    }

    // The general text size in per cent of the base size.
    static final int[] TEXT_SCALES = { 100, 115, 130, 150 };

    static int textScale(Context ctx) {
        final int value = prefs(ctx).getInt("text_scale", 100);
        // Any value outside TEXT_SCALES reads as 100; for example 120 gives 100.
        for (int scale : TEXT_SCALES) if (scale == value) return value;
        return 100;
    }

    static void setTextScale(Context ctx, int percent) {
        prefs(ctx).edit().putInt("text_scale", percent).apply();
    }

    static boolean saveAll(Context ctx) {
        return prefs(ctx).getBoolean("save_all", false);
    }

    static void setSaveAll(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("save_all", on).apply();
    }

    /** The library size, stored per server. */
    static JSONObject librarySize(Context ctx) {
        try {
            // A stored value that does not parse gives null, the same as no value.
            final String raw = prefs(ctx).getString("library_size:" + server(ctx), null);
            return raw == null ? null : new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    static void setLibrarySize(Context ctx, JSONObject size) {
        // size must not be null.
        prefs(ctx).edit().putString("library_size:" + server(ctx), size.toString()).apply();
    }

    // Consent to usage statistics, per server.
    static boolean usage(Context ctx) {
        return prefs(ctx).getBoolean("usage:" + server(ctx), false);
    }

    static void setUsage(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("usage:" + server(ctx), on).apply();
    }

    /** A random id of this install, created on first use. */
    static String usageClient(Context ctx) {
        // Created once and then kept, so the id stays the same across servers and sessions.
        String id = prefs(ctx).getString("usage_client", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString("usage_client", id).apply();
        }
        return id;
    }

    /** Catalog filter values, kept per slot. */
    static String catalogFilter(Context ctx, int slot) {
        return prefs(ctx).getString("catalog_filter_" + slot, "");
    }

    static void setCatalogFilter(Context ctx, int slot, String value) {
        prefs(ctx).edit().putString("catalog_filter_" + slot, value).apply();
    }

    // The page rotation in degrees: 0, 90 or 270. Without a stored rotation the
    // old landscape setting is used.
    static int rotation(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        final int degrees;
        if (p.contains("rotation")) {
            degrees = p.getInt("rotation", 0);
        } else {
            // The old landscape setting defaults to -90 degrees, which normalizes to 270 below.
            degrees = p.getBoolean("landscape", false) ? p.getInt("landscape_rotation", -90) : 0;
        }
        // Brings any angle into 0..359: -90 gives 270, 450 gives 90. Anything other than 90 or
        // 270, such as 180, reads as 0.
        final int norm = ((degrees % 360) + 360) % 360;
        return norm == 90 || norm == 270 ? norm : 0;
    }

    static void setRotation(Context ctx, int degrees) {
        // Stored normalized; a stored 180 still reads back as 0.
        prefs(ctx).edit().putInt("rotation", ((degrees % 360) + 360) % 360).apply();
    }

    /** Follow the device's sensor, when it has one. */
    static boolean autoRotate(Context ctx) {
        // Without an accelerometer this is false even when the stored value is true.
        return hasRotationSensor(ctx) && prefs(ctx).getBoolean("auto_rotate", true);
    }

    static void setAutoRotate(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("auto_rotate", on).apply();
    }

    /** Whether this device has an accelerometer. */
    static boolean hasRotationSensor(Context ctx) {
        final SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /** The page layout for each orientation. */
    static String layout(Context ctx, boolean landscape) {
        return prefs(ctx).getString(landscape ? "layout_landscape" : "layout_portrait",
                landscape ? "landscape" : "1");
    }

    static void setLayout(Context ctx, boolean landscape, String layout) {
        prefs(ctx).edit().putString(landscape ? "layout_landscape" : "layout_portrait", layout)
                .apply();
    }

    static String debugMenu(Context ctx) {
        return prefs(ctx).getString("debug_menu", null);
    }

    static void setDebugMenu(Context ctx, String stored) {
        prefs(ctx).edit().putString("debug_menu", stored).apply();
    }

    // The newest known app version.
    static String latestVersion(Context ctx) {
        return prefs(ctx).getString("latest_version", "");
    }

    static void setLatestVersion(Context ctx, String version) {
        prefs(ctx).edit().putString("latest_version", version).apply();
    }

    static String lastSync(Context ctx) {
        final SharedPreferences p = prefs(ctx);
        // The old text under "last_sync" is shown until setLastSync stores a time; setLastSync
        // also removes it.
        if (!p.contains("last_sync_at")) return p.getString("last_sync", L.t("Never synced"));

        // A fixed day.month format without a year: 5 March, 14:07 gives "05.03. 14:07".
        final String when = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY)
                .format(new Date(p.getLong("last_sync_at", 0)));
        return L.tn(p.getInt("last_sync_pages", 0), "Synced {when} ({n} new page)",
                "Synced {when} ({n} new pages)", "when", when);
    }

    static void setLastSync(Context ctx, long when, int pages) {
        prefs(ctx).edit().putLong("last_sync_at", when).putInt("last_sync_pages", pages)
                .remove("last_sync").apply();
    }

    // The page a piece was last left at, by key.
    static int lastPage(Context ctx, String key) {
        // 0 when the piece was never left at a page.
        return prefs(ctx).getInt("page:" + key, 0);
    }

    static void setLastPage(Context ctx, String key, int page) {
        prefs(ctx).edit().putInt("page:" + key, page).apply();
    }
}
