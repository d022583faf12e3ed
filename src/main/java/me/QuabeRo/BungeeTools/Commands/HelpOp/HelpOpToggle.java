/*
 * Lets a staff member mute or unmute incoming /helpop requests for themselves; a key in the static
 * HelpOpToggle map is the mute flag, which HelpOp reads when choosing recipients. It uses the same
 * disable switch as HelpOp and requires bungeetools.helpoptoggle.receive.
 */
package me.QuabeRo.BungeeTools.Commands.HelpOp;

import java.util.HashMap;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class HelpOpToggle extends Command{

	public HelpOpToggle() {
		super("helpoptoggle");
	}

	/**
	 * Keyed by player object; only the key's presence matters, since the stored value is always
	 * true and nothing shown reads it.
	 */
	public static HashMap<ProxiedPlayer, Boolean> HelpOpToggle = new HashMap<>();
	
	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(new TextComponent("This command must be used by a player."));
			return;
		}
		ProxiedPlayer p = (ProxiedPlayer) sender;
		if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.HelpOp")) {
			p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
			return;
		}
		if (p.hasPermission("bungeetools.helpoptoggle.receive")) {
			// Each call flips the state: a present key is removed (unmuted), an absent one is
			// added (muted).
			if (HelpOpToggle.containsKey(p)) {
				HelpOpToggle.remove(p);
				p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Unmuted"))));
			} else {
				HelpOpToggle.put(p, true);
				p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Muted"))));
			}
		} else {
			BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			p.sendMessage(noPermMessage);
		}	
	}
}
