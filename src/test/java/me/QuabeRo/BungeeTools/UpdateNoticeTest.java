package me.QuabeRo.BungeeTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;

/**
 * The update check asks api.spigotmc.org over HTTPS; the test JVM's hosts file (src/test/hosts)
 * maps that name to 127.0.0.1, where this test serves a version with a certificate it trusts.
 */
class UpdateNoticeTest extends PluginTest {
    /**
     * Kept volatile because the server's handler thread reads it while the test thread changes it.
     */
    volatile String published = "1.0";

    @Test
    void aPlayerWithTheUpdatePermissionIsToldOfANewerVersion() throws Exception {
        File keys = new File(folder, "keys.p12");
        // waitFor holds the test until keytool has written keys.p12, which the next lines load.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=api.spigotmc.org", "-ext", "SAN=dns:api.spigotmc.org", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the self-signed certificate is accepted.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the default for HttpsURLConnections made afterwards anywhere in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/legacy/update.php", exchange -> {
            byte[] body = published.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            set("Update-Check", true);
            // published still equals 1.0, the version /bt version prints, so no notice is
            // expected.
            lacks(run("join Bob bungeetools.update"), "An update is available");
            published = "1.1";
            String out = run("join Ann bungeetools.update", "join Cy -");
            has(out, "[Ann] &e[BungeeTools] &aAn update is available for BungeeTools.");
            lacks(out, "[Cy] &e[BungeeTools]");
        } finally {
            // Stopping in finally frees port 443 even when an assertion fails.
            server.stop(0);
        }
    }
}
