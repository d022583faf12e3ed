/*
 * Provides /hub for players. With an argument, it connects to the server mapped under
 * Hub.Hub-Names. Without one, it picks a reachable server from the Hub.Hubs list. That path runs
 * in a task on the scheduler's async pool, because it probes candidates with blocking socket
 * connects. Candidates are drawn at random and dropped when their probe fails, until one answers
 * or none remain.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Random;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Hub extends Command {
    public Hub() {
        super("hub");
    }

    public void execute(CommandSender sender, String[] args) {
        // The console is rejected before the disabled switch is read.
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Hub")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if (p.hasPermission("bungeetools.hub")) {
            if(args.length > 0) {
                // Both the test and the lookup use the lowercase form of args[0], so with
                // lowercase keys any case connects.
                if(BungeeTools.configuration.getSection("Hub.Hub-Names").contains(args[0].toLowerCase())) {
                    // A name not present in Hub.Hub-Names is ignored without any message to the
                    // player.
                    p.connect(ProxyServer.getInstance().getServerInfo(BungeeTools.configuration.getString("Hub.Hub-Names." + args[0].toLowerCase())));
                }
            } else {
                ProxyServer.getInstance().getScheduler().runAsync(BungeeTools.plugin, new Runnable() {
                    @Override
                    public void run() {
                        // The list is read from configuration on every run, and failed candidates
                        // are removed from this list as the loop proceeds.
                        List<String> hubs = BungeeTools.configuration.getStringList("Hub.Hubs");
                        Random random = new Random();
                        ServerInfo target = null;
                        // Compares the player's current server name with the list, and being on
                        // any listed hub skips the search entirely.
                        if(!hubs.contains(p.getServer().getInfo().getName())) {
                            // Each failed probe removes one entry, so the loop makes at most as
                            // many probes as the list has entries.
                            while (target == null && hubs.size() > 0) {
                                int number = random.nextInt(hubs.size());
                                String[] address = ProxyServer.getInstance().getServerInfo(hubs.get(number)).getSocketAddress().toString().replaceFirst(".*/", "").split(":");
                                if (BungeeTools.configuration.getBoolean("Debug")) {
                                    ProxyServer.getInstance().getLogger().info("Requested hub ip Address: " + address[0] + " Port: " + address[1]);
                                }
                                try {
                                    // The socket is closed right after connecting, and a hub that
                                    // does not answer within 500 ms fails. Any exception,
                                    // including an unparsable port, removes that candidate.
                                    Socket s = new Socket();
                                    s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
                                    s.close();
                                    target = ProxyServer.getInstance().getServerInfo(hubs.get(number));
                                } catch (Exception ex) {
                                    hubs.remove(number);
                                }
                            }
                            // target is still null only when every candidate failed its probe or
                            // the list was empty from the start.
                            if(target != null) {
                                p.connect(target);
                            }  else {
                                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Hub.No-Hubs-Message"))));
                            }
                        } else {
                            p.sendMessage(new TextComponent(ChatColor.RED + "You are already on a hub."));
                        }
                    }
                });
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
