/*
 * Implements /ping for players. With no argument it reports the sender's own latency through
 * "Ping.Self". With a name it reports that online player's latency through "Ping.Others". Both
 * need bungeetools.ping, and the console is turned away before the permission is checked. Tab
 * completion suggests online names for the first argument, limited to the sender's own server when
 * "Server-Specific-Tab" is set.
 */
package me.QuabeRo.BungeeTools;

import static me.QuabeRo.BungeeTools.BungeeTools.configuration;

import java.util.HashSet;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Ping
        extends Command
        implements TabExecutor {
    public Ping() {
        super("ping");
    }

    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (p.hasPermission("bungeetools.ping")) {
            if (args.length > 0) {
                // Only args[0] is used, and any further arguments are ignored.
                ProxiedPlayer t = ProxyServer.getInstance().getPlayer(args[0]);
                if (t != null) {
                    // %ping% is filled with the decimal form of getPing(), the proxy's latency for
                    // the target, for example "42".
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Ping.Others").replaceAll("%player%", t.getName()).replaceAll("%ping%", String.valueOf(t.getPing())))));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
                }
            } else {
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Ping.Self").replaceAll("%ping%", String.valueOf(p.getPing())))));
            }
        } else {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
        }
    }

    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // The console, which can't run /ping, gets no suggestions.
        ProxiedPlayer p = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null;
        Set<String> matches = new HashSet<>();
        // Completion needs a player sender with the permission and works on the first argument
        // only; otherwise the empty set is returned.
        if ((p != null) && (p.hasPermission("bungeetools.ping")) &&
                (args.length == 1)) {
            String search = args[0].toLowerCase();
            for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                if (r.getName().toLowerCase().startsWith(search)) {
                    // The cap is checked before the server filter, and a name is only added after
                    // passing it, so at most "Max-Tab" names come back.
                    if (matches.size() < configuration.getInt("Max-Tab")) {
                        // With the server filter on, players on other servers are skipped. The
                        // sender's own name can still be suggested, since nothing here excludes
                        // it.
                        if (configuration.getBoolean("Server-Specific-Tab")) {
                            // The two players' ServerInfo objects are compared by reference.
                            if (r.getServer().getInfo() == p.getServer().getInfo()) {
                                matches.add(r.getName());
                            }
                        } else {
                            matches.add(r.getName());
                        }
                    }
                }
            }
        }
        return matches;
    }
}
