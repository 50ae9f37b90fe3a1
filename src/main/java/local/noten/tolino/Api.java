package local.noten.tolino;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's HTTP API: login, logout, language, notes, image and file downloads.
 * Bearer token in Authorization; Accept-Language from the app's language.
 * Non-2xx replies may carry a JSON {@code error} message. 3xx is an error too; when an http://
 * server address is redirected to an https:// URL ending in the same path, the error carries
 * that https address to use instead. HTTPS trusts the system's roots plus the bundled ISRG
 * Root X1/X2 (see {@link #tlsFactory}).
 */
final class Api {

    /** The server answered with an error status, or could not be reached / understood. status 0 =
     * no usable HTTP answer (or a local failure); otherwise the HTTP status.
     * movedTo is set when an http:// address was redirected to https://: the address to use
     * instead (the Location without the request path). */
    static final class Error extends Exception {
        final int status;
        final String movedTo;

        Error(int status, String message) {
            this(status, message, null);
        }

        Error(int status, String message, String movedTo) {
            super(message);
            this.status = status;
            this.movedTo = movedTo;
        }
    }

    /**
     * POST /api/login: {email, password, device}. Returns the token; throws Error with the
     * server's message where it sends one.
     * The device field carries the hardware name (Build.MODEL).
     */
    static String login(Context context, String server, String email, String password) throws Error {
        try {
            final JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            body.put("device", "Tolino " + Build.MODEL);
            // A null token means no Authorization header is sent, since there is no login yet.
            return request(context, server, "POST", "/api/login", null, body.toString())
                    .getString("token");
        } catch (JSONException e) {
            throw new Error(0, L.t("Unexpected answer from the server"));
        }
    }

    /** POST /api/logout: best effort, errors are ignored. */
    static void logout(Context context) {
        try {
            // The request sends an empty JSON object as its body.
            request(context, Prefs.server(context), "POST", "/api/logout", Prefs.token(context), "{}");
        } catch (Error e) {
            // ignored: best effort
        }
    }

    /**
     * GET/POST /api/language: sync the app's language with the account. If the local choice was
     * never confirmed by the server ({@link Prefs#languageUnsent languageUnsent}), it is pushed
     * with POST (answer ignored). Otherwise GET overwrites the local choice. Returns true when
     * that changed the locale. An {@link Error#status} 0 or 401 is passed on; a rejection (400)
     * clears the unsent mark, other statuses fail quietly and leave it for the next attempt.
     */
    static boolean syncLanguage(Context context) throws Error {
        // Captured before any change, so the return value reflects only this call.
        final String before = L.lang();
        try {
            if (Prefs.languageUnsent(context)) {
                final JSONObject body = new JSONObject();
                body.put("language", Prefs.language(context));
                request(context, Prefs.server(context), "POST", "/api/language",
                        Prefs.token(context), body.toString());
                // Cleared only after the POST succeeded, so a failed push is retried on the next
                // sync.
                Prefs.setLanguageUnsent(context, false);
            } else {
                final JSONObject reply = get(context, "/api/language");
                Prefs.setLanguage(context,
                        reply.isNull("language") ? "" : reply.optString("language"));
            }
        } catch (JSONException e) {
            // A reply without a readable language leaves the local choice and the unsent mark
            // unchanged.
            return false;
        } catch (Error e) {
            // Status 0 (no connection) and 401 (not logged in) are passed to the caller instead of
            // being swallowed.
            if (e.status == 401 || e.status == 0) {
                throw e;
            }
            if (e.status == 400) {
                // rejected: retrying the same value would fail again — stop
                Prefs.setLanguageUnsent(context, false);
            }
            return false;
        }
        // This runs only after a successful push or fetch. Every failure path above returns before
        // reaching it.
        L.reset();
        return !L.lang().equals(before);
    }

    /**
     * PUT a JSON object with If-Match (the etag in quotes). Any answer but 401 returns the parsed
     * JSON body (empty if there is none or it is no JSON) with the status added under its
     * "status" key. Connection problems and 401 throw Error.
     */
    static JSONObject putNotes(Context context, String path, String etag, JSONObject body)
            throws Error {
        HttpURLConnection connection = null;
        try {
            try {
                connection = open(context, Prefs.server(context), path, Prefs.token(context));
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The etag is stored without quotes and sent quoted, so abc goes out as "abc".
                connection.setRequestProperty("If-Match", "\"" + etag + "\"");
                final OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                final int status = connection.getResponseCode();
                if (status == 401) {
                    throw new Error(status, errorMessage(connection, status));
                }
                // A 4xx or 5xx answer is read from the error stream, which can be null. That case
                // is handled as an empty reply.
                final InputStream in = status < 400 ? connection.getInputStream()
                        : connection.getErrorStream();
                JSONObject reply;
                try {
                    reply = in == null ? new JSONObject() : new JSONObject(readAll(in));
                } catch (JSONException blank) {
                    reply = new JSONObject(); // empty body (204 No Content) or no JSON: status is enough
                }
                // Example: a 412 answer with body {"error":"x"} comes back as
                // {"error":"x","status":412}.
                reply.put("status", status);
                return reply;
            } catch (IOException e) {
                throw new Error(0, L.t("No connection to the server ({error})", "error", describe(e)));
            } catch (JSONException e) {
                throw new Error(0, L.t("Unexpected answer from the server"));
            }
        } catch (Throwable e) {
            // the connection is dropped on failure only
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /** GET path on the stored server, parsed as a JSON object. */
    static JSONObject get(Context context, String path) throws Error {
        return request(context, Prefs.server(context), "GET", path, Prefs.token(context), null);
    }

    /** POST with a JSON body to path on the stored server, parsed as a JSON object. */
    static JSONObject post(Context context, String path, JSONObject body) throws Error {
        return request(context, Prefs.server(context), "POST", path, Prefs.token(context),
                body.toString());
    }

    /** Where downloaded images go, and who is told once one is saved with its etag. */
    interface Images {
        File dest(String url);
        void saved(String url, String etag);
    }

    /**
     * POST /api/eink/images with {urls}: reads the answer as lines of JSON {url, size, etag},
     * each followed by exactly size bytes of image data, and saves them file by file. Lines
     * without size are skipped. Each file lands via a temporary file + rename, so no
     * half-written file sits under the final name.
     */
    static void downloadImages(Context context, List<String> urls, Images images) throws Error {
        HttpURLConnection connection = null;
        File temporary = null; // half-written file (dest path + ".tmp") to delete on failure
        try {
            try {
                final JSONObject body = new JSONObject();
                // The list is sent as a JSON array. An empty list still makes the request.
                body.put("urls", new JSONArray(urls));
                connection = open(context, Prefs.server(context), "/api/eink/images", Prefs.token(context));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                final OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                final int status = connection.getResponseCode();
                // The error body is only read for a non-200 answer. A 200 carries the line and
                // byte stream instead.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Error(status, errorMessage(connection, status));
                }
                // readLine() reads byte by byte, so the stream is buffered here
                final InputStream in = new BufferedInputStream(connection.getInputStream(), 16384);
                try {
                    String line;
                    while ((line = readLine(in)) != null) {
                        // An empty line or a non-JSON line throws JSONException here and ends the
                        // whole download with "Unexpected answer". Images saved before that point
                        // stay on disk and have already been passed to saved().
                        final JSONObject entry = new JSONObject(line);
                        // An entry without url fails the whole download. Only a missing size is
                        // tolerated.
                        final String url = entry.getString("url");
                        if (!entry.has("size")) {
                            continue; // no image data follows for this url
                        }
                        final File dest = images.dest(url);
                        temporary = new File(dest.getPath() + ".tmp");
                        final OutputStream file = new FileOutputStream(temporary);
                        try {
                            // A size of 0 produces an empty file that is still renamed and
                            // reported.
                            copy(in, file, entry.getLong("size"));
                        } finally {
                            file.close();
                        }
                        // The rename fails when the destination cannot be replaced. The catch then
                        // deletes the .tmp file.
                        if (!temporary.renameTo(dest)) {
                            throw new Error(0, L.t("Could not save {file}", "file", dest.getName()));
                        }
                        // Cleared right after the rename so that the catch below only ever deletes
                        // the file that is currently being written.
                        temporary = null;
                        images.saved(url, entry.getString("etag"));
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new Error(0, L.t("No connection to the server ({error})", "error", describe(e)));
            } catch (JSONException e) {
                throw new Error(0, L.t("Unexpected answer from the server"));
            }
        } catch (Throwable e) {
            // the connection is dropped on failure only
            if (connection != null) {
                connection.disconnect();
            }
            if (temporary != null) {
                temporary.delete();
            }
            throw e;
        }
    }

    /** Line-wise reads without a BufferedReader: it buffers in large chunks, too much on a
     * stream that continues with raw image bytes. Returns null on EOF, "" for an empty line. */
    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // The line is collected as raw bytes and decoded only once it is complete. In UTF-8 the
        // byte '\n' never occurs inside a multi-byte character, so stopping on it cannot split
        // one. A trailing '\r' is kept in the line.
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        // A last line without '\n' is still returned. Only EOF with nothing read gives null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        final byte[] buffer = new byte[16384];
        while (length > 0) {
            // The int cast cannot overflow because the value is at most 16384. A read with a
            // positive length returns at least one byte or -1, so the loop cannot spin on zero.
            final int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            // A short stream throws here, so a truncated image is never renamed into place. The
            // catch in downloadImages then deletes the .tmp file.
            if (read < 0) {
                throw new IOException("stream ended early");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    /**
     * GET path into the file dest with Bearer auth. Returns the server's ETag without quotes,
     * or "" if there is none.
     */
    static String download(Context context, String path, File dest) throws Error {
        HttpURLConnection connection = null;
        final File temporary = new File(dest.getPath() + ".tmp");
        try {
            try {
                // into a temporary file, renamed at the end: a half-written file must never
                // sit under the final name
                connection = open(context, Prefs.server(context), path, Prefs.token(context));
                // getResponseCode sends the GET request. No request method is set, so the default
                // of GET is used.
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Error(status, errorMessage(connection, status));
                }
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(temporary);
                try {
                    // Unlike the length-bounded copy, this copy ends at EOF. A connection cut
                    // mid-body therefore only shows up as an IOException, if the stream raises
                    // one.
                    copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                if (!temporary.renameTo(dest)) {
                    throw new Error(0, L.t("Could not save {file}", "file", dest.getName()));
                }
                final String etag = connection.getHeaderField("ETag");
                temporary.delete(); // the rename already put the file in place
                // Every quote is removed, not only the outer pair. For example "abc" becomes abc,
                // and W/"abc" becomes W/abc.
                return etag == null ? "" : etag.replace("\"", "");
            } catch (IOException e) {
                throw new Error(0, L.t("No connection to the server ({error})", "error", describe(e)));
            }
        } catch (Throwable e) {
            // the connection is dropped on failure only
            if (connection != null) {
                connection.disconnect();
            }
            temporary.delete();
            throw e;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The stream is closed even when the read fails. The bytes are decoded as UTF-8 only
            // after everything has been read.
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16384];
        int read;
        // The loop stops at -1 (EOF). A read into a non-empty buffer never returns 0 before EOF.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    private static JSONObject request(Context context, String server, String method, String path,
            String token, String body) throws Error {
        HttpURLConnection connection = null;
        try {
            try {
                connection = open(context, server, path, token);
                connection.setRequestMethod(method);
                // With no body, nothing is written, and the request goes out as sent by
                // setRequestMethod.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    final OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                final int status = connection.getResponseCode();
                // HttpURLConnection does not follow a redirect that switches from http to https on
                // its own, so such a redirect arrives here as a 3xx status.
                if (status >= 300 && status < 400) {
                    throw redirect(connection, status, server, path);
                }
                // Only 200 counts as success here. Any other 2xx, such as 204, becomes an Error
                // because a JSON body is required.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Error(status, errorMessage(connection, status));
                }
                return new JSONObject(readAll(connection.getInputStream()));
            } catch (IOException e) {
                throw new Error(0, L.t("No connection to the server ({error})", "error", describe(e)));
            } catch (JSONException e) {
                throw new Error(0, L.t("Unexpected answer from the server"));
            }
        } catch (Throwable e) {
            // the connection is dropped on failure only
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Open a connection to server + path with auth header (if a token is given), language and,
     * for https, the factory that also trusts the bundled roots.
     */
    private static HttpURLConnection open(Context context, String server, String path, String token)
            throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(server + path).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tlsFactory(context));
        }
        // The connect timeout is 15 seconds. The read timeout of 60 seconds applies to each
        // individual read, not to the whole transfer, so large downloads can take longer.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setUseCaches(false);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The language header is sent on every request, including login.
        connection.setRequestProperty("Accept-Language", L.lang());
        return connection;
    }

    /**
     * Turn a 3xx answer into an error. If the server address is http:// and the Location is an
     * https:// URL ending in the requested path, that Location minus the path is offered as the
     * new server address (the error's movedTo). Otherwise the message shows the Location as is.
     */
    private static Error redirect(HttpURLConnection connection, int status, String server,
            String path) {
        final String location = connection.getHeaderField("Location");
        String onlyAddress = null;
        if (location != null && server.startsWith("http://")
                && location.startsWith("https://") && location.endsWith(path)) {
            // Example: for path "/api/login" (10 characters) and a 30-character Location, the
            // first 20 characters are kept as the new server address.
            onlyAddress = location.substring(0, location.length() - path.length());
        }
        return new Error(status, L.t("The server sends the app on to {address}. Enter that as the server's address.",
                "address", onlyAddress != null ? onlyAddress : String.valueOf(location)),
                onlyAddress);
    }

    /** The whole cause chain as one line (" ← " separated, stopping after about 300 characters)
     * for the error display. */
    private static String describe(Throwable e) {
        final StringBuilder chain = new StringBuilder();
        // The guard t.getCause() == t ends the walk at a throwable that names itself as its cause.
        // Longer cycles are still bounded, because each step appends at least a class name until
        // the 300 limit is reached. The check runs before each append, so the result can end
        // somewhat past 300 characters.
        for (Throwable t = e; t != null && chain.length() < 300; t = t.getCause() == t ? null : t.getCause()) {
            if (chain.length() > 0) {
                chain.append(" ← ");
            }
            chain.append(t.getClass().getSimpleName());
            if (t.getMessage() != null) {
                chain.append(": ").append(t.getMessage());
            }
        }
        return chain.toString();
    }

    /** Best-effort message out of the server's JSON {error}, falling back to texts for the usual
     * HTTP statuses. */
    private static String errorMessage(HttpURLConnection connection, int status) {
        // A 401 answer returns a fixed text without reading the body, so the server's own message
        // is not shown for it.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return L.t("Not logged in (or the login was revoked) — log in again in Settings");
        }
        try {
            final InputStream err = connection.getErrorStream();
            if (err != null) {
                // readAll closes the error stream. An error body that is not JSON falls through to
                // the status texts below.
                final String raw = new JSONObject(readAll(err)).optString("error");
                if (!raw.isEmpty()) {
                    // Example: a server error of "invalid code" is shown as "Invalid code".
                    return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
                }
            }
        } catch (IOException | JSONException ignored) {
        }
        // Used only when the server's JSON gives no error text.
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            return L.t("Wrong email or password");
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return L.t("Not found on the server (deleted?)");
        }
        return L.t("Server error {status}", "status", status);
    }

    private static SSLSocketFactory tls; // built once, on first https use

    /**
     * Socket factory that trusts the platform's roots and, where those reject a chain, the
     * bundled ISRG Root X1/X2 (a separate trust manager over just those two). Uses a Conscrypt
     * provider when it is available, else the system's TLS.
     */
    private static synchronized SSLSocketFactory tlsFactory(Context context) throws IOException {
        if (tls != null) {
            return tls;
        }
        try {
            // A null KeyStore makes the factory use the system's default roots.
            final X509TrustManager platform = trustManager(null);
            final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty in-memory store; KeyStore requires load before setCertificateEntry is
            // allowed.
            store.load(null, null);
            final CertificateFactory pem = CertificateFactory.getInstance("X.509");
            final AssetManager assets = context.getAssets();
            for (String asset: new String[]{"ISRG_Root_X1.pem", "ISRG_Root_X2.pem"}) {
                // A missing asset throws IOException, which is passed on unchanged by the catch
                // (IOException) below.
                final InputStream in = assets.open(asset);
                try {
                    // alias = asset file name
                    store.setCertificateEntry(asset, pem.generateCertificate(in));
                } catch (CertificateException ignored) {
                    // damaged asset: skipped, the other root may still load
                } finally {
                    in.close();
                }
            }
            // platform trust first, the bundled roots as fallback
            final X509TrustManager pinned = trustManager(store);
            final X509TrustManager accept = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // Client certificates are judged only by the platform manager. The bundled
                    // roots apply to server chains only.
                    platform.checkClientTrusted(chain, authType);
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        platform.checkServerTrusted(chain, authType);
                    } catch (CertificateException platformRejected) {
                        pinned.checkServerTrusted(chain, authType); // its failure propagates
                    }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    // The list holds the issuers from both managers, so it matches what
                    // checkServerTrusted can accept.
                    final List<X509Certificate> result = new ArrayList<>(
                            Arrays.asList(platform.getAcceptedIssuers()));
                    result.addAll(Arrays.asList(pinned.getAcceptedIssuers()));
                    return result.toArray(new X509Certificate[0]);
                }
            };
            SSLContext ssl;
            try {
                // bundled Conscrypt, if present
                ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            } catch (Throwable absent) {
                // no Conscrypt (a missing class is a LinkageError, hence Throwable): the system stack
                ssl = SSLContext.getInstance("TLS");
            }
            // No key managers are given, so no client certificate is ever offered. A null
            // SecureRandom selects the default source.
            ssl.init(null, new TrustManager[] { accept }, null);
            tls = new TlsFactory(ssl.getSocketFactory());
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Every other setup failure is wrapped, with its toString, as an IOException. open()
            // callers then report it as a connection problem with status 0.
            throw new IOException("TLS setup failed: " + e);
        }
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        final TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // The first X509TrustManager is used. If the factory returns none, setup fails with the
        // exception below.
        for (TrustManager manager: factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private Api() { }

    /**
     * Wraps the context's socket factory: sets the host name (SNI) on Conscrypt sockets and
     * enables every supported protocol on other SSL sockets.
     */
    private static final class TlsFactory extends SSLSocketFactory {

        private final SSLSocketFactory base;

        TlsFactory(SSLSocketFactory base) {
            this.base = base;
        }

        /**
         * Returns the same socket it was given, so each createSocket overload keeps the base
         * factory's socket.
         */
        private Socket enable(Socket socket, String host) {
            if (socket instanceof SSLSocket) {
                final SSLSocket ssl = (SSLSocket) socket;
                if (Conscrypt.isConscrypt(ssl)) {
                    // SNI: send the host name when one is known
                    if (host != null) {
                        Conscrypt.setHostname(ssl, host);
                    }
                } else {
                    // other sockets: enable every protocol they support
                    ssl.setEnabledProtocols(ssl.getSupportedProtocols());
                }
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            return enable(base.createSocket(s, host, port, autoClose), host);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(base.createSocket(host, port), host);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enable(base.createSocket(host, port, localHost, localPort), host);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            // No host name is available for an address-only socket, so no SNI name is set.
            return enable(base.createSocket(address, port), null);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                int localPort) throws IOException {
            return enable(base.createSocket(address, port, localAddress, localPort), null);
        }
    }
}
