/*
 * Registers /alert, which joins all its arguments into one message and broadcasts it to the proxy
 * using the "Alert.Format" template from the shared configuration. The console can always send
 * alerts, and "Console-Name" fills %player%. A player needs bungeetools.alert, and their own name
 * fills %player%. Both paths build the text the same way and differ only in that name.
 */
package me.QuabeRo.BungeeTools;

import static me.QuabeRo.BungeeTools.BungeeTools.configuration;

import java.util.regex.Matcher;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Alert
        extends Command {
    public Alert() {
        super("alert");
    }

    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            if (args.length > 0) {
                String text = "";
                // Each argument is followed by a space, so /alert hi all yields "hi all " with a
                // trailing space.
                for (int number = 0; number < args.length; number++) {
                    text = text + args[number] + " ";
                }
                // quoteReplacement makes replaceFirst keep any $ or \ in the message literally,
                // and only the first %message% is filled. Because %message% is filled before
                // %player%, a %player% typed into the message is also replaced by the name.
                ProxyServer.getInstance().broadcast(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", configuration.getString("Console-Name")))));
            } else {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /alert <message>"));
            }
        } else {
            ProxiedPlayer p = (ProxiedPlayer) sender;
            // Without the permission, the player gets "No-Permission-Message" instead of a usage
            // hint.
            if (p.hasPermission("bungeetools.alert")) {
                if (args.length > 0) {
                    String text = "";
                    for (int number = 0; number < args.length; number++) {
                        text = text + args[number] + " ";
                    }
                    ProxyServer.getInstance().broadcast(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", p.getName()))));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /alert <message>"));
                }
            } else {
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
            }
        }
    }
}
