/*
 * Relays a player's help request from /helpop to staff across the proxy and tells the sender
 * whether anyone got it. The command works only for players, can be switched off in the config and
 * needs a permission. It enforces a cooldown per player name, joins the arguments into one line
 * and fills the configured format. The message carries a hover text and a click that runs /server
 * to the sender's server. Recipients come either from BungeeTools.Staff or from online players
 * with the receive permission, and in both cases any key in HelpOpToggle.HelpOpToggle is skipped.
 */
package me.QuabeRo.BungeeTools.Commands.HelpOp;

import java.util.HashMap;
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

public class HelpOp extends Command {

	public HelpOp() {
		super("helpop");
	}

	/**
	 * Time of each player's last accepted request in milliseconds, keyed by player name; it
	 * belongs to this command instance rather than being static, and entries are only overwritten
	 * here, never removed.
	 */
	public HashMap<String, Long> Cooldown = new HashMap<>();

	@SuppressWarnings("deprecation")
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
		if (p.hasPermission("bungeetools.helpop")) {
			if (args.length > 0) {
				long secondsLeft = 0;
				int cooldownTime = BungeeTools.configuration.getInt("HelpOp.Cooldown");
				if (Cooldown.containsKey(p.getName())) {
					// Both times are cut to whole seconds before subtracting: stored 1,000,000 ms
					// (1000 s), cooldown 120 and now 1,050,000 ms (1050 s) give 1000 + 120 - 1050
					// = 70 seconds left.
					secondsLeft = ((Cooldown.get(p.getName()) / 1000) + cooldownTime) - (System.currentTimeMillis() / 1000);
					if (secondsLeft > 0) {
						// Above 60 seconds the wait is shown in whole minutes by integer division,
						// so both 70 and 119 seconds show as 1 minute.
						if (secondsLeft > 60) {
							secondsLeft = secondsLeft / 60;
							if (secondsLeft < 2 && secondsLeft > 0) {
								p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minute to report someone again."));
								return;
							}
							p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " minutes to report someone again."));
							return;
						}
						if (secondsLeft < 2) {
							p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " second to report someone again."));
							return;
						}
						p.sendMessage(new TextComponent(ChatColor.RED + "Please wait " + secondsLeft + " seconds to report someone again."));
						return;
					}
				}
				// The stamp is written before delivery, so the cooldown starts even when no staff
				// member receives the request.
				Cooldown.put(p.getName(), System.currentTimeMillis());	
				int number = 0;
				String text = "";
				// Joins the arguments with single spaces and no trailing space; args.length is at
				// least 1 here, so args[number] below is the last argument, e.g. ["need","help"]
				// gives "need help".
				while (number < args.length - 1) {
					text = text + args[number] + " ";
					number++;
				}
				text = text + args[number];
				// The player's text goes in after color translation, so & codes in it stay
				// literal, and Matcher.quoteReplacement stops $ and \ in it from being read as
				// group references.
				TextComponent message = new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Format").replaceAll("%player%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(text)));
				message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Hover-Message").replaceAll("%player%", p.getName())))));
				// Clicking runs /server as the staff member, moving them to the sender's current
				// server.
				message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/server " + p.getServer().getInfo().getName()));
				boolean sent = false;
				if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join")) {
					for (ProxiedPlayer t : BungeeTools.Staff) {
						if (!(HelpOpToggle.HelpOpToggle.containsKey(t))) {
							t.sendMessage(message);
							sent = true;
						}
					}
				} else {
					for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
						if (t.hasPermission("bungeetools.helpop.receive") && !(HelpOpToggle.HelpOpToggle.containsKey(t))) {
							t.sendMessage(message);
							sent = true;
						}
					}
				}
				BaseComponent[] reply;
				// When nobody received the request and No-Staff-Message is set to an empty string,
				// the sender still gets Sent-Message.
				if (sent) {
					reply = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Sent-Message")));
				} else if (!BungeeTools.configuration.getString("HelpOp.No-Staff-Message").equals("")){
					reply = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.No-Staff-Message")));
				} else {
					reply = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("HelpOp.Sent-Message")));
				}
				p.sendMessage(reply);				
			} else {
				p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /helpop <message>"));
				return;					
			}				
		} else {
			BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			p.sendMessage(noPermMessage);
		}
	}
}
