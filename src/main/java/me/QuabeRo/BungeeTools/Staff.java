/*
 * Implements /staff for players holding bungeetools.liststaff. It counts online players with
 * bungeetools.staff and builds one comma-separated string from "Online-Staff.Format" for them.
 * Each line of "Online-Staff.Message-Format" that is not empty is then sent with %staff% and
 * %count% filled in. Players are walked twice: the count from the first pass decides, in the
 * second, which entry is the last one and gets no comma.
 */
package me.QuabeRo.BungeeTools;

import static me.QuabeRo.BungeeTools.BungeeTools.configuration;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Staff
        extends Command {
    public Staff() {
        super("staff");
    }

    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (p.hasPermission("bungeetools.liststaff")) {
            // First pass: count only. With no staff online, number stays 0, nothing is appended
            // below, and %staff% becomes empty.
            int number = 0;
            for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                if (t.hasPermission("bungeetools.staff")) {
                    number++;
                }
            }
            // Every entry but the last is followed by a comma
            int countdonecheck = 0;
            String staff = "";
            for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                if (t.hasPermission("bungeetools.staff")) {
                    // With three staff, entries 1 and 2 take this branch and raise countdonecheck
                    // to 2. The third then matches 2 + 1 == 3 and closes the list without a comma.
                    if (countdonecheck < number - 1) {
                        staff = staff + configuration.getString("Online-Staff.Format").replaceAll("%player%", t.getName()).replaceAll("%server%", t.getServer().getInfo().getName()) + ", ";
                        countdonecheck++;
                    } else if (countdonecheck + 1 == number) {
                        staff = staff + configuration.getString("Online-Staff.Format").replaceAll("%player%", t.getName()).replaceAll("%server%", t.getServer().getInfo().getName());
                    }
                }
            }
            // Each entry of this list is sent as its own chat message.
            List<String> send = configuration.getStringList("Online-Staff.Message-Format");

            for (String message : send) {
                // Empty lines are skipped rather than sent as blank messages.
                if (!message.equals("")) {
                    // Only the first %staff% and the first %count% in each line are filled. Color
                    // codes are translated after substitution, so & codes inside
                    // "Online-Staff.Format" entries take effect here too.
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', message.replaceFirst("%staff%", staff).replaceFirst("%count%", String.valueOf(number)))));
                }
            }
        } else {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
        }
    }
}
