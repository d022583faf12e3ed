/*
 * Checks whether a newer plugin version is published and tells permitted players when they
 * connect. checkUpdate requests the first line from a remote endpoint and compares it numerically
 * with the local version. It records the outcome as the string true or false under Update in
 * BungeeTools.Options. onJoin reads that shared entry and runs checkUpdate when the entry is
 * missing or false.
 */
package me.QuabeRo.BungeeTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class UpdateCheck implements Listener {
    /**
     * Joined with id to form the request address in checkUpdate.
     */
    private String url = "https://api.spigotmc.org/legacy/update.php?resource=";
    private String id = "80639";

    public void checkUpdate() {
        if (BungeeTools.configuration.getBoolean("Update-Check")) {
            ProxyServer.getInstance().getLogger().info("Checking for updates...");
            try {
                String localVersion = BungeeTools.description.getVersion();
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url + id).openConnection();
                connection.setRequestMethod("GET");
                // Only the first line of the response is read; it should hold just the version.
                // Closing the reader closes the connection's stream.
                String raw;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    raw = reader.readLine();
                }
                // Both versions are parsed as doubles, so a remote 1.3 against a local 1.2 records
                // true, and equal values record false.
                double remoteVersion = Double.valueOf(raw);
                double version = Double.valueOf(localVersion);
                if(remoteVersion > version) {
                    BungeeTools.Options.put("Update", "true");
                } else {
                    BungeeTools.Options.put("Update", "false");
                }
            } catch (IOException | NumberFormatException e) {}
        }
    }

    @EventHandler
    public void onJoin(ServerConnectedEvent e) {
        // Acts only for holders of bungeetools.update, and only when Events.LastServer returns
        // null for the player.
        if(e.getPlayer().hasPermission("bungeetools.update") && Events.LastServer.get(e.getPlayer()) == null) {
            if (!BungeeTools.Options.containsKey("Update")) {
                checkUpdate();
            }
            // Once true is stored, no further requests are made, and while false is stored, each
            // qualifying connect checks again.
            if(BungeeTools.Options.containsKey("Update")) {
                if(BungeeTools.Options.get("Update").equals("false")) {
                    checkUpdate();
                }
                if(BungeeTools.Options.get("Update").equals("true")) {
                    BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.YELLOW + "[BungeeTools] " + ChatColor.GREEN + "An update is available for BungeeTools. Download it here: spigotmc.org/resources/bungeetools.80639");
                    e.getPlayer().sendMessage(message);
                }
            }
        }
    }
}
