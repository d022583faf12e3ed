/*
 * Provides /ping, which shows a player their own ping through Ping.Self or another online player's
 * ping through Ping.Others. It also has a tab completer that suggests online player names. Only
 * players may use it, and the console is refused in both execute and onTabComplete. Both paths
 * check the same disabled switch and the bungeetools.ping permission.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Ping extends Command implements TabExecutor {
    public Ping() {
        super("ping");
    }

    public void execute(CommandSender sender, String[] args) {
        // The console is refused before the disabled switch is read, so it never receives
        // Disabled-Message.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Ping")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if (p.hasPermission("bungeetools.ping")) {
            if (args.length > 0) {
                // Only the first argument is used, and any further arguments are ignored.
                ProxiedPlayer t = ProxyServer.getInstance().getPlayer(args[0]);
                if(t != null) {
                    // %player% receives the target's prefix and name, and %ping% receives getPing
                    // rendered as a decimal string, so 42 becomes "42".
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Ping.Others").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%ping%", String.valueOf(t.getPing())))));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
                }
            } else {
                // Ping.Self only gets %ping% replaced, with the sender's own value.
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Ping.Self").replaceAll("%ping%", String.valueOf(p.getPing())))));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }

    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // A disabled command offers no suggestions, even to players holding the permission, and
        // neither does the console, which cannot run it.
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Ping") || !(sender instanceof ProxiedPlayer)) {
            return new ArrayList<String>();
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        Set<String> matches = new HashSet<>();
        if (p.hasPermission("bungeetools.ping")) {
            // Suggestions are given only while the first argument is being typed, and an args
            // length of 2 or more yields an empty set.
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                    if (r.getName().toLowerCase().startsWith(search)) {
                        // Max-Tab caps the set: once it holds that many names, further matches are
                        // skipped in the iteration order of getPlayers.
                        if(matches.size() < BungeeTools.configuration.getInt("Max-Tab")) {
                            // Because the console was turned away above, p is never null here, and
                            // the server filter always applies when enabled. The sender's own name
                            // can be suggested.
                            if(BungeeTools.configuration.getBoolean("Server-Specific-Tab")) {
                                if(r.getServer().getInfo() == p.getServer().getInfo()) {
                                    matches.add(r.getName());
                                }
                            } else {
                                matches.add(r.getName());
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }
}
