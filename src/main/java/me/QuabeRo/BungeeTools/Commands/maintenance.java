/*
 * Handles /maintenance on|off by changing the Maintenance.Maintenance flag in the plugin's shared
 * configuration, saving it to BungeeTools.file and notifying staff. A Disabled-Commands switch
 * stops the command before any permission check. Notices go to the players in
 * BungeeTools.MaintenanceStaff when Store-Staff-On-Join is true, and otherwise to every online
 * player holding bungeetools.maintenance.notify. In both notices, %player% becomes the sender's
 * name for players and Console-Name for any other sender.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.io.IOException;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class maintenance extends Command {

	public maintenance() {
		// Registered with no aliases. The permission check happens inside execute.
		super("maintenance");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// Because this check runs first, even senders with permission get Disabled-Message while
		// the command is switched off.
		if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Maintenance") == true) {
			sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
			return;
		}
		if (sender.hasPermission("bungeetools.maintenance")) {
			if (args.length > 0) {
				if (args[0].equalsIgnoreCase("on")) {
					// If maintenance is already on, the sender only gets a reply. Nothing is saved
					// and no one is notified.
					if (BungeeTools.configuration.getBoolean("Maintenance.Maintenance") == false) {
						// The value changes in memory before the save. If the save fails,
						// maintenance is on for now, but a later /bungeetools reload reads the old
						// value back from the file.
						BungeeTools.configuration.set("Maintenance.Maintenance", true);
						try {
							ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeTools.configuration, BungeeTools.file);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The audience depends on this flag: either the stored staff list, or a
						// permission check across all online players.
						if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join") == true) {
							for (ProxiedPlayer t : BungeeTools.MaintenanceStaff) {
								if (sender instanceof ProxiedPlayer) {
									t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.On-Message").replaceAll("%player%", sender.getName()))));
								} else {
									t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.On-Message").replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
								}
							}
						} else {
							for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
								if (t.hasPermission("bungeetools.maintenance.notify")) {
									if (sender instanceof ProxiedPlayer) {
										t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.On-Message").replaceAll("%player%", sender.getName()))));
									} else {
										t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.On-Message").replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
									}
								}
							}
						}
					} else {
						sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cMaintenance mode is already on.")));
					}
					// Returning here keeps the usage line below from being sent after a handled
					// "on".
					return;
				} else if (args[0].equalsIgnoreCase("off")) {
					// Mirrors the "on" branch: a change happens only when the flag is currently
					// true, and the Off-Message is sent to the same audience.
					if (BungeeTools.configuration.getBoolean("Maintenance.Maintenance") == true) {
						BungeeTools.configuration.set("Maintenance.Maintenance", false);
						try {
							ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeTools.configuration, BungeeTools.file);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join") == true) {
							for (ProxiedPlayer t : BungeeTools.MaintenanceStaff) {
								if (sender instanceof ProxiedPlayer) {
									t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.Off-Message").replaceAll("%player%", sender.getName()))));
								} else {
									t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.Off-Message").replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
								}
							}
						} else {
							for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
								if (t.hasPermission("bungeetools.maintenance.notify")) {
									if (sender instanceof ProxiedPlayer) {
										t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.Off-Message").replaceAll("%player%", sender.getName()))));
									} else {
										t.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.Off-Message").replaceAll("%player%", BungeeTools.configuration.getString("Console-Name")))));
									}
								}
							}
						}
					} else {
						sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&cMaintenance mode is already off.")));
					}
					return;
				}
			}
			// Reached with no arguments, or with a first argument other than on or off.
			sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /maintenance on | off"));
		} else {
			// Senders without bungeetools.maintenance get the configured no-permission text, with
			// & colour codes translated.
			BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			sender.sendMessage(message);
		}
	}

}
