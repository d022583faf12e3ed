/*
 * Provides /disconnect, with the alias /dc, which kicks a named online player and then confirms to
 * the sender through Disconnect.Player-Message. The kick shows either the configured
 * Disconnect-Message or a reason typed after the name. Both execute and the tab completer honour
 * the same disabled switch and the bungeetools.disconnect permission. Tab completion suggests
 * online names by case-insensitive prefix, capped by Max-Tab and optionally limited to the
 * sender's server.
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

public class Disconnect extends Command implements TabExecutor {
    public Disconnect() {
        // Registers the alias dc, while the bungeetools.disconnect permission is checked inside
        // execute and onTabComplete.
        super("disconnect", "", new String[]{"dc"});
    }

    public void execute(CommandSender sender, String[] args) {
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Disconnect")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if(sender.hasPermission("bungeetools.disconnect")) {
            if(args.length < 1) {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /disconnect <player>"));
                return;
            }
            // getPlayer looks the name up among players currently connected to the proxy, and null
            // means the name is not online.
            ProxiedPlayer t = ProxyServer.getInstance().getPlayer(args[0]);
            if(t != null) {
                if(args.length == 1) {
                    // In the kick message, %player% names whoever issued the kick: prefix plus
                    // name for a player, Console-Name for any other sender.
                    if(sender instanceof ProxiedPlayer) {
                        t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disconnect.Disconnect-Message").replaceAll("%player%", BungeeTools.getPrefix((ProxiedPlayer) sender) + sender.getName()))));
                    } else {
                        t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disconnect.Disconnect-Message").replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
                    }
                    // In Player-Message, %player% names the kicked player instead, read from t
                    // after disconnect was called.
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disconnect.Player-Message").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName()))));
                    return;
                }
                // Reaching here means at least two arguments, so args[number] after the loop is
                // always a valid index. For the arguments Steve, go and away, the loop yields "go
                // " and the append gives "go away", with no trailing space.
                int number = 1;
                String text = "";
                for(; number < args.length - 1; number++) {
                    text += args[number] + " ";
                }
                text += args[number];
                // The typed reason replaces the configured message entirely, and its & colour
                // codes are translated.
                t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', text)));
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disconnect.Player-Message").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName()))));
            } else {
                sender.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            sender.sendMessage(noPermMessage);
        }
    }

    /**
     * Returns an empty list when the command is disabled. Otherwise it returns an unordered set
     * without duplicate names, which is empty if the sender lacks the permission or has moved past
     * the first argument.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Disconnect")) {
            return new ArrayList<String>();
        }
        // The console has no server, so it is offered every matching name.
        ProxiedPlayer p = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null;
        Set<String> matches = new HashSet<>();
        if (sender.hasPermission("bungeetools.disconnect")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                    if (r.getName().toLowerCase().startsWith(search)) {
                        // Max-Tab is read again for each candidate, and once the set holds that
                        // many names, later matches are skipped. Which names are kept depends on
                        // the iteration order of getPlayers.
                        if(matches.size() < BungeeTools.configuration.getInt("Max-Tab")) {
                            // The null check sends the console into the else branch, so the server
                            // filter only applies to player senders.
                            if(BungeeTools.configuration.getBoolean("Server-Specific-Tab") && p != null) {
                                // Compares the two players' ServerInfo objects by identity.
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
