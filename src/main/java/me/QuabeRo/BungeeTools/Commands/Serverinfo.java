/*
 * Handles /serverinfo for players. A permitted player names a server, and a background task probes
 * that server with a short TCP connect to decide whether it is online. The task then collects the
 * server's player names and the names of those holding the staff permission. It fills the
 * placeholders of each configured format line and sends one message per line. Tab completion
 * offers registered server names that start with the typed text, ignoring case. Both paths check
 * the shared static configuration's disable flag first.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Serverinfo extends Command implements TabExecutor {

    public Serverinfo() {
        // Accepts the command name (without the /).
        super("serverinfo");
    }

    // The method that's run when the command is executed.
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only players are served, because the reply and the permission checks go through the cast
        // ProxiedPlayer.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        // The disable flag is checked before the permission, so even permitted players get the
        // disabled message.
        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Server-Info")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if (p.hasPermission("bungeetools.serverinfo")) {
            if (args.length > 0) {
                // The lookup and socket probe run off the command thread, because connect can
                // block for up to the 500 ms timeout.
                ProxyServer.getInstance().getScheduler().runAsync(BungeeTools.plugin, new Runnable() {
                    @Override
                    public void run() {
                        // The lookup uses the exact name given. An unknown name yields null and
                        // leads to the "does not exist" reply.
                        ServerInfo server = ProxyServer.getInstance().getServerInfo(args[0]);
                        if (server != null) {
                            String status;
                            String statusColor;
                            // Any exception counts as Offline, including a refused connection or
                            // no answer within 500 ms.
                            try {
                                Socket s = new Socket();
                                s.connect(server.getSocketAddress(), 500);
                                s.close();
                                status = "Online";
                                statusColor = String.valueOf(ChatColor.GREEN);
                            } catch (Exception ex) {
                                status = "Offline";
                                statusColor = String.valueOf(ChatColor.RED);
                            }
                            if (BungeeTools.configuration.getBoolean("Server-Info.Status-Color")) {
                                status = statusColor + status;
                            }
                            List<String> players = new ArrayList<String>();
                            List<String> staff = new ArrayList<String>();
                            for (ProxiedPlayer r : server.getPlayers()) {
                                players.add(r.getName());
                                if (r.hasPermission("bungeetools.staff")) {
                                    staff.add(r.getName());
                                }
                            }
                            // A "[]" marker stands in for an empty player list, so %playerlist% is
                            // never blank. %playercount% reads the server's real player count, so
                            // the marker does not inflate it.
                            if (players.size() == 0) {
                                players.add("[]");
                            }
                            // With no staff, the "[]" marker makes the list size 1, so staffSub
                            // takes 1 back off. For example, staff = ["[]"] gives size 1 minus 1,
                            // and %staffcount% shows 0.
                            int staffSub = 0;
                            if (staff.size() == 0) {
                                staff.add("[]");
                                staffSub = 1;
                            }
                            for (String s : BungeeTools.configuration.getStringList("Server-Info.Format")) {
                                // Each format line gets all six placeholders substituted, then &
                                // colour codes translated, then is parsed from legacy text into
                                // components.
                                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceAll("%server%", server.getName()).replaceAll("%status%", status).replaceAll("%playercount%", String.valueOf(server.getPlayers().size())).replaceAll("%playerlist%", String.join(", ", players)).replaceAll("%staffcount%", String.valueOf(staff.size() - staffSub)).replaceAll("%stafflist%", String.join(", ", staff))));
                                p.sendMessage(message);
                            }
                        } else {
                            p.sendMessage(new TextComponent(ChatColor.RED + "That server does not exist."));
                        }
                    }
                });
            } else {
                p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /serverinfo <server>"));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // A disabled command suggests nothing.
        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Server-Info")) {
            return new ArrayList<String>();
        }
        Set<String> matches = new HashSet<String>();

        // Only the first argument is completed, and only for senders with the serverinfo
        // permission. Anything else returns the empty set.
        if (sender.hasPermission("bungeetools.serverinfo") && args.length == 1) {
            String search = args[0].toLowerCase();

            for (String s : ProxyServer.getInstance().getServers().keySet()) {
                if (s.toLowerCase().startsWith(search)) {
                    matches.add(s);
                }
            }
        }
        // Returns matching server names for tab completion.
        // This will only return names which are currently present on the proxy and match the first argument.
        return matches;
    }
}
