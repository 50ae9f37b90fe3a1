/*
 * Runs one sync pass with the server on a worker thread and reports back through a listener on the
 * main thread. start sets the static running flag, may switch wifi on, and calls syncAll. It then
 * cleans up in a finally block and posts the outcome. syncAll does its steps in a fixed order:
 * upload dirty notes and usage, optionally merge the whole catalog into the local list, post a
 * manifest of entry paths with image parameters, then download missing images for each answered
 * entry and rewrite its stored record. The listener is read again inside every posted callback, so
 * replacing it redirects later progress and done messages.
 */
package local.noten.tolino;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a sync pass against the server on a background thread: uploads notes,
 * fetches the manifest and downloads changed page images.
 */
final class Sync {

    /**
     * URLs are split into sublists of at most this size. For example, 45 URLs give requests of 20,
     * 20 and 5, with progress showing 1, 21 and 41 of 45.
     */
    private static final int BATCH = 20;            // images per download request
    // Height requested for wide pages.
    private static final int WIDE_MAX_HEIGHT = 2400;

    /** UI callbacks, delivered on the main thread. */
    interface Listener {
        /**
         * Receives translated status text for notes, checks, entries and page batches while the
         * pass runs.
         */
        void onProgress(String text);
        /**
         * On success the result is the text Prefs.lastSync builds after the pass is recorded; on
         * failure it is the "Sync failed" message.
         */
        void onDone(boolean success, String result);
    }

    /**
     * Set by start on the caller's thread and cleared in the worker's finally block before onDone
     * is posted, so isRunning can already be false while the done callback is still queued.
     */
    private static volatile boolean running;
    /**
     * A null listener silently drops callbacks; setting one mid-pass still receives later messages
     * because each Runnable reads the field when it runs.
     */
    private static volatile Listener listener;

    private Sync() {}

    static boolean isRunning() { return running; }

    static void setListener(Listener l) { listener = l; }

    /** Start a sync unless one is already running; [listener] hears results. */
    static void start(Context app) {
        // A second start while a pass is active returns at once and posts nothing to the listener.
        if (running) return;
        running = true;
        // Posting through a main-looper Handler is what puts onProgress and onDone on the main
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = true;
                // Becomes true only when setWifiEnabled accepted the request, so the finally block
                // turns wifi off only when this pass turned it on.
                boolean wifiOnWasOurs = false;
                String result;
                try {
                    if (wifiOff(app)) {
                        progress(main, L.t("— switching wifi on…"));
                        wifiOnWasOurs = switchWifiOn(app);
                    }
                    // The returned count is the number of images saved, which is stored with the
                    // timestamp below.
                    int changed = syncAll(app, main);
                    // A failed update check is swallowed so it never turns a completed sync into a
                    // failure.
                    try { Updater.check(app); } catch (Api.Error e) { /* best-effort */ }
                    // Reached only when syncAll returned normally; a failed pass keeps the
                    // previous last-sync record.
                    Prefs.setLastSync(app, System.currentTimeMillis(), changed);
                    result = Prefs.lastSync(app);
                } catch (Api.Error e) {
                    ok = false;
                    result = L.t("Sync failed: {error}", "error", e.getMessage());
                    // A 401 also clears the stored token, so the next pass starts without it.
                    if (e.status == 401) Prefs.clearToken(app); // token no longer valid
                } catch (RuntimeException e) {
                    ok = false;
                    result = L.t("Sync failed: {error}", "error", e);
                } finally {
                    // Drop images no longer referenced, whatever else happened
                    Store.deleteUnusedImages(app);
                    if (wifiOnWasOurs) switchWifiOff(app);
                    // Cleared before the result is posted, so a new start is allowed as soon as
                    // cleanup finishes.
                    running = false;
                }
                // Copies into finals so the anonymous Runnable can capture them.
                final boolean fOk = ok;
                final String fResult = result;
                main.post(new Runnable() {
                    @Override public void run() {
                        Listener l = listener;
                        if (l != null) l.onDone(fOk, fResult);
                    }
                });
            }
        }, "noten-sync").start();
    }

    /** True when wifi is disabled and no other network is connected. */
    static boolean wifiOff(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // With no WifiManager this returns false, so start never tries to switch wifi on.
        return wifi != null && !wifi.isWifiEnabled() && !connected(ctx);
    }

    static boolean switchWifiOn(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Returns false without waiting when the manager is missing or refuses the request.
        if (wifi == null || !wifi.setWifiEnabled(true)) return false;
        // The pass continues even if the wait times out; requests that cannot reach the server
        // then fail as Api.Error.
        waitForConnection(ctx);
        return true;
    }

    static void switchWifiOff(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) wifi.setWifiEnabled(false);
    }

    private static boolean connected(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected.
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    /** Give wifi up to 30 seconds to connect before we reach the server. */
    private static void waitForConnection(Context ctx) {
        // elapsedRealtime is monotonic, so clock changes cannot shorten or extend the wait.
        // Polling every 500 ms gives about 60 checks before giving up.
        long deadline = SystemClock.elapsedRealtime() + 30_000;
        while (!connected(ctx) && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(500);
        }
        SystemClock.sleep(1_000); // short grace period before the first request
    }

    private static void progress(Handler main, final String text) {
        main.post(new Runnable() {
            @Override public void run() {
                Listener l = listener;
                if (l != null) l.onProgress(text);
            }
        });
    }

    /** One sync pass. Returns the number of images downloaded. */
    private static int syncAll(Context app, Handler main) throws Api.Error {
        // The language sync, notes upload and usage upload all happen before the manifest, so
        // local edits reach the server before it answers.
        Api.syncLanguage(app);
        uploadNotes(app, main);
        Usage.upload(app);
        // When the whole library is saved, add all of it to the local list first
        boolean whole = Prefs.saveAll(app);
        if (whole) {
            progress(main, L.t("— looking for new music…"));
            Store.addAll(app, wholeLibrary(app));
        }
        // Errors here are ignored inside librarySize and never stop the pass.
        librarySize(app);
        List<JSONObject> entries = Store.items(app);
        // An empty local list ends the pass with 0 and sends no manifest request.
        if (entries.isEmpty()) return 0;
        // Never-synced entries (synced_at=0) first
        List<JSONObject> ordered = new ArrayList<JSONObject>();
        // Two passes keep the original order within each group. For example, [A(5), B(0), C(7)] by
        // synced_at becomes [B, A, C].
        for (JSONObject e : entries) {
            if (e.optLong("synced_at") == 0) ordered.add(e);
        }
        for (JSONObject e : entries) {
            if (e.optLong("synced_at") != 0) ordered.add(e);
        }
        entries = ordered;
        progress(main, L.t("— checking for changes…"));
        JSONObject resp = Api.post(app, "/api/eink/sync", manifestRequest(app, entries));
        // Consent is applied from every manifest response, including the withdrawal cleanup.
        usageConsent(app, resp);
        JSONObject items = resp.optJSONObject("items");
        // A response without items leaves every entry skipped below.
        if (items == null) items = new JSONObject();
        // A one-element array lets download increment the shared count from inside its anonymous
        // callback.
        int[] downloaded = {0};
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.get(i);
            String path = entry.optString("path");
            // Entries the server did not answer for keep their stored record unchanged.
            JSONObject server = items.optJSONObject(path);
            if (server == null) continue;
            String name = entry.optString("name");
            if (server.optBoolean("gone")) {
                // Keep the last synced copy unless the whole library is mirrored
                if (whole) Store.remove(app, entry.optString("key"));
                else Store.update(app, with(entry, "error",
                        L.t("Deleted on the server — this is the last synced copy")));
                continue;
            }
            // The position refers to the reordered list. For example, the third of 12 entries
            // shows "(3/12) " followed by the server's name, or the local name if the server gave
            // none.
            String label = "(" + (i + 1) + "/" + entries.size() + ") "
                    + server.optString("name", name);
            progress(main, label);
            JSONArray pages = server.optJSONArray("pages");
            JSONArray wide = server.optJSONArray("wide_pages");
            // An incomplete download leaves the old record and synced_at in place, so the entry is
            // tried again on the next pass; images already saved keep their new etags.
            if (!download(app, main, pages, wide, label, downloaded)) continue;
            JSONArray newPages = stored(app, pages, false);
            JSONArray newWide = stored(app, wide, true);
            // Wide pages pair with pages by position; drop them if the counts differ
            if (newWide.length() != newPages.length()) newWide = new JSONArray();
            // with works on a copy, so clearing error here does not touch the list element until
            // Store.update saves it.
            JSONObject updated = with(entry, "error", "");
            put(updated, "name", server.optString("name", name));
            put(updated, "pages", newPages);
            put(updated, "wide_pages", newWide);
            put(updated, "entries",
                    server.optJSONArray("entries") != null ? server.optJSONArray("entries")
                            : new JSONArray());
            // A nonzero synced_at moves the entry out of the never-synced group on later passes.
            put(updated, "synced_at", System.currentTimeMillis());
            Store.update(app, updated);
        }
        return downloaded[0];
    }

    /** All setlists and piece voices of the server's catalog as local entries. */
    private static List<JSONObject> wholeLibrary(Context app) throws Api.Error {
        // Keys follow the forms "setlist:<id>" and "piece:<piece>:<voice>". For example, piece 3,
        // voice 7 becomes key "piece:3:7" with path "/api/eink/pieces/3/voices/7".
        JSONObject catalog = Api.get(app, "/api/catalog");
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray setlists = catalog.optJSONArray("setlists");
        // A missing setlists or voices array is treated as empty.
        for (int i = 0; setlists != null && i < setlists.length(); i++) {
            JSONObject s = setlists.optJSONObject(i);
            int id = s.optInt("id");
            out.add(entry("setlist:" + id, "setlist",
                    "/api/eink/setlists/" + id, s.optString("name")));
        }
        JSONArray pieces = catalog.optJSONArray("pieces");
        for (int i = 0; pieces != null && i < pieces.length(); i++) {
            JSONObject p = pieces.optJSONObject(i);
            JSONArray voices = p.optJSONArray("voices");
            for (int j = 0; voices != null && j < voices.length(); j++) {
                JSONObject v = voices.optJSONObject(j);
                int piece = p.optInt("id"), voice = v.optInt("id");
                out.add(entry("piece:" + piece + ":" + voice, "piece",
                        "/api/eink/pieces/" + piece + "/voices/" + voice,
                        p.optString("title") + " — " + v.optString("name")));
            }
        }
        return out;
    }

    private static JSONObject entry(String key, String kind, String path, String name) {
        JSONObject e = new JSONObject();
        put(e, "key", key);
        put(e, "kind", kind);
        put(e, "path", path);
        put(e, "name", name);
        return e;
    }

    /** Fetch and store the library size for the current image parameters. */
    private static void librarySize(Context app) {
        // Reusing manifestRequest with no entries yields the same size parameters the sync sends,
        // so the reported size matches what the manifest would download.
        JSONObject params = manifestRequest(app, new ArrayList<JSONObject>());
        String query = "?w=" + params.optInt("w") + "&h=" + params.optInt("h")
                + "&wide_w=" + params.optInt("wide_w") + "&wide_h=" + params.optInt("wide_h")
                + "&own=" + params.optInt("own");
        try {
            JSONObject info = Api.get(app, "/api/eink/library" + query);
            // The fetch time is stored alongside the server's answer.
            put(info, "at", System.currentTimeMillis());
            Prefs.setLibrarySize(app, info);
        } catch (Api.Error e) {
            // ignored
        }
    }

    /** Follow the server's usage consent; drop collected usage data when it
     *  is withdrawn. */
    private static void usageConsent(Context app, JSONObject resp) {
        // A response without "usage" counts as withdrawn consent.
        boolean now = resp.optBoolean("usage", false);
        boolean was = Prefs.usage(app);
        Prefs.setUsage(app, now);
        // Stored usage data is cleared only on a change from true to false.
        if (!now && was) Usage.clear(app);
    }

    /** Everything the sync manifest needs beyond the item paths. */
    private static JSONObject manifestRequest(Context app, List<JSONObject> entries) {
        // Index 0 and 1 hold page width and height, and index 2 the wide-page width. With sharp
        // pages every value doubles, including wide_h, which becomes 4800.
        int[] size = Prefs.imageSize(app);
        int scale = Prefs.sharpPages(app) ? 2 : 1;
        JSONArray items = new JSONArray();
        for (JSONObject entry : entries) items.put(entry.optString("path"));
        JSONObject request = new JSONObject();
        put(request, "items", items);
        put(request, "w", size[0] * scale);
        put(request, "h", size[1] * scale);
        put(request, "wide_w", size[2] * scale);
        put(request, "wide_h", WIDE_MAX_HEIGHT * scale);
        // own is 1 when drawing is off and 0 when it is on.
        put(request, "own", Prefs.drawing(app) ? 0 : 1);
        return request;
    }

    /** Download whatever is not yet in the store; true when complete. */
    private static boolean download(Context ctx, Handler main, JSONArray pages, JSONArray wide,
                                    final String label, final int[] downloaded) throws Api.Error {
        // Keying by URL means a URL that repeats within or across both lists is requested only
        // once, under the file name chosen the first time it appears.
        final Map<String, String> files = new HashMap<String, String>(); // url → file name
        List<String> urls = new ArrayList<String>();
        for (int pass = 0; pass < 2; pass++) {
            JSONArray list = pass == 0 ? pages : wide;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject page = list.optJSONObject(i);
                String url = page.optString("url");
                String file = Store.imageName(url, pass == 1);
                // A fresh page — or one that changed on the server — fetches
                if (!Store.hasImage(ctx, file, page.optString("etag")) && !files.containsKey(url)) {
                    files.put(url, file);
                    urls.add(url);
                }
            }
        }
        final int[] done = {0};
        for (int from = 0; from < urls.size(); from += BATCH) {
            progress(main, L.t("{name} — {n}/{total} pages", "name", label,
                    "n", from + 1, "total", urls.size()));
            // Each request gets a subList view of at most BATCH URLs; dest and saved map each URL
            // back to its local file through the map.
            Api.downloadImages(ctx, urls.subList(from, Math.min(from + BATCH, urls.size())),
                    new Api.Images() {
                        @Override public File dest(String url) {
                            return Store.image(ctx, files.get(url));
                        }
                        // done counts images for this entry only, while downloaded accumulates
                        // over the whole pass.
                        @Override public void saved(String url, String etag) {
                            Store.setImageEtag(ctx, files.get(url), etag);
                            downloaded[0]++;
                            done[0]++;
                        }
                    });
        }
        // Any URL the request did not report as saved makes this false; an empty URL list returns
        // true, since 0 equals 0.
        return done[0] == urls.size();
    }

    /** Local page records for a server page list; labels and notes only for
     *  regular pages. */
    private static JSONArray stored(Context app, JSONArray source, boolean wide) {
        JSONArray out = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject page = source.optJSONObject(i);
            String url = page.optString("url");
            JSONObject stored = new JSONObject();
            // Uses the same imageName rule as download, so the record points at the file that was
            // fetched.
            put(stored, "file", Store.imageName(url, wide));
            put(stored, "url", url);   // the viewer reads the server's page id from it
            put(stored, "etag", page.optString("etag"));
            if (!wide) put(stored, "label", page.optString("label"));
            if (!wide) {
                JSONObject notes = page.optJSONObject("notes");
                if (notes != null) {
                    try {
                        // Server notes are handed to Store before the record keeps their URL; a
                        // malformed notes object leaves the page without a notes reference.
                        Store.takeServerNotes(app, Notes.fromJson(notes));
                        put(stored, "notes", notes.getString("url"));
                    } catch (JSONException e) {
                        // malformed → no notes this pass
                    }
                }
            }
            out.put(stored);
        }
        return out;
    }

    /** Upload changed notes; on a version conflict (412) merge with the
     *  server copy and push once more. */
    private static void uploadNotes(Context app, Handler main) throws Api.Error {
        // Each dirty notes object is uploaded with its own version, so the server can detect a
        // conflicting edit.
        List<Notes> dirty = Store.dirtyNotes(app);
        for (int i = 0; i < dirty.size(); i++) {
            Notes n = dirty.get(i);
            progress(main, L.t("— notes {n}/{total}", "n", i + 1, "total", dirty.size()));
            try {
                JSONObject resp = Api.putNotes(app, n.url, n.version, n.body());
                // The conflict arrives as a status field in the response body, not as Api.Error.
                if (resp.optInt("status") == 412) {
                    // Both sides changed → merge with the server strokes and push again
                    n.strokes = Notes.merged(
                            Notes.strokes(resp.optJSONArray("strokes")), n.strokes);
                    // The retry uses the server's version and happens only once; any status other
                    // than 200 or 404 leaves the notes as they are for this pass.
                    resp = Api.putNotes(app, n.url, resp.optString("version"), n.body());
                }
                int status = resp.optInt("status");
                // 404: the notes are gone on the server
                if (status == 200) Store.uploadedNotes(app, n, resp.optString("version"));
                else if (status == 404) Store.removeNotes(app, n.url);
            } catch (JSONException e) {
                // skip this entry
            }
        }
    }

    private static JSONObject with(JSONObject base, String key, Object value) {
        try {
            // The string round trip makes a separate copy, so the base entry stays unchanged if
            // the copy is discarded.
            JSONObject copy = new JSONObject(base.toString());
            copy.put(key, value);
            return copy;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the checked JSONException into IllegalStateException, which start reports as a failed
     * sync.
     */
    private static void put(JSONObject into, String key, Object value) {
        try {
            into.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
