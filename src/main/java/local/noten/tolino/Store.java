package local.noten.tolino;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON files in the app's data directory: the library index and the per scan notes files plus
 * the cached page images.
 */
final class Store {
    /**
     * Null until the first load, and shared by all callers.
     */
    private static List<JSONObject> items;
    private static JSONObject etags;
    /**
     * The directory that items and etags were read from.
     */
    private static File loadedFrom;

    private Store() {
    }

    /** Directory for everything belonging to the configured server, the default one at the data root. */
    static File dir(Context context) {
        if (!Prefs.customServer(context)) {
            return context.getFilesDir();
        }
        File dir = new File(new File(context.getFilesDir(), "servers"),
                Prefs.server(context).replaceAll("[^A-Za-z0-9.]+", "_"));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    static File imageDir(Context context) {
        File dir = new File(dir(context), "img");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The cached image file with the given name. */
    static File image(Context context, String name) {
        return new File(imageDir(context), name);
    }

    /** Cache file name for an image url; wide images get a prefix to keep them apart. */
    static String imageName(String url, boolean wide) {
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        int eink = url.indexOf("/eink/");
        if (eink >= 0) {
            url = url.substring(eink + "/eink/".length());
        }
        return (wide ? "wide-" : "") + url.replace('/', '-');
    }

    /** Whether the image name belongs to a placeholder image. */
    static boolean isPlaceholder(String file) {
        return file.startsWith("placeholders-") || file.startsWith("wide-placeholders-");
    }

    private static synchronized void load(Context context) {
        // The cache is tied to the directory it was read from, so switching server reloads it. A
        // failed read still counts as loaded.
        if (items != null && dir(context).equals(loadedFrom)) {
            return;
        }
        loadedFrom = dir(context);
        items = new ArrayList<>();
        try {
            // A missing or broken saved.json gives an empty library, and the next save overwrites
            // it.
            JSONArray array = new JSONArray(read(new File(dir(context), "saved.json")));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            // No library yet.
        }
        try {
            etags = new JSONObject(read(new File(imageDir(context), "etags.json")));
        } catch (IOException | JSONException e) {
            etags = new JSONObject();
        }
    }

    static synchronized List<JSONObject> items(Context context) {
        load(context);
        // Only the list is copied. The objects are the cached ones, so changes to them reach disk
        // only through update.
        return new ArrayList<>(items);
    }

    static synchronized JSONObject find(Context context, String key) {
        load(context);
        for (JSONObject item : items) {
            if (key.equals(item.optString("key"))) {
                // Returns the cached object itself, not a copy.
                return item;
            }
        }
        return null;
    }

    static synchronized void add(Context context, String key, String kind, String path, String name) {
        // find also loads, so items is set below.
        if (find(context, key) != null) {
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("kind", kind);
            item.put("path", path);
            item.put("name", name);
            item.put("pages", new JSONArray());
            item.put("entries", new JSONArray());
            item.put("synced_at", 0);
            items.add(item);
        } catch (JSONException e) {
            // Cannot happen for plain strings.
            throw new IllegalStateException(e);
        }
        save(context);
    }

    /** Adds all items in one save; returns the number newly added, keys already present are skipped. */
    static synchronized int addAll(Context context, List<JSONObject> list) {
        load(context);
        Set<String> known = new HashSet<>();
        for (JSONObject item : items) {
            known.add(item.optString("key"));
        }
        int added = 0;
        try {
            for (JSONObject found : list) {
                // Set.add returns false for keys already known, which also skips duplicates within
                // the list. Items without a key count as the key "".
                if (!known.add(found.optString("key"))) {
                    continue;
                }
                JSONObject item = new JSONObject();
                for (String field : new String[]{"key", "kind", "path", "name"}) {
                    item.put(field, found.optString(field));
                }
                item.put("pages", new JSONArray());
                item.put("entries", new JSONArray());
                item.put("synced_at", 0);
                items.add(item);
                added++;
            }
        } catch (JSONException e) {
            // Cannot happen for plain strings.
            throw new IllegalStateException(e);
        }
        if (added > 0) {
            save(context);
        }
        return added;
    }

    static synchronized void update(Context context, JSONObject item) {
        load(context);
        for (int i = 0; i < items.size(); i++) {
            // An item whose key is not stored is dropped without a save.
            if (items.get(i).optString("key").equals(item.optString("key"))) {
                items.set(i, item);
                save(context);
                return;
            }
        }
    }

    static synchronized void remove(Context context, String key) {
        load(context);
        // Removes every item with that key, and saves even when none matched.
        for (Iterator<JSONObject> it = items.iterator(); it.hasNext(); ) {
            if (key.equals(it.next().optString("key"))) {
                it.remove();
            }
        }
        save(context);
        // Image cleanup is left out while a sync runs.
        if (!Sync.isRunning()) {
            deleteUnusedImages(context);
        }
    }

    static synchronized boolean hasImage(Context context, String name, String etag) {
        load(context);
        // Needs both a matching recorded etag and the file. A missing entry gives null, which
        // never equals etag. etag must not be null.
        return etag.equals(etags.optString(name, null)) && image(context, name).isFile();
    }

    static synchronized void setImageEtag(Context context, String name, String etag) {
        load(context);
        try {
            etags.put(name, etag);
        } catch (JSONException e) {
            // Cannot happen for plain strings.
            throw new IllegalStateException(e);
        }
        write(new File(imageDir(context), "etags.json"), etags.toString());
    }

    private static File notesDir(Context context) {
        File dir = new File(dir(context), "notes");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String notesFile(String url) {
        return url.replaceAll("[^A-Za-z0-9]+", "-") + ".json";
    }

    /** The local notes for one scan of a page, null when there is no readable notes file. */
    static synchronized Notes notes(Context context, String url) {
        try {
            return Notes.fromJson(new JSONObject(read(new File(notesDir(context), notesFile(url)))));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Saves the notes as they are, does not touch the edit counter. */
    static synchronized void saveNotes(Context context, Notes notes) {
        write(new File(notesDir(context), notesFile(notes.url)), notes.toJson().toString());
    }

    static synchronized void removeNotes(Context context, String url) {
        new File(notesDir(context), notesFile(url)).delete();
    }

    /**
     * Applies notes downloaded from the server. Pending local work wins and gets the server
     * scaling added, everything else is overwritten.
     */
    static synchronized void takeServerNotes(Context context, Notes server) {
        Notes local = notes(context, server.url);
        if (local == null || !local.dirty) {
            saveNotes(context, server);
            return;
        }
        // Only the scaling comes from the server; the local strokes and the dirty flag stay, so
        // the pending upload still happens.
        local.width = server.width;
        local.height = server.height;
        local.clip = server.clip;
        saveNotes(context, local);
    }

    /**
     * Called when a notes upload finished. When nothing changed meanwhile, the uploaded state
     * becomes the clean state. Otherwise the server version is remembered and the uploaded
     * strokes are merged with the local ones.
     */
    static synchronized void uploadedNotes(Context context, Notes uploaded, String version) {
        Notes local = notes(context, uploaded.url);
        if (local == null) {
            // Removed meanwhile.
            return;
        }
        // The edit counter is the only sign of changes made during the upload; saveNotes leaves it
        // alone, so an equal count means the uploaded state is still the latest one.
        if (local.edits == uploaded.edits) {
            uploaded.version = version;
            uploaded.dirty = false;
            saveNotes(context, uploaded);
        } else {
            local.version = version;
            // Strokes drawn during the upload stay dirty and are merged onto the uploaded ones,
            // and the new version is taken so the next upload builds on it.
            local.strokes = Notes.merged(uploaded.strokes, local.strokes);
            saveNotes(context, local);
        }
    }

    static synchronized List<Notes> dirtyNotes(Context context) {
        List<Notes> dirty = new ArrayList<>();
        File[] files = notesDir(context).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                Notes notes = Notes.fromJson(new JSONObject(read(files[i])));
                if (notes.dirty) {
                    dirty.add(notes);
                }
            } catch (IOException | JSONException e) {
                // Unreadable file, skipped.
            }
        }
        return dirty;
    }

    /** Bytes used by the library, images and notes. */
    static long usedBytes(Context context) {
        return size(imageDir(context)) + size(notesDir(context))
                + new File(dir(context), "saved.json").length();
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long bytes = 0;
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            bytes += size(files[i]);
        }
        return bytes;
    }

    /** Distinct page images of all items, placeholders not counted. */
    static synchronized int pageCount(Context context) {
        // Only "pages" count here; empty file names and placeholders are left out.
        load(context);
        Set<String> pages = new HashSet<>();
        for (JSONObject item : items) {
            JSONArray array = item.optJSONArray("pages");
            for (int i = 0; array != null && i < array.length(); i++) {
                String page = array.optJSONObject(i).optString("file");
                if (!page.isEmpty() && !isPlaceholder(page)) {
                    pages.add(page);
                }
            }
        }
        return pages.size();
    }

    /**
     * Removes cached images no item refers to anymore, etags go with them. Notes files no item
     * refers to are removed too unless they hold unsent changes.
     */
    static synchronized void deleteUnusedImages(Context context) {
        load(context);
        Set<String> used = new HashSet<>();
        Set<String> notes = new HashSet<>();
        // etags.json lives in the image directory and must survive the sweep.
        used.add("etags.json");
        for (JSONObject item : items) {
            // Wide pages count as used here, although pageCount leaves them out.
            for (String field : new String[]{"pages", "wide_pages"}) {
                JSONArray array = item.optJSONArray(field);
                for (int i = 0; array != null && i < array.length(); i++) {
                    used.add(array.optJSONObject(i).optString("file"));
                    String url = array.optJSONObject(i).optString("notes");
                    if (!url.isEmpty()) {
                        notes.add(notesFile(url));
                    }
                }
            }
        }
        File[] notesFiles = notesDir(context).listFiles();
        for (int i = 0; notesFiles != null && i < notesFiles.length; i++) {
            // A notes file counts as used when any page of any item points at its url.
            if (!notes.contains(notesFiles[i].getName())) {
                Notes pending = null;
                try {
                    pending = Notes.fromJson(new JSONObject(read(notesFiles[i])));
                } catch (IOException | JSONException e) {
                    // Unreadable file, deleted below.
                }
                if (pending == null || !pending.dirty) {
                    // Only notes with unsent changes are kept.
                    notesFiles[i].delete();
                }
            }
        }
        File[] files = imageDir(context).listFiles();
        if (files == null) {
            return;
        }
        boolean removedEtag = false;
        for (File file : files) {
            if (!used.contains(file.getName())) {
                file.delete();
                // JSONObject.remove returns the old value, so only real removals trigger the
                // rewrite.
                removedEtag |= etags.remove(file.getName()) != null;
            }
        }
        if (removedEtag) {
            write(new File(imageDir(context), "etags.json"), etags.toString());
        }
    }

    private static void save(Context context) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        write(new File(dir(context), "saved.json"), array.toString());
    }

    static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end. The buffer is never empty, so 0 does not occur.
            for (int n; (n = in.read(buffer)) > 0; ) {
                all.write(buffer, 0, n);
            }
            return all.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Writes via rename, a process kill in the middle of the write keeps the old file. */
    static void write(File file, String content) {
        // The temp file sits next to the target, so the rename stays on one file system. The sync
        // before it makes the new content durable before it replaces the old file.
        File partial = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(partial);
            try {
                out.write(content.getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!partial.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            // Save failures become an unchecked exception with a translated message. A leftover
            // .tmp file is truncated on the next write.
            throw new IllegalStateException(L.t("Could not save {file}", "file", file.getName()), e);
        }
    }
}
