/*
 * Lists online players who hold the bungeetools.staff permission, in a layout chosen by
 * Online-Staff.List-Type. "List" joins formatted entries into %staff% and fills %count% within the
 * configured message lines. "PerServer" groups names by server and appends a header line plus a
 * name line for each server after those message lines. When Store-Staff-On-Join is set, players
 * are read from the static collections on BungeeTools instead of scanning every proxy player. A
 * List-Type matching neither value sends nothing.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Staff extends Command {

    public Staff(){
        // Accepts the command name (without the /).
        super("staff");
    }

    @Override
    // The method that's run when the command is executed.
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Staff")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if (p.hasPermission("bungeetools.liststaff")) {
            // The comparison is case-sensitive, so "list" matches neither branch.
            if (BungeeTools.configuration.getString("Online-Staff.List-Type").equals("List")) {
                int number = 0;
                List<String> staff = new ArrayList<String>();
                // The stored collection is read here, but the permission is rechecked for each
                // player, so stored players who lost it are skipped.
                if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join")) {
                    for (ProxiedPlayer t : BungeeTools.Staff) {
                        if (t.hasPermission("bungeetools.staff")) {
                            // Each entry is the Online-Staff.Format line with %player% replaced by
                            // prefix plus name, and %server% by the player's current server name.
                            staff.add(BungeeTools.configuration.getString("Online-Staff.Format").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", t.getServer().getInfo().getName()));
                            ++number;
                        }
                    }
                } else {
                    // A player still connecting has no server yet and is left out.
                    for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                        if (t.hasPermission("bungeetools.staff") && t.getServer() != null) {
                            staff.add(BungeeTools.configuration.getString("Online-Staff.Format").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", t.getServer().getInfo().getName()));
                            ++number;
                        }
                    }
                }
                // replaceFirst fills only the first %staff% and %count% in each line, and empty
                // lines are skipped. For example, two matching players turn "%count%" into "2".
                List<String> send = BungeeTools.configuration.getStringList("Online-Staff.Message-Format");
                for (String s : send) {
                    if (!s.equals("")) {
                        BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceFirst("%staff%", String.join(", ", staff)).replaceFirst("%count%", String.valueOf(number))));
                        p.sendMessage(message);
                    }
                }
            } else if (BungeeTools.configuration.getString("Online-Staff.List-Type").equals("PerServer")) {
                if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join")) {
                    HashMap<ServerInfo, List<String>> servers = new HashMap<ServerInfo, List<String>>();
                    // Players are grouped by their current server, taking the existing list or
                    // starting a new one. Putting an existing list back leaves the map unchanged.
                    for (ProxiedPlayer t : BungeeTools.StaffChatStaff) {
                        List<String> players;
                        if (servers.containsKey(t.getServer().getInfo())) {
                            players = servers.get(t.getServer().getInfo());
                        } else {
                            players = new ArrayList<String>();
                        }
                        players.add(BungeeTools.getPrefix(t) + t.getName());
                        servers.put(t.getServer().getInfo(), players);
                    }
                    // The configured lines come first, then two lines for each server: a
                    // Server-Format header carrying the server alias, and Staff-Prefix followed by
                    // the joined names. The servers come out in HashMap order, which is
                    // unspecified.
                    List<String> send = BungeeTools.configuration.getStringList("Online-Staff.Message-Format");
                    for (Map.Entry<ServerInfo, List<String>> entry : servers.entrySet()) {
                        send.add(BungeeTools.configuration.getString("Online-Staff.Server-Format").replaceAll("%server%", BungeeTools.getServerAlias(entry.getKey())));
                        send.add(BungeeTools.configuration.getString("Online-Staff.Staff-Prefix") + String.join(", ", entry.getValue()));
                    }
                    for (String s : send) {
                        if (!s.equals("")) {
                            // Lines containing %staff% have the first occurrence removed, since
                            // the names are shown per server instead. A line that is exactly
                            // %staff% is dropped entirely. %count% here is the size of
                            // StaffChatStaff, with no permission filter.
                            if (s.contains("%staff%")) {
                                if (!s.equals("%staff%")) {
                                    BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceFirst("%count%", String.valueOf(BungeeTools.StaffChatStaff.size())).replaceFirst("%staff%", "")));
                                    p.sendMessage(message);
                                }
                            } else {
                                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceFirst("%count%", String.valueOf(BungeeTools.StaffChatStaff.size()))));
                                p.sendMessage(message);
                            }
                        }
                    }
                } else {
                    // Each registered server is matched against every player by ServerInfo
                    // reference. The number variable totals all matches across servers.
                    HashMap<ServerInfo, List<String>> servers = new HashMap<ServerInfo, List<String>>();
                    int number = 0;
                    for (ServerInfo srv : ProxyServer.getInstance().getServers().values()) {
                        List<String> staff = new ArrayList<String>();
                        for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                            // A player still connecting has no server yet and is left out.
                            if (t.hasPermission("bungeetools.staff") && t.getServer() != null && t.getServer().getInfo() == srv) {
                                staff.add(BungeeTools.getPrefix(t) + t.getName());
                                ++number;
                            }
                        }
                        servers.put(srv, staff);
                    }
                    List<String> send = BungeeTools.configuration.getStringList("Online-Staff.Message-Format");
                    for (Map.Entry<ServerInfo, List<String>> entry : servers.entrySet()) {
                        List<String> staff = entry.getValue();
                        // Servers with no staff stay in the map but get no header or name line.
                        if (staff.size() > 0) {
                            send.add(BungeeTools.configuration.getString("Online-Staff.Server-Format").replaceAll("%server%", BungeeTools.getServerAlias(entry.getKey())));
                            send.add(BungeeTools.configuration.getString("Online-Staff.Staff-Prefix") + String.join(", ", staff));
                        }
                    }
                    // The same %staff% and %count% handling as the stored branch applies, but the
                    // count comes from the scan.
                    for (String s : send) {
                        if (!s.equals("")) {
                            if (s.contains("%staff%")) {
                                if (!s.equals("%staff%")) {
                                    BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceFirst("%count%", String.valueOf(number)).replaceFirst("%staff%", "")));
                                    p.sendMessage(message);
                                }
                            } else {
                                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', s.replaceFirst("%count%", String.valueOf(number))));
                                p.sendMessage(message);
                            }
                        }
                    }
                }
            }
        }else{
            // Players without the liststaff permission receive the configured
            // No-Permission-Message, colour-translated.
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
