/*
 * Local buffering and batched sending of usage events, with all shared state in static fields
 * guarded by the class lock. record appends under consent, trims the buffer from the front and
 * saves every tenth event. upload copies the front batch under the lock, posts it outside the lock
 * so record never waits on the network, then removes exactly that batch and saves. load reads the
 * file lazily and reads it again when the storage path differs from the one it was loaded from.
 */
package local.noten.tolino;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Anonymous usage counts, collected only when the reader agreed to it (Prefs.usage). Events are
// buffered in files/usage.json and sent in batches; each batch is deleted once the server has
// answered. The buffer is bounded (3000 events, the oldest dropped first).
// Without consent nothing is written and nothing is sent.
final class Usage {
    private Usage() {}

    private static final int MAX_WAITING = 3000;   // bounded buffer, oldest events drop off
    private static final int WRITE_EVERY = 10;      // state to storage every N events (and on every upload)
    /**
     * A full buffer of 3000 events takes ten posts.
     */
    private static final int BATCH = 300;

    // Random per process start; lets the server group the events of one run.
    private static final String SESSION = UUID.randomUUID().toString();

    /**
     * In-memory copy of the buffer; null until the first load.
     */
    private static List<JSONObject> waiting;
    /**
     * The file that waiting belongs to, so that a change of storage directory can be noticed.
     */
    private static File loadedFrom;
    /**
     * Events recorded since the last successful save.
     */
    private static int unwritten;

    private static File file(Context c) {
        return new File(Store.dir(c), "usage.json");
    }

    private static void load(Context c) {
        File f = file(c);
        // A different path discards the in-memory list and starts over from the new file.
        if (waiting != null && f.equals(loadedFrom)) return;   // already open, no disk read
        waiting = new ArrayList<>();
        loadedFrom = f;
        unwritten = 0;
        if (!f.exists()) return;
        try {
            JSONArray a = new JSONArray(Store.read(f));
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.optJSONObject(i);
                if (e != null) waiting.add(e);
            }
        } catch (IOException | JSONException e) {
            // damaged file: keep what could be read
        }
    }

    // Buffers one event locally; a no-op when the reader did not agree.
    static synchronized void record(Context c, String kind, JSONObject data) {
        // Checked before load, so without consent the file is never read or created.
        if (!Prefs.usage(c)) return;
        load(c);
        JSONObject e = new JSONObject();
        try {
            e.put("at", System.currentTimeMillis());
            e.put("kind", kind);
            e.put("data", data);
        } catch (JSONException ex) {
            return;   // inserting into a fresh JSONObject does not fail in practice
        }
        waiting.add(e);
        while (waiting.size() > MAX_WAITING) waiting.remove(0);
        // Between saves, up to nine events exist only in memory.
        if (++unwritten >= WRITE_EVERY) save(c);
    }

    // Writes the current state to storage.
    static synchronized void save(Context c) {
        // Skips saving when nothing is loaded or the path has changed, so one directory's events
        // are never written to another.
        if (waiting == null || !file(c).equals(loadedFrom)) return;
        JSONArray a = new JSONArray();
        for (JSONObject e : waiting) a.put(e);
        try {
            Store.write(file(c), a.toString());
            // The counter resets only on success, so the next record tries to save again.
            unwritten = 0;
        } catch (IllegalStateException ignored) {
            // write failed: the events stay in memory
        }
    }

    static synchronized void clear(Context c) {
        // Loading first guarantees that waiting is not null.
        load(c);
        waiting.clear();
        unwritten = 0;
        File f = file(c);
        if (f.exists()) f.delete();
    }

    // Sends the waiting events in batches and deletes each batch once the server has answered.
    // A failed batch stays for the next call; errors are never shown.
    static void upload(Context c) {
        if (!Prefs.usage(c)) {
            clear(c);   // consent withdrawn: also drop the leftovers
            return;
        }
        while (true) {
            List<JSONObject> batch;
            synchronized (Usage.class) {
                load(c);
                if (waiting.isEmpty()) return;
                // At most 300 events are taken from the front, which are the oldest.
                int n = Math.min(BATCH, waiting.size());
                batch = new ArrayList<>(waiting.subList(0, n));
            }
            JSONObject body = new JSONObject();
            JSONArray events = new JSONArray();
            // The batch is a copy; iterating the live list would break as soon as a
            // new event shifts the front one off (concurrent modification).
            for (JSONObject ev : batch) events.put(ev);
            try {
                body.put("client", client(c));
                body.put("session", SESSION);
                body.put("sent_at", System.currentTimeMillis());
                body.put("events", events);
                JSONObject r = Api.post(c, "/usage/events", body);
                // A missing field gives -1, so only an explicit 0 stops collection.
                int kept = r.optInt("kept", -1);
                synchronized (Usage.class) {
                    // removeAll, not removal of the first n, because events recorded during the
                    // post may have trimmed the front meanwhile.
                    waiting.removeAll(batch);   // answered: these and only these are deleted
                    save(c);
                }
                // For any other answer the loop goes on to the next batch until the buffer is
                // empty.
                if (kept == 0) {
                    // The server keeps no more events: stop collecting and drop what waits.
                    Prefs.setUsage(c, false);
                    clear(c);
                    return;
                }
            } catch (JSONException | Api.Error e) {
                return;   // the batch stays for the next call
            }
        }
    }

    /**
     * Describes the device for the server: the stored client id, the app version, the screen size
     * and density, the model and the Android release.
     */
    private static JSONObject client(Context c) throws JSONException {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        JSONObject o = new JSONObject();
        o.put("id", Prefs.usageClient(c));
        o.put("platform", "tolino");
        o.put("form", "ereader");
        o.put("app_version", Updater.installedVersion(c));
        o.put("screen", new JSONArray().put(dm.widthPixels).put(dm.heightPixels));   // physical pixels
        o.put("dpi", dm.densityDpi);
        o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("android", Build.VERSION.RELEASE);
        return o;
    }
}
