/*
 * Implements /report <player> <reason> for players. It checks a per-reporter cooldown, looks up
 * the reported player and rejects self-reports. It then sends each online holder of
 * bungeetools.report.receive a message built from "Report.Staff-Report-Message". That message
 * shows "Report.Hover-Message" on hover, and a click runs /server for the reporter's server. The
 * Cooldown map lives on this command object, and it is written only once a report passes every
 * check. Tab completion offers online names for the first argument.
 */
package me.QuabeRo.BungeeTools;

import static me.QuabeRo.BungeeTools.BungeeTools.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Report
        extends Command
        implements TabExecutor {
    /**
     * Maps a reporter's name to the System.currentTimeMillis() value of their last accepted
     * report. Entries are never removed here; an old entry just gives a time left of zero or less.
     */
    public HashMap<String, Long> Cooldown = new HashMap<>();

    public Report() {
        super("report");
    }

    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (p.hasPermission("bungeetools.report")) {
            // A name plus at least one word of reason are required.
            if (args.length > 1) {
                int cooldownTime = configuration.getInt("Report.Cooldown");
                long secondsLeft;
                if (this.Cooldown.containsKey(p.getName())) {
                    // Both times are cut to whole seconds before subtracting. With
                    // "Report.Cooldown" at 300 and a last report at 1000500 ms, a call at 1200999
                    // ms gives 1000 + 300 - 1200 = 100 seconds left.
                    secondsLeft = this.Cooldown.get(p.getName()) / 1000L + cooldownTime - System.currentTimeMillis() / 1000L;
                    if (secondsLeft > 0L) {
                        // Above 60 seconds the wait is shown in whole minutes, rounded down: 100 s
                        // shows as 1 minute and 150 s as 2 minutes. Exactly 60 s is still shown in
                        // seconds.
                        if (secondsLeft > 60L) {
                            secondsLeft /= 60L;
                            // secondsLeft now holds minutes and is at least 1, because it was over
                            // 60, so this test only picks the singular for exactly 1.
                            if ((secondsLeft < 2L) && (secondsLeft > 0L)) {
                                p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minute to report someone again."));
                                return;
                            }
                            p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minutes to report someone again."));
                            return;
                        }
                        // secondsLeft is positive here, so only a value of 1 takes the singular
                        // wording.
                        if (secondsLeft < 2L) {
                            p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " second to report someone again."));
                            return;
                        }
                        p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " seconds to report someone again."));
                        return;
                    }
                }
                ProxiedPlayer r = ProxyServer.getInstance().getPlayer(args[0]);
                if (r != null) {
                    // The same-object check blocks self-reports. Neither a self-report nor an
                    // offline target sets the cooldown.
                    if (r == p) {
                        p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Report.Self-Report"))));
                        return;
                    }
                    this.Cooldown.put(p.getName(), System.currentTimeMillis());
                    // The reason is args[1..] joined by single spaces with none at the end, built
                    // the same way as the custom kick text in Disconnect.
                    int number = 1;
                    String text = "";
                    for (; number < args.length - 1; number++) {
                        text = text + args[number] + " ";
                    }
                    text = text + args[number];
                    for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                        if (t.hasPermission("bungeetools.report.receive")) {
                            // The reason goes through quoteReplacement so replaceAll keeps $ and \
                            // literally. It is filled last, so placeholders typed in the reason
                            // stay as written. Hover and click apply to this whole message, and
                            // the click leads to the reporter's server, not the reported player's.
                            t.sendMessage(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', configuration.getString("Report.Staff-Report-Message").replaceAll("%server1%", p.getServer().getInfo().getName()).replaceAll("%reporter%", p.getName()).replaceAll("%server2%", r.getServer().getInfo().getName()).replaceAll("%reported%", r.getName()).replaceAll("%reason%", Matcher.quoteReplacement(text)))).event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', configuration.getString("Report.Hover-Message").replaceAll("%player%", r.getName()))))).event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/server " + p.getServer().getInfo().getName())).create());
                        }
                    }
                    // The reporter gets this confirmation even when no one online holds the
                    // receive permission.
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Report.Report-Sent"))));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.RED + args[0] + " is not online."));
                }
            } else {
                p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /report <player> <reason>"));
            }
        } else {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
        }
    }

    /**
     * Completes names for the first argument, capped at "Max-Tab". Only with "Server-Specific-Tab"
     * is the sender left out and the list limited to the same server. The console, which can't
     * run /report, gets no suggestions.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        ProxiedPlayer p = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null;
        Set<String> matches = new HashSet<>();
        // Completion checks bungeetools.report, the same permission as running the command, not
        // the receive permission.
        if ((p != null) && (p.hasPermission("bungeetools.report")) &&
                (args.length == 1)) {
            String search = args[0].toLowerCase();
            for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                if (r.getName().toLowerCase().startsWith(search)) {
                    if (matches.size() < configuration.getInt("Max-Tab")) {
                        if (configuration.getBoolean("Server-Specific-Tab")) {
                            if ((r.getServer().getInfo() == p.getServer().getInfo()) && (r != p)) {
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
