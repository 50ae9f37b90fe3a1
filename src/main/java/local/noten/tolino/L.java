package local.noten.tolino;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The texts this app shows, translated through the assets/i18n-*.json files.
 *
 * English is the key itself; a text missing from a catalog shows in English.
 * Each file assets/i18n-XX.json adds the language XX.
 *
 * Texts take key/value pairs so that word order can follow each language.
 */
final class L {

    private L() {
    }

    /**
     * Set once by init(). Until then nothing is cached, so later calls recompute with the real
     * preferences.
     */
    private static volatile Context app;

    static synchronized void init(Context context) {
        if (app == null) {
            app = context.getApplicationContext();
        }
    }

    private static volatile String lang;
    private static volatile Map<String, String> texts;

    /** The language in force: the user's choice, else the device's language, else English */
    static synchronized String lang() {
        if (lang != null) {
            return lang;
        }
        // Without a context, only the device language or English can be chosen.
        String choice = app == null ? "" : Prefs.language(app);
        String system = Locale.getDefault().getLanguage();
        String resolved = languages().contains(choice)
                ? choice : languages().contains(system) ? system : "en";
        // cached only once the context is known
        if (app != null) {
            lang = resolved;
        }
        return resolved;
    }

    /** After the language was changed */
    static synchronized void reset() {
        // languages() is not cleared here; the asset list does not change while the app runs.
        lang = null;
        texts = null;
    }

    private static volatile List<String> available;

    /** The languages with a catalog, for offering them — always including English */
    static synchronized List<String> languages() {
        if (available != null) {
            return available;
        }
        List<String> codes = new ArrayList<String>();
        codes.add("en");
        if (app == null) {
            return codes;
        }
        // Assigned before the loop, so a list filled partly before an IOException is still cached.
        available = codes;
        try {
            String[] files = app.getAssets().list("");
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i];
                if (name.startsWith("i18n-") && name.endsWith(".json")) {
                    // "i18n-de.json" gives "de".
                    codes.add(name.substring("i18n-".length(), name.length() - ".json".length()));
                }
            }
        } catch (IOException e) {
            // English alone is better than a crash
        }
        return available;
    }

    /** A language as its own speakers write it — "Deutsch", not "de" */
    static String name(String code) {
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        // Capitalises the first letter: "français" becomes "Français". An empty display name falls
        // back to the code.
        return name.isEmpty() ? code
                : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    static String t(String key, Object... pairs) {
        String text = catalog().get(key);
        if (text == null) {
            text = key;
        }
        // pairs are read as key, value. An odd trailing key is ignored, and a placeholder with no
        // pair stays as written. Replacements run in order, so a value containing "{x}" can be
        // replaced by a later pair.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return text;
    }

    /** Picks the singular or plural form by n and fills in {n} */
    static String tn(int n, String one, String many, Object... pairs) {
        // "n" comes first, so a later "n" in pairs finds nothing left to replace.
        Object[] all = new Object[pairs.length + 2];
        all[0] = "n";
        all[1] = Integer.valueOf(n);
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        // Only exactly 1 takes the singular; 0 uses the plural.
        return t(n == 1 ? one : many, all);
    }

    /** Decimal units. Numbers follow the language. */
    static String bytes(long n) {
        Locale locale = new Locale(lang());
        // Below 1 MB, rounds up to whole KB: 1 gives "1 KB", 1500 gives "2 KB", and 999999 gives
        // "1000 KB". Above that, 1,500,000 gives "2 MB" and 1,234,000,000 gives "1.2 GB", or "1,2
        // GB" in German.
        if (n < 1000L * 1000) {
            return String.format(locale, "%d KB", Long.valueOf((n + 999) / 1000));
        }
        if (n < 1000L * 1000 * 1000) {
            return String.format(locale, "%d MB", Long.valueOf(Math.round(n / 1e6)));
        }
        return String.format(locale, "%.1f GB", n / 1e9);
    }

    private static synchronized Map<String, String> catalog() {
        if (texts != null) {
            return texts;
        }
        Map<String, String> map = new HashMap<String, String>();
        // Cached only once the context is known, like lang.
        if (app != null) {
            texts = map;
        }
        // English needs no file; an empty map makes every key show as itself.
        if ("en".equals(lang())) {
            return map;
        }
        try {
            // read through the class loader from the bundled assets
            InputStream in = L.class.getClassLoader().getResourceAsStream(
                    "assets/i18n-" + lang() + ".json");
            if (in != null) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    for (int read; (read = in.read(chunk)) > 0; ) {
                        buffer.write(chunk, 0, read);
                    }
                    // A failure part way leaves the map as filled so far. It stays cached, so the
                    // file is not read again until reset().
                    JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.put(key, json.getString(key));
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            // missing or broken file: the English strings are used
        }
        return map;
    }
}
