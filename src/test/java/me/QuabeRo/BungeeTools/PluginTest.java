package me.QuabeRo.BungeeTools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/**
 * Loads target/BungeeTools.jar into the stand-in proxy in a fresh folder for each test. The proxy
 * knows lobby and survival, which accept TCP, and lobby2, which does not.
 */
abstract class PluginTest {
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static final StandInProxy PROXY = new StandInProxy(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));

    @TempDir
    File folder;
    final List<ServerSocket> backends = new ArrayList<>();

    @BeforeEach
    void startProxy() throws IOException {
        Files.writeString(new File(folder, "config.yml").toPath(), "listeners:\n- host: 127.0.0.1:25577\n  motd: proxy\n  max_players: 500\n  priorities:\n  - lobby\n"
                + "servers:\n" + server("lobby", backend()) + server("lobby2", unreachable()) + server("survival", backend()));
        OUTPUT.reset();
        PROXY.start(folder, new File("target/BungeeTools.jar"));
    }

    @AfterEach
    void stopProxy() throws IOException {
        PROXY.stop();
        for (ServerSocket backend : backends) {
            backend.close();
        }
    }

    static String server(String name, int port) {
        return "  " + name + ":\n    address: 127.0.0.1:" + port + "\n    motd: ''\n    restricted: false\n";
    }

    /** A backend server: it accepts and closes TCP connections until the test ends. */
    int backend() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        backends.add(socket);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    socket.accept().close();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    /**
     * A server whose accept queue is full, so that further connects get no answer at all. The
     * queued connections stay queued after their client side closes.
     */
    int stalled() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        backends.add(socket);
        for (int i = 0; i < 2; i++) {
            try (Socket client = new Socket()) {
                client.connect(socket.getLocalSocketAddress());
            }
        }
        return socket.getLocalPort();
    }

    static int unreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Runs console lines and returns what they printed. */
    static String run(String... lines) {
        OUTPUT.reset();
        for (String line : lines) {
            PROXY.handle(line);
        }
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /** Waits for text printed by a task off the console thread and returns all printed since the last run. */
    static String await(String text) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            if (OUTPUT.toString(StandardCharsets.UTF_8).contains(text)) {
                return OUTPUT.toString(StandardCharsets.UTF_8);
            }
            Thread.sleep(50);
        }
        return fail("Not printed: " + text + "\nOutput:\n" + OUTPUT.toString(StandardCharsets.UTF_8));
    }

    static void has(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), "Missing: " + text + "\nOutput:\n" + output);
        }
    }

    static void lacks(String output, String... texts) {
        for (String text : texts) {
            assertFalse(output.contains(text), "Unexpected: " + text + "\nOutput:\n" + output);
        }
    }

    File pluginConfig() {
        return new File(folder, "plugins/BungeeTools/config.yml");
    }

    Configuration load(File file) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
    }

    /** Sets plugin config keys (key, value, key, value...) in the file and runs /bungeetools reload. */
    void set(Object... keysAndValues) throws IOException {
        Configuration config = load(pluginConfig());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        save(config);
        run("bungeetools reload");
    }

    void save(Configuration config) throws IOException {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, pluginConfig());
    }

    void restart() throws IOException {
        PROXY.stop();
        OUTPUT.reset();
        PROXY.start(folder);
    }
}
