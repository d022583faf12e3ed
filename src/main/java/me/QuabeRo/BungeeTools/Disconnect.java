/*
 * Implements /disconnect (alias dc), which kicks one online player by name, and tab-completes that
 * name. With only a name, the target sees "Disconnect.Disconnect-Message", with %player% set to
 * the sender's name for players or "Console-Name" for the console. With more arguments, the rest
 * of the line becomes the kick message itself. In both cases the sender then gets
 * "Disconnect.Player-Message" naming the target. Both execution and completion require
 * bungeetools.disconnect.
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

public class Disconnect
        extends Command
        implements TabExecutor {
    public Disconnect() {
        super("disconnect", "", new String[]{"dc"});
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender.hasPermission("bungeetools.disconnect")) {
            if (args.length < 1) {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /disconnect <player>"));
                return;
            }
            // The target is looked up by name; null means nobody with that name is online, which
            // falls through to the "is not online" reply.
            ProxiedPlayer t = ProxyServer.getInstance().getPlayer(args[0]);
            if (t != null) {
                if (args.length == 1) {
                    if ((sender instanceof ProxiedPlayer)) {
                        t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Disconnect.Disconnect-Message").replaceAll("%player%", sender.getName()))));
                    } else {
                        t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Disconnect.Disconnect-Message").replaceAll("%player%", configuration.getString("Console-Name")))));
                    }
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Disconnect.Player-Message").replaceAll("%player%", t.getName()))));
                } else {
                    // Joins args[1..] with single spaces and none at the end: for /dc Bob too
                    // loud, the loop adds "too " and the line after it adds "loud", giving "too
                    // loud". The loop stops with number at args.length - 1, which is why the last
                    // word is appended outside it.
                    int number = 1;
                    String text = "";
                    for (; number < args.length - 1; number++) {
                        text = text + args[number] + " ";
                    }
                    text = text + args[number];

                    // The custom kick text only has its & color codes translated; no placeholders
                    // are replaced in it.
                    t.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', text)));
                    // The confirmation is the same whether the default or a custom kick message
                    // was used.
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Disconnect.Player-Message").replaceAll("%player%", t.getName()))));
                }
            } else {
                sender.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
            }
        } else {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
        }
    }

    /**
     * Suggests online names for the first argument only, by case-insensitive prefix. Any other
     * argument position gets an empty set.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        Set<String> matches = new HashSet<>();
        if ((sender.hasPermission("bungeetools.disconnect")) &&
                (args.length == 1)) {
            String search = args[0].toLowerCase();
            for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                if (r.getName().toLowerCase().startsWith(search)) {
                    // The size is checked before adding, so no more than "Max-Tab" names are
                    // returned, and none when it is zero or less. Which names fill the cap depends
                    // on the order in which getPlayers yields players.
                    if (matches.size() < configuration.getInt("Max-Tab")) {
                        matches.add(r.getName());
                    }
                }
            }
        }
        return matches;
    }
}
