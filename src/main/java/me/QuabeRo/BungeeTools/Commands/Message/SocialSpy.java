/*
 * Toggles social spy for the calling player through an entry in Message.SocialSpy, the map the
 * reply command reads to copy private messages to spying players. Only players may use it, and
 * only when the command is not disabled in the configuration and the player has the socialspy
 * permission.
 */
package me.QuabeRo.BungeeTools.Commands.Message;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class SocialSpy extends Command {

    public SocialSpy() {
        // Registered with no permission or aliases, so the permission test happens inside execute.
        super("socialspy");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }

        ProxiedPlayer p = (ProxiedPlayer) sender;

        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Social-Spy")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }

        if (p.hasPermission("bungeetools.message.socialspy")) {
            // Turning spy off removes the entry rather than storing false. An entry found holding
            // false is switched on, so a missing entry and a false one both mean off.
            if (Message.SocialSpy.containsKey(p)) {
                if (Message.SocialSpy.get(p)) {
                    Message.SocialSpy.remove(p);
                    BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Social-Spy-Toggled-Off")));
                    p.sendMessage(message);
                } else {
                    Message.SocialSpy.put(p, true);
                    BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Social-Spy-Toggled-On")));
                    p.sendMessage(message);
                }
            } else {
                // The first use creates the entry as on.
                Message.SocialSpy.put(p, true);
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Social-Spy-Toggled-On")));
                p.sendMessage(message);
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
