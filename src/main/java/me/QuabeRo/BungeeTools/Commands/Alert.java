/*
 * Registers an /alert command that broadcasts a message to every player on the proxy, built from
 * the configured Alert.Format template. Console senders skip the permission check and are named by
 * Console-Name. Players need bungeetools.alert and are named by their prefix and name. Every
 * setting is read from BungeeTools.configuration on each call, so edits to it take effect without
 * registering the command again.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.util.regex.Matcher;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Alert extends Command {
    public Alert() {
        super("alert");
    }

    public void execute(CommandSender sender, String[] args) {
        // The disabled switch is tested before the sender type, so it blocks the console and
        // players alike.
        if(BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Alert")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }
        if(!(sender instanceof ProxiedPlayer)) {
            if(args.length > 0) {
                String text = "";
                // Each argument gets a trailing space, so the arguments hello and all give "hello
                // all ".
                for(int number = 0; number < args.length; number++) {
                    text += args[number] + " ";
                }
                // %message% is filled in before %player%, so a literal %player% typed in the
                // message is also replaced with the console name. quoteReplacement keeps $ and
                // backslash in the text from being read as group references.
                ProxyServer.getInstance().broadcast(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
            } else {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /alert <message>"));
            }
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if(p.hasPermission("bungeetools.alert")) {
            if(args.length > 0) {
                String text = "";
                for(int number = 0; number < args.length; number++) {
                    text += args[number] + " ";
                }
                // Unlike the console path, the text is parsed with fromLegacyText into a component
                // array before broadcasting.
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", BungeeTools.getPrefix(p) + p.getName())));
                ProxyServer.getInstance().broadcast(message);
            } else {
                p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /alert <message>"));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
