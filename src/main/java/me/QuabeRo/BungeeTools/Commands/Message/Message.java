/*
 * Sends private messages between online players and holds the per-player state the messaging
 * commands share. execute finds the target by name and applies the cross-server, self-message and
 * toggle rules in that order. It then sends one formatted line to each side, records the pair in
 * LastMessage and copies the text to social-spy players. onTabComplete suggests online names for
 * the first argument under the same global-message setting. MessageToggle flips ToggleMessage,
 * while SocialSpy is only read here.
 */
package me.QuabeRo.BungeeTools.Commands.Message;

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
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class Message extends Command implements TabExecutor {
	
	public Message() {
		super("message", "", new String[] {"msg", "m", "whisper", "w", "tell", "t", "pm"});
	}

	/**
	 * A player mapped to true has turned private messages off; MessageToggle removes the key
	 * instead of storing false.
	 */
	public static HashMap<ProxiedPlayer, Boolean> ToggleMessage = new HashMap<>();
	/**
	 * Players mapped to true get a copy of every private message they are not part of.
	 */
	public static HashMap<ProxiedPlayer, Boolean> SocialSpy = new HashMap<>();
	/**
	 * Holds each player's latest conversation partner, written in both directions for every
	 * delivered message.
	 */
	public static HashMap<ProxiedPlayer, ProxiedPlayer> LastMessage = new HashMap<>();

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
		if (p.hasPermission("bungeetools.message")) {
			if (args.length > 0) {
				ProxiedPlayer t = ProxyServer.getInstance().getPlayer(args[0]);
				if (t != null) {
					if (args.length > 1) {
						// Because && binds tighter than ||, this blocks only when the two players
						// are on different servers and either global messaging is off or either
						// server is listed in No-Global-Message-Servers; servers are compared by
						// reference.
						if ((BungeeTools.configuration.getBoolean("Message.Global-Message") == false && p.getServer().getInfo() != t.getServer().getInfo()) || (BungeeTools.configuration.getStringList("Message.No-Global-Message-Servers").contains(p.getServer().getInfo().getName()) || BungeeTools.configuration.getStringList("Message.No-Global-Message-Servers").contains(t.getServer().getInfo().getName())) && p.getServer().getInfo() != t.getServer().getInfo()) {
							BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.No-Global-Message").replaceAll("%player%", t.getName())));
							p.sendMessage(message);
							return;
						}
						// Self-messaging is detected by reference equality of the two player
						// objects.
						if (BungeeTools.configuration.getBoolean("Message.Allow-Self-Message") == false && p == t) {
							BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.No-Self-Message")));
							p.sendMessage(message);
							return;
						}
						// A sender who has turned messages off cannot send either, and no
						// permission overrides this.
						if (ToggleMessage.containsKey(p)) {
							if (ToggleMessage.get(p) == true) {
								BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Cant-Message").replaceAll("%player%", t.getName())));
								p.sendMessage(message);
								return;
							}
						}
						// The recipient's toggle blocks the sender unless the sender holds
						// bungeetools.message.toggle.bypass.
						if (ToggleMessage.containsKey(t)) {
							if (ToggleMessage.get(t) == true) {
								if (p.hasPermission("bungeetools.message.toggle.bypass") == false) {
									BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Cant-Message-Other").replaceAll("%player%", t.getName())));
									p.sendMessage(message);
									return;
								}
							}
						}
						// Joins the arguments from index 1 with single spaces: for
						// ["Alex","hi","there"] the loop adds "hi " and stops at index 2, then the
						// check below appends "there".
						int number = 1;
						String text = "";
						while (number < args.length - 1) {
							text = text + args[number] + " ";
							number++;
						}
						if (number == args.length-1) {
							text = text + args[number];	
						}
						BaseComponent[] tomessage;
						// With color codes allowed, the text goes in before & translation so the
						// sender's codes take effect; otherwise it goes in afterwards and the
						// codes stay literal.
						if (BungeeTools.configuration.getBoolean("Message.Allow-Color-Codes")) {
							tomessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Sending-Message-Format").replaceAll("%receiver%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))));
						} else {
							tomessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Sending-Message-Format").replaceAll("%receiver%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(text)));
						}
						p.sendMessage(tomessage);
						BaseComponent[] frommessage;
						if (BungeeTools.configuration.getBoolean("Message.Allow-Color-Codes")) {
							frommessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Receiving-Message-Format").replaceAll("%sender%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))));
						} else {
							frommessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Receiving-Message-Format").replaceAll("%sender%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(text)));
						}
						t.sendMessage(frommessage);
						LastMessage.put(p, t);
						LastMessage.put(t, p);
						for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
							if (SocialSpy.containsKey(r) && SocialSpy.get(r)) {
								// Sender and receiver are skipped so a spying participant does not
								// see the message twice.
								if (p == r || t == r) continue;
								// %server1% is filled with the receiver's server and %server2%
								// with the sender's.
								BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Social-Spy-Format").replaceAll("%sender%", p.getName()).replaceAll("%server1%", BungeeTools.getServerAlias(t.getServer().getInfo())).replaceAll("%receiver%", t.getName()).replaceAll("%server2%", BungeeTools.getServerAlias(p.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(text)));
								r.sendMessage(message);
							}
						}
					} else {
						BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.RED + "Usage: /message <player> <message>");
						p.sendMessage(message);
						return;		
					}
				} else {
					BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.RED + args[0] + " is not online.");
					p.sendMessage(message);
					return;	
				}
			} else {
				BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.RED + "Usage: /message <player> <message>");
				p.sendMessage(message);
				return;		
			}
		} else {
			BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			p.sendMessage(noPermMessage);
		}
	}

	/**
	 * Suggests player names only for the first argument; a disabled command, a non-player sender
	 * or a missing permission give an empty result.
	 */
	public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
		if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Message") || !(sender instanceof ProxiedPlayer)) {
			return new ArrayList<String>();
		}
		ProxiedPlayer p = (ProxiedPlayer) sender;
		Set<String> matches = new HashSet<>();
		if (p.hasPermission("bungeetools.message")) {
			if (args.length == 1) {
				String search = args[0].toLowerCase();
				for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
					// Names match by case-insensitive prefix, and the Max-Tab cap is checked
					// before each add, so Max-Tab 5 returns at most five names.
					if (r.getName().toLowerCase().startsWith(search) && matches.size() < BungeeTools.configuration.getInt("Max-Tab")) {
						// With global messaging off, only players on the sender's own server are
						// suggested.
						if (BungeeTools.configuration.getBoolean("Message.Global-Message") == false) {
							if (r.getServer().getInfo() == p.getServer().getInfo()) {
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
