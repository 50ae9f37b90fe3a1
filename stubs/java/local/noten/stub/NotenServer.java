package local.noten.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, written from the app's callers: login and logout, the
 * account language, the catalog, the sync manifest, page images drawn here at the size asked
 * for, drawn notes with versions, usage events, the library size and the app update. Its data
 * (accounts, pieces, voices, setlists, app version) sit in stubs/data, read from the class path
 * under stubdata/. It runs on the JDK's own HTTP server on a localhost port.
 */
public final class NotenServer {
    /** Page size in the notes' coordinates. */
    static final float PAGE_W = 595, PAGE_H = 842;

    static final class Account {
        final String email, password;
        String language;
        boolean usage;
        final Map<Integer, Integer> noteVersions = new HashMap<>();
        final Map<Integer, JSONArray> notes = new HashMap<>();
        final List<JSONObject> events = new ArrayList<>();

        Account(JSONObject o) {
            email = o.optString("email");
            password = o.optString("password");
            language = o.isNull("language") ? null : o.optString("language");
            usage = o.optBoolean("usage");
        }
    }

    /** A page of a voice; placeholder pages stand for a voice without pages of its own. */
    static final class Page {
        final int id;
        final String label, title;
        final boolean placeholder;

        Page(int id, String label, String title, boolean placeholder) {
            this.id = id;
            this.label = label;
            this.title = title;
            this.placeholder = placeholder;
        }
    }

    private final JSONObject library;
    private final List<String> languages = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Pages of each voice path (/api/eink/pieces/P/voices/V), and every page by its id. */
    private final Map<String, List<Page>> voicePages = new LinkedHashMap<>();
    private final Map<String, String> voiceNames = new HashMap<>();
    private final Map<Integer, Page> pages = new HashMap<>();
    private final Map<Integer, Page> placeholders = new HashMap<>();
    /** The app version offered; null for none. Public so that a test can change it. */
    public String appVersion;
    private final byte[] apk;
    private HttpServer http;

    public NotenServer() throws IOException, JSONException {
        library = new JSONObject(new String(resource("library.json"), StandardCharsets.UTF_8));
        JSONArray langs = library.getJSONArray("languages");
        for (int i = 0; i < langs.length(); i++) languages.add(langs.getString(i));
        JSONArray accs = library.getJSONArray("accounts");
        for (int i = 0; i < accs.length(); i++) {
            Account a = new Account(accs.getJSONObject(i));
            accounts.put(a.email, a);
        }
        int next = 1;
        JSONArray pieces = library.getJSONArray("pieces");
        for (int i = 0; i < pieces.length(); i++) {
            JSONObject piece = pieces.getJSONObject(i);
            JSONArray voices = piece.getJSONArray("voices");
            for (int j = 0; j < voices.length(); j++) {
                JSONObject voice = voices.getJSONObject(j);
                String name = piece.getString("title") + " — " + voice.getString("name");
                List<Page> list = new ArrayList<>();
                JSONArray labels = voice.getJSONArray("pages");
                for (int k = 0; k < labels.length(); k++) {
                    Page p = new Page(next++, labels.getString(k), name, false);
                    pages.put(p.id, p);
                    list.add(p);
                }
                if (list.isEmpty()) {
                    Page p = new Page(voice.getInt("id"), "", name, true);
                    placeholders.put(p.id, p);
                    list.add(p);
                }
                String path = voicePath(piece.getInt("id"), voice.getInt("id"));
                voicePages.put(path, list);
                voiceNames.put(path, name);
            }
        }
        JSONObject app = library.getJSONObject("app");
        appVersion = app.isNull("version") ? null : app.getString("version");
        apk = resource(app.getString("file"));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = NotenServer.class.getClassLoader()
                .getResourceAsStream("stubdata/" + name)) {
            if (in == null) throw new IOException("stand-in data missing: " + name);
            return in.readAllBytes();
        }
    }

    private static String voicePath(int piece, int voice) {
        return "/api/eink/pieces/" + piece + "/voices/" + voice;
    }

    /** Starts on a free localhost port (0) or the given one; returns the server address. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The usage events an account has kept. */
    public synchronized List<JSONObject> events(String email) {
        return new ArrayList<>(accounts.get(email).events);
    }

    /** The account's language, as the server holds it. */
    public synchronized String language(String email) {
        return accounts.get(email).language;
    }

    /** The strokes the server holds for a page of an account. */
    public synchronized JSONArray strokes(String email, int page) {
        JSONArray s = accounts.get(email).notes.get(page);
        return s == null ? new JSONArray() : s;
    }

    /** Drops a voice or setlist from the library, so that it is gone for the app. */
    public synchronized void remove(String path) {
        voicePages.remove(path);
    }

    // ---- HTTP ----

    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject()
                    : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (method.equals("POST") && path.equals("/api/login")) {
                send(ex, 200, login(body));
                return;
            }
            Account account;
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                account = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (account == null) throw error(401, "not logged in");
                if (path.equals("/api/logout")) {
                    tokens.remove(auth.replaceFirst("^Bearer ", ""));
                    send(ex, 200, new JSONObject());
                    return;
                }
            }
            Map<String, String> query = query(uri.getRawQuery());
            if (path.equals("/api/language")) {
                send(ex, 200, language(account, method, body));
            } else if (path.equals("/api/catalog")) {
                send(ex, 200, catalog());
            } else if (path.equals("/api/eink/library")) {
                send(ex, 200, librarySize(account, query));
            } else if (path.equals("/api/eink/sync")) {
                send(ex, 200, sync(account, body));
            } else if (path.equals("/api/eink/images")) {
                images(ex, account, body);
            } else if (method.equals("PUT") && path.startsWith("/api/eink/notes/")) {
                send(ex, 200, putNotes(account, path, ex.getRequestHeaders().getFirst("If-Match"), body));
            } else if (method.equals("POST") && path.equals("/usage/events")) {
                send(ex, 200, usage(account, body));
            } else if (path.equals("/api/eink/app")) {
                send(ex, 200, new JSONObject().put("version", appVersion == null ? JSONObject.NULL : appVersion));
            } else if (path.equals("/api/eink/app.apk")) {
                if (appVersion == null) throw error(404, "no app");
                ex.getResponseHeaders().set("ETag", "\"" + hash(apk) + "\"");
                ex.sendResponseHeaders(200, apk.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(apk);
                }
            } else {
                throw error(404, "not found");
            }
        } catch (Reply r) {
            send(ex, r.status, r.body);
        } catch (JSONException e) {
            send(ex, 400, error(400, "bad request").body);
        } catch (RuntimeException e) {
            send(ex, 500, error(500, String.valueOf(e)).body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    private static int number(Map<String, String> query, String key) throws Reply {
        try {
            return Integer.parseInt(query.get(key));
        } catch (NumberFormatException e) {
            throw error(400, "bad " + key);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- The calls ----

    private synchronized JSONObject login(JSONObject body) throws Reply, JSONException {
        Account a = accounts.get(body.optString("email"));
        if (a == null || !a.password.equals(body.optString("password"))) {
            throw error(403, "unknown email or wrong password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return new JSONObject().put("token", token);
    }

    private synchronized JSONObject language(Account a, String method, JSONObject body)
            throws Reply, JSONException {
        if (method.equals("POST")) {
            String code = body.isNull("language") ? "" : body.optString("language");
            if (!languages.contains(code)) throw error(400, "unknown language " + code);
            a.language = code;
        }
        return new JSONObject().put("language", a.language == null ? JSONObject.NULL : a.language);
    }

    private JSONObject catalog() throws JSONException {
        JSONArray setlists = new JSONArray();
        JSONArray sl = library.getJSONArray("setlists");
        JSONArray pieces = library.getJSONArray("pieces");
        for (int i = 0; i < sl.length(); i++) {
            JSONObject s = sl.getJSONObject(i);
            JSONArray items = s.getJSONArray("items");
            List<String> voices = new ArrayList<>(), composers = new ArrayList<>(), genres = new ArrayList<>();
            for (int k = 0; k < items.length(); k++) {
                JSONObject piece = piece(pieces, items.getJSONArray(k).getInt(0));
                String voice = voiceNames.get(voicePath(piece.getInt("id"), items.getJSONArray(k).getInt(1)));
                addNew(voices, voice.substring(voice.lastIndexOf(" — ") + 3));
                addAll(composers, piece.getJSONArray("composers"));
                addAll(genres, piece.getJSONArray("genres"));
            }
            setlists.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                    .put("item_count", items.length()).put("voices", new JSONArray(voices))
                    .put("composers", new JSONArray(composers)).put("genres", new JSONArray(genres)));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < pieces.length(); i++) {
            JSONObject p = pieces.getJSONObject(i);
            JSONArray voices = new JSONArray();
            JSONArray vs = p.getJSONArray("voices");
            for (int j = 0; j < vs.length(); j++) {
                JSONObject v = vs.getJSONObject(j);
                voices.put(new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name"))
                        .put("page_count", v.getJSONArray("pages").length()));
            }
            out.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                    .put("composers", p.getJSONArray("composers")).put("genres", p.getJSONArray("genres"))
                    .put("voices", voices));
        }
        return new JSONObject().put("setlists", setlists).put("pieces", out);
    }

    private static JSONObject piece(JSONArray pieces, int id) throws JSONException {
        for (int i = 0; i < pieces.length(); i++) {
            if (pieces.getJSONObject(i).getInt("id") == id) return pieces.getJSONObject(i);
        }
        throw new JSONException("no piece " + id);
    }

    private static void addNew(List<String> list, String value) {
        if (!list.contains(value)) list.add(value);
    }

    private static void addAll(List<String> list, JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) addNew(list, values.getString(i));
    }

    /** The pages of a voice or setlist path with the setlist's entries; null when unknown. */
    private synchronized List<Page> pagesOf(String path, JSONArray entries) throws JSONException {
        if (voicePages.containsKey(path)) return voicePages.get(path);
        Matcher m = Pattern.compile("/api/eink/setlists/(\\d+)").matcher(path);
        if (!m.matches()) return null;
        JSONArray sl = library.getJSONArray("setlists");
        for (int i = 0; i < sl.length(); i++) {
            JSONObject s = sl.getJSONObject(i);
            if (s.getInt("id") != Integer.parseInt(m.group(1))) continue;
            List<Page> out = new ArrayList<>();
            JSONArray items = s.getJSONArray("items");
            for (int k = 0; k < items.length(); k++) {
                String voice = voicePath(items.getJSONArray(k).getInt(0), items.getJSONArray(k).getInt(1));
                List<Page> list = voicePages.get(voice);
                if (list == null) continue;
                entries.put(new JSONObject().put("name", voiceNames.get(voice)).put("start", out.size()));
                out.addAll(list);
            }
            return out;
        }
        return null;
    }

    private static String name(List<Page> pages, String path, JSONArray sl) throws JSONException {
        Matcher m = Pattern.compile("/api/eink/setlists/(\\d+)").matcher(path);
        if (!m.matches()) return pages.get(0).title;
        for (int i = 0; i < sl.length(); i++) {
            if (sl.getJSONObject(i).getInt("id") == Integer.parseInt(m.group(1))) {
                return sl.getJSONObject(i).getString("name");
            }
        }
        return path;
    }

    private static String url(Page p, int w, int h, int own) {
        return "/api/eink/" + (p.placeholder ? "placeholders/" : "pages/") + p.id + ".png?w=" + w
                + "&h=" + h + "&own=" + own;
    }

    private JSONObject sync(Account a, JSONObject body) throws Reply, JSONException {
        int w = body.getInt("w"), h = body.getInt("h"), wideW = body.getInt("wide_w");
        int wideH = body.getInt("wide_h"), own = body.getInt("own");
        JSONArray paths = body.getJSONArray("items");
        JSONObject items = new JSONObject();
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getString(i);
            JSONArray entries = new JSONArray();
            List<Page> list = pagesOf(path, entries);
            if (list == null || list.isEmpty()) {
                items.put(path, new JSONObject().put("gone", true));
                continue;
            }
            JSONArray pageList = new JSONArray(), wide = new JSONArray();
            for (Page p : list) {
                JSONObject page = new JSONObject().put("url", url(p, w, h, own))
                        .put("etag", hash(image(a, p, w, h, own))).put("label", p.label);
                if (own == 0 && !p.placeholder) page.put("notes", notes(a, p));
                pageList.put(page);
                wide.put(new JSONObject().put("url", url(p, wideW, wideH, own))
                        .put("etag", hash(image(a, p, wideW, wideH, own))));
            }
            JSONObject item = new JSONObject()
                    .put("name", name(list, path, library.getJSONArray("setlists")))
                    .put("pages", pageList).put("wide_pages", wide);
            if (path.contains("/setlists/")) item.put("entries", entries);
            items.put(path, item);
        }
        boolean usage;
        synchronized (this) {
            usage = a.usage;
        }
        return new JSONObject().put("usage", usage).put("items", items);
    }

    private synchronized JSONObject notes(Account a, Page p) throws JSONException {
        return new JSONObject().put("url", "/api/eink/notes/" + p.id)
                .put("version", String.valueOf(a.noteVersions.getOrDefault(p.id, 1)))
                .put("width", PAGE_W).put("height", PAGE_H)
                .put("clip", new JSONArray().put(0).put(0).put(PAGE_W).put(PAGE_H))
                .put("strokes", strokes(a.email, p.id));
    }

    private JSONObject librarySize(Account a, Map<String, String> query) throws Reply, JSONException {
        int w = number(query, "w"), h = number(query, "h"), wideW = number(query, "wide_w");
        int wideH = number(query, "wide_h"), own = number(query, "own");
        long bytes = 0;
        List<Page> all = new ArrayList<>();
        synchronized (this) {
            for (List<Page> list : voicePages.values()) all.addAll(list);
        }
        int count = 0;
        for (Page p : all) {
            bytes += image(a, p, w, h, own).length + image(a, p, wideW, wideH, own).length;
            if (!p.placeholder) count++;
        }
        return new JSONObject().put("bytes", bytes).put("pages", count);
    }

    private static final Pattern IMAGE =
            Pattern.compile("/api/eink/(pages|placeholders)/(\\d+)\\.png\\?w=(\\d+)&h=(\\d+)&own=([01])");

    private void images(HttpExchange ex, Account a, JSONObject body) throws IOException, JSONException {
        JSONArray urls = body.getJSONArray("urls");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            Matcher m = IMAGE.matcher(url);
            Page p = null;
            if (m.matches()) {
                synchronized (this) {
                    p = (m.group(1).equals("pages") ? pages : placeholders).get(Integer.parseInt(m.group(2)));
                }
            }
            if (p == null) {
                out.write((new JSONObject().put("url", url) + "\n").getBytes(StandardCharsets.UTF_8));
                continue;
            }
            byte[] png = image(a, p, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)));
            out.write((new JSONObject().put("url", url).put("size", png.length).put("etag", hash(png))
                    + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(png);
        }
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream o = ex.getResponseBody()) {
            out.writeTo(o);
        }
    }

    private synchronized JSONObject putNotes(Account a, String path, String ifMatch, JSONObject body)
            throws Reply, JSONException {
        Page p;
        try {
            p = pages.get(Integer.parseInt(path.substring("/api/eink/notes/".length())));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) throw error(404, "no such notes");
        int current = a.noteVersions.getOrDefault(p.id, 1);
        String sent = ifMatch == null ? "" : ifMatch.replace("\"", "");
        if (!sent.equals(String.valueOf(current))) {
            Reply conflict = error(412, "the notes changed meanwhile");
            conflict.body.put("version", String.valueOf(current)).put("strokes", strokes(a.email, p.id));
            throw conflict;
        }
        a.notes.put(p.id, body.getJSONArray("strokes"));
        a.noteVersions.put(p.id, current + 1);
        return new JSONObject().put("version", String.valueOf(current + 1));
    }

    private synchronized JSONObject usage(Account a, JSONObject body) throws JSONException {
        body.getJSONObject("client");
        JSONArray events = body.getJSONArray("events");
        int kept = 0;
        if (a.usage) {
            for (int i = 0; i < events.length(); i++, kept++) a.events.add(events.getJSONObject(i));
        }
        return new JSONObject().put("kept", kept);
    }

    // ---- Images ----

    /** The page as PNG at that size: staff lines and its label, with own=1 the account's
     * strokes drawn in. */
    private byte[] image(Account a, Page p, int w, int h, int own) {
        if (w <= 0 || h <= 0 || w > 8000 || h > 8000) throw new IllegalArgumentException("size " + w + "×" + h);
        JSONArray strokes = own == 1 && !p.placeholder ? strokes(a.email, p.id) : new JSONArray();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 40)));
        g.drawString(p.placeholder ? p.title + ": no pages yet" : p.title + " — " + p.label,
                w / 20, h / 16);
        if (!p.placeholder) {
            float gap = h / 120f;
            for (float top = h / 8f; top + 4 * gap < h * 0.95f; top += gap * 12) {
                for (int line = 0; line < 5; line++) {
                    int y = Math.round(top + line * gap);
                    g.drawLine(w / 20, y, w - w / 20, y);
                }
            }
        }
        g.scale(w / PAGE_W, h / PAGE_H);
        for (int i = 0; i < strokes.length(); i++) {
            JSONObject s = strokes.optJSONObject(i);
            JSONArray points = s == null ? null : s.optJSONArray("points");
            if (points == null || points.length() == 0) continue;
            boolean highlight = "highlight".equals(s.optString("tool"));
            g.setColor(highlight ? Color.LIGHT_GRAY : Color.BLACK);
            g.setStroke(new BasicStroke(highlight ? 12 : 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D.Float line = new Path2D.Float();
            for (int k = 0; k < points.length(); k++) {
                JSONArray xy = points.optJSONArray(k);
                float x = (float) xy.optDouble(0), y = (float) xy.optDouble(1);
                if (k == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            if (points.length() == 1) line.lineTo(line.getCurrentPoint().getX() + 0.01, line.getCurrentPoint().getY());
            g.draw(line);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
