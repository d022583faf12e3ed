/*
 * Provides /report, which lets a player send staff a report, with a reason, about another online
 * player, plus a matching tab completer. A per-name cooldown kept in the Cooldown map limits how
 * often one player can report. The staff message is built from Report.Staff-Report-Message and
 * carries a hover text and a click that runs /server to the reported player's server.
 * Store-Staff-On-Join decides whether it goes to BungeeTools.ReportStaff or to every online holder
 * of bungeetools.report.receive.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Report extends Command implements TabExecutor {
    /**
     * Maps a reporter's name to System.currentTimeMillis() at their last accepted report. This
     * class only writes entries and never removes them, so a listed name is tested against
     * Report.Cooldown on each later attempt.
     */
    public HashMap<String, Long> Cooldown = new HashMap<>();
    public Report() {
        super("report");
    }

    public void execute(CommandSender sender, String[] args) {
        if(!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Report")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if(p.hasPermission("bungeetools.report")) {
            // At least two arguments are needed: the target name and a reason of one or more
            // words.
            if(args.length > 1) {
                int cooldownTime = BungeeTools.configuration.getInt("Report.Cooldown");
                if(Cooldown.containsKey(p.getName())) {
                    // Both times are cut to whole seconds before subtracting. For a report at
                    // 100500 ms, a cooldown of 60 and a current time of 130900 ms, this gives 100
                    // + 60 - 130 = 30 seconds left.
                    long secondsLeft = ((Cooldown.get(p.getName())/1000) + cooldownTime) - (System.currentTimeMillis()/1000);
                    if(secondsLeft > 0) {
                        if(secondsLeft > 60) {
                            // Integer division rounds down, so 119 seconds left shows as 1 minute
                            // and 150 seconds as 2 minutes.
                            secondsLeft = secondsLeft / 60;
                            if(secondsLeft < 2 && secondsLeft > 0) {
                                p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minute to do that again."));
                                return;
                            } else {
                                p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minutes to do that again."));
                                return;
                            }
                        } else {
                            // Only a value of 1 takes the singular wording here, since this branch
                            // holds positive values of at most 60.
                            if(secondsLeft < 2) {
                                p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " second to do that again."));
                                return;
                            } else {
                                p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " seconds to do that again."));
                                return;
                            }
                        }
                    }
                }
                // The cooldown is checked before the target lookup, so naming an offline player
                // during a cooldown still gets the wait message.
                ProxiedPlayer r = ProxyServer.getInstance().getPlayer(args[0]);
                if(r != null) {
                    if(r == p) {
                        p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Report.Self-Report"))));
                        return;
                    }
                    // The timestamp is recorded only after the target was found and is not the
                    // sender, so failed attempts do not start a cooldown.
                    Cooldown.put(p.getName(), System.currentTimeMillis());
                    int number = 1;
                    String text = "";
                    // Joins args[1] onward with single spaces, so the arguments Steve, flying and
                    // hacks give the reason "flying hacks".
                    for (; number < args.length - 1; number++) {
                        text += args[number] + " ";
                    }
                    text += args[number];
                    // The reason is inserted after translateAlternateColorCodes has run, so &
                    // codes in it stay plain text, and quoteReplacement keeps $ and backslash
                    // literal. The two server placeholders come from getServerAlias for the
                    // reporter's server and the reported player's server.
                    TextComponent message = new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Report.Staff-Report-Message").replaceAll("%server1%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceAll("%reporter%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server2%", BungeeTools.getServerAlias(r.getServer().getInfo())).replaceAll("%reported%", BungeeTools.getPrefix(r) + r.getName())).replaceAll("%reason%", Matcher.quoteReplacement(text)));
                    // The hover text is read from the HelpOp.Hover-Message key, with %player% set
                    // to the reported player's plain name.
                    message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Hover-Message").replaceAll("%player%", r.getName())))));
                    // Clicking runs /server with the name of the server the reported player was on
                    // when the report was built.
                    message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/server " + r.getServer().getInfo().getName()));
                    if(BungeeTools.configuration.getBoolean("Store-Staff-On-Join")) {
                        for(ProxiedPlayer t : BungeeTools.ReportStaff) {
                            t.sendMessage(message);
                        }
                    } else {
                        for(ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                            if (t.hasPermission("bungeetools.report.receive")) {
                                t.sendMessage(message);
                            }
                        }
                    }
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Report.Report-Sent"))));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
                }
            } else {
                p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /report <player> <reason>"));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Report") || !(sender instanceof ProxiedPlayer)) {
            return new ArrayList<String>();
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        Set<String> matches = new HashSet<>();
        if (p.hasPermission("bungeetools.report")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                    if (r.getName().toLowerCase().startsWith(search)) {
                        if(matches.size() < BungeeTools.configuration.getInt("Max-Tab")) {
                            if(BungeeTools.configuration.getBoolean("Server-Specific-Tab")) {
                                // With Server-Specific-Tab on, the reporter's own name is left
                                // out. With it off, their own name can be suggested.
                                if(r.getServer().getInfo() == p.getServer().getInfo() && r != p) {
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
