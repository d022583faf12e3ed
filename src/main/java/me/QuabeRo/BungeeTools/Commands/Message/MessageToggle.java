/*
 * Toggles whether the calling player accepts private messages, storing the state in
 * Message.ToggleMessage, which Message checks for both sender and recipient. It works only for
 * players, uses the same disable switch as Message and needs bungeetools.message.toggle. Messages
 * count as on when the player has no entry or an entry of false, and off when the entry is true.
 */
package me.QuabeRo.BungeeTools.Commands.Message;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MessageToggle extends Command {

	public MessageToggle() {
		// Registered as messagetoggle with the alias msgtoggle; the permission string here is
		// empty and the real check happens inside execute.
		super("messagetoggle", "", new String[] {"msgtoggle"});
	}

	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(new TextComponent("This command must be used by a player."));
			return;
		}
		ProxiedPlayer p = (ProxiedPlayer) sender;
		if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Message")) {
			p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
			return;
		}
		if (p.hasPermission("bungeetools.message.toggle")) {
			// A true entry is removed to turn messages back on; a false entry, which this command
			// never writes, is treated like a missing one and set to true.
			if (Message.ToggleMessage.containsKey(p)) {
				if (Message.ToggleMessage.get(p)) {
					Message.ToggleMessage.remove(p);
					BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Message-Toggled-On")));
					p.sendMessage(message);
				} else {
					Message.ToggleMessage.put(p, true);
					BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Message-Toggled-Off")));
					p.sendMessage(message);
				}
			} else {
				// With no entry, the first use always turns messages off.
				Message.ToggleMessage.put(p, true);
				BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Message-Toggled-Off")));
				p.sendMessage(message);
			}
		} else {
			BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			p.sendMessage(noPermMessage);
		}
	}
}
