/*
 * Runs two local servers for the login. One is an HTTPS server with a freshly generated
 * self-signed key that answers every path with an empty JSON object. The other is a plain HTTP
 * server that answers every path with a 301 to the same path on the HTTPS server. The test types
 * the plain address in Settings and logs in. It checks that the app stored the https address it
 * was sent to, then refused the handshake because the certificate is not among the roots it
 * trusts, and so stayed logged out.
 */
package local.noten.tolino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 20: https addresses, with the bundled roots; job 4: an http address moved to https. */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
    private HttpsServer tls;
    private HttpServer plain;
    private final Context c = App.context();

    @Before public void start() throws Exception {
        // No App rule is used here, so only the statics are reset; no NotenServer runs.
        App.forgetStatics();
        File dir = Files.createTempDirectory("tls").toFile();
        File keys = new File(dir, "keys.p12");
        // The running JDK's keytool makes an RSA key pair with a self-signed certificate for
        // CN=localhost, stored in a PKCS12 file in a temp directory.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "local", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret",
                "-validity", "2").inheritIO().start();
        // A non-zero exit from keytool fails the setup before any server starts.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server just has to present its certificate. The
        // null trust managers and random source fall back to the defaults.
        ssl.init(km.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", ex -> {
            // The length 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        tls.start();
        // The redirect target names localhost, which is the name in the certificate.
        final String moved = "https://localhost:" + tls.getAddress().getPort();
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", moved + ex.getRequestURI().getPath());
            // A length of -1 sends the 301 with no body.
            ex.sendResponseHeaders(301, -1);
            ex.close();
        });
        plain.start();
    }

    @After public void stop() {
        tls.stop(0);
        plain.stop(0);
    }

    @Test public void movedToHttpsFollowedOnceAndSelfSignedRefused() {
        Prefs.setUseTestServer(c, true);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The address is typed without a scheme, so the first request goes to the plain server.
        App.type(s, "Test server address", "localhost:" + plain.getAddress().getPort());
        App.type(s, "Email", App.ANNA);
        App.type(s, "Password", App.ANNA_PASSWORD);
        App.click(s, "Log in");
        // The Log in button is enabled again once the attempt has ended, whether it succeeded or
        // failed.
        App.waitUntil(() -> App.find(s, "Log in").isEnabled());
        // The 301 target replaced the stored test-server address, so the redirect was followed and
        // kept.
        assertEquals("https://localhost:" + tls.getAddress().getPort(), Prefs.testServer(c));
        // The status line is the text right after «Log out» in traversal order.
        String status = App.texts(s).get(App.texts(s).indexOf("Log out") + 1);
        assertTrue(status, status.startsWith("No connection to the server (SSLHandshakeException"));
        // Accepts either wording of the failed certificate check.
        assertTrue(status, status.contains("Certificate") || status.contains("certification path"));
        assertFalse(status, status.contains("ISRG"));
        assertFalse(Prefs.loggedIn(c));
    }
}
