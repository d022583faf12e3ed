/*
 * Handles the /bungeetools command (alias bt) and its tab completion, dispatching on the first
 * argument to reload, alert, addserver, removeserver, version or info. Reload and alert check
 * their own permissions, while the other four run only for players holding bungeetools.admin.
 * Plugin-wide state sits in static fields of BungeeTools (configuration, file, Image, countdown,
 * description): reload replaces it and the other subcommands read it. addserver and removeserver
 * change the proxy's live server map and then rewrite the proxy's own config.yml, so the change
 * survives a restart. onTabComplete suggests subcommand names and, after removeserver, registered
 * server names.
 */
package me.QuabeRo.BungeeTools.Commands;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class bt extends Command implements TabExecutor {

	/**
	 * Resolves config.yml in the parent of the plugins folder, which is the proxy's own
	 * configuration, not this plugin's file.
	 */
	File configfile = new File(ProxyServer.getInstance().getPluginsFolder().getParentFile(), "config.yml");
	/**
	 * Holds the proxy config as last loaded by addserver or removeserver. It is reloaded from disk
	 * right before each edit, so hand edits made to the file since the previous command are kept.
	 */
	private static Configuration BungeeConfig;
	/**
	 * Looked up when the command object is built, so the plugin named BungeeTools must already be
	 * known to the plugin manager at that point. Icon files are resolved relative to this folder.
	 */
	File dataFolder = ProxyServer.getInstance().getPluginManager().getPlugin("BungeeTools").getDataFolder();
	
	public bt() {
		// Registers under the name "bungeetools" with the alias "bt". Permission checks are done
		// per subcommand inside execute.
		super("bungeetools", "", new String[]{"bt"});
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (args.length > 0) {
			if (args[0].equalsIgnoreCase("reload")) {
				if (sender.hasPermission("bungeetools.admin")) {
					// The reported time covers the YAML load plus reading both icon files.
					long startms = System.currentTimeMillis();
					try {
						// On IOException the stack trace is printed and the previous configuration
						// stays in place, so the icon steps below read the old values.
						BungeeTools.configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(BungeeTools.file);
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedImage icon = null;
					BufferedImage maintenanceicon = null;
					// An icon is read only if the named file exists in the data folder. A missing
					// file or an image that fails to read leaves it null.
					if (new File(dataFolder, BungeeTools.configuration.getString("Server-Icon-File-Name")).exists()) {
						try {
							icon = ImageIO.read(new File(dataFolder + "/" + BungeeTools.configuration.getString("Server-Icon-File-Name")));
						} catch (IOException e) {
						}
					}
					if (new File(dataFolder, BungeeTools.configuration.getString("Maintenance.Maintenance-Icon-File-Name")).exists()) {
						try {
							maintenanceicon = ImageIO.read(new File(dataFolder + "/" + BungeeTools.configuration.getString("Maintenance.Maintenance-Icon-File-Name")));
						} catch (IOException e) {
						}
					}
					// Both keys are always overwritten, so a null from above replaces any icon
					// loaded earlier.
					BungeeTools.Image.put("Icon", icon);
					BungeeTools.Image.put("Maintenance-Icon", maintenanceicon);
					long ms = System.currentTimeMillis() - startms;
					sender.sendMessage(new TextComponent(ChatColor.GREEN + "The config has been reloaded in " + ms + " ms!"));
				} else {
					BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
					sender.sendMessage(message);
				}
			} else {
				if (args[0].equalsIgnoreCase("alert")) {
					if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Alert") == true) {
						sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
						return;
					}
					if ((sender instanceof ProxiedPlayer) || !sender.hasPermission("bungeetools.alert")) {
						ProxiedPlayer p = (ProxiedPlayer) sender;
						if (p.hasPermission("bungeetools.alert")) {
							if (args.length < 2) {
								p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /bungeetools alert <message>"));
								return;
							}
							// Joins the words after "alert" with one space each and leaves a
							// trailing space, so "alert hi all" gives "hi all ".
							String text = "";
							for (int number = 1; number < args.length; number++) {
								text = (text + args[number]) + " ";
							}
							// Only the first %message% is filled, with $ and \ kept literal. Every
							// %player% becomes the sender's prefix followed by their name.
							BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", BungeeTools.getPrefix(p) + p.getName())));
							// Goes to every player on the proxy, not only those on the sender's
							// server.
							ProxyServer.getInstance().broadcast(message);
						} else {
							BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
							p.sendMessage(noPermMessage);
						}
					} else {
						if (args.length < 2) {
							sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /bungeetools alert <message>"));
							return;
						}
						String text = "";
						for (int number = 1; number < args.length; number++) {
							text = (text + args[number]) + " ";
						}
						// Non-player senders have %player% filled with the configured Console-Name
						// in place of a prefix and name.
						BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Alert.Format").replaceFirst("%message%", Matcher.quoteReplacement(text)).replaceAll("%player%", BungeeTools.configuration.getString("Console-Name"))));
						ProxyServer.getInstance().broadcast(message);
					}
				} else if (sender instanceof ProxiedPlayer) {
					if (sender.hasPermission("bungeetools.admin")) {
						ProxiedPlayer p = (ProxiedPlayer) sender;
						if (args[0].equalsIgnoreCase("addserver")) {
							if (args.length >= 4) {
								// A dot is refused because the name becomes part of the config
								// path "servers.<name>.address", and the YAML configuration treats
								// '.' as a path separator.
								if (args[1].contains(".")) {
									p.sendMessage(new TextComponent(ChatColor.RED + "Invalid server name."));
									return;
								}
								if (ProxyServer.getInstance().getServerInfo(args[1]) == null) {
									int port = 0;
									try {
										port = Integer.parseInt(args[3]);
										// An out-of-range value reuses the NumberFormatException
										// path, so both "70000" and "abc" get the "is not a port"
										// reply.
										if (port < 0 || port > 65535) {
											throw new NumberFormatException();
										}
									} catch (NumberFormatException nfe) {
										sender.sendMessage(new TextComponent(ChatColor.RED + args[3] + " is not a port."));
										return;
									}
									
									ServerInfo info;
									// Only a fifth argument exactly equal to "true"
									// (case-sensitive) marks the server restricted. Any other
									// value, or no fifth argument, leaves it unrestricted. The
									// MOTD is left empty.
									if ((args.length >= 5) && args[4].equals("true")) {
										info = ProxyServer.getInstance().constructServerInfo(args[1], new InetSocketAddress(args[2], port), "", true);
									} else {
										info = ProxyServer.getInstance().constructServerInfo(args[1], new InetSocketAddress(args[2], port), "", false);
									}
									// Putting the ServerInfo into the live map makes the server
									// usable at once, without a proxy restart.
									ProxyServer.getInstance().getServers().put(info.getName(), info);
									try {
										BungeeConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configfile);
									} catch (IOException e) {
										e.printStackTrace();
									}
									BungeeConfig.set("servers." + args[1] + ".motd", "");
									BungeeConfig.set("servers." + args[1] + ".address", args[2] + ":" + args[3]);
									if ((args.length >= 5) && args[4].equals("true")) {
										BungeeConfig.set("servers." + args[1] + ".restricted", true);
									} else {
										BungeeConfig.set("servers." + args[1] + ".restricted", false);
									}
									try {
										ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeConfig, configfile);
									} catch (IOException e) {
										e.printStackTrace();
									}
									p.sendMessage(new TextComponent(ChatColor.GREEN + "The server " + args[1] + " has been added."));
								} else {
									p.sendMessage(new TextComponent(ChatColor.RED + "The server " + args[1] + " already exists."));
								}
							} else {
								p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /bungeetools addserver <name> <ip> <port>"));
							}
						} else if (args[0].equalsIgnoreCase("removeserver")) {
							if (args.length >= 2) {
								if (ProxyServer.getInstance().getServerInfo(args[1]) != null) {
									ServerInfo server = ProxyServer.getInstance().getServerInfo(args[1]);
									String serverName = server.getName();
									// Players on the server are disconnected before it is removed.
									// They are matched by ServerInfo object identity.
									for(ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
										if (t.getServer() != null && t.getServer().getInfo() == server) {
											t.disconnect(new TextComponent("This server has been removed"));
										}
									}
									ProxyServer.getInstance().getServers().remove(serverName);
									ServerInfo setServer = null;
									// Takes the first other server in the map's iteration order to
									// stand in for the removed one in listener priority lists.
									for (ServerInfo srv : ProxyServer.getInstance().getServers().values()) {
										if (!srv.getName().equals(serverName)) {
											setServer = srv;
											break;
										}
									}
									// Replace the removed server in each listener's priority list with a remaining server
									for (ListenerInfo l : ProxyServer.getInstance().getConfigurationAdapter().getListeners()) {
										if (l.getServerPriority().contains(serverName)) {
											int where = 0;
											int done = 0;
											for (String s : l.getServerPriority()) {
												if (s.equals(serverName)) {
													where = done;
													break;
												}
												done++;
											}
											l.getServerPriority().set(where, setServer.getName());
										}
										ProxyServer.getInstance().getConfigurationAdapter().getListeners().clear();
										ProxyServer.getInstance().getConfigurationAdapter().getListeners().add(l);
									}
									try {
										BungeeConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configfile);
									} catch (IOException e) {
										e.printStackTrace();
									}

									// Setting the section to null drops the server's whole entry
									// (motd, address, restricted) from the saved file.
									BungeeConfig.set("servers." + serverName, null);
									try {
										ConfigurationProvider.getProvider(YamlConfiguration.class).save(BungeeConfig, configfile);
									} catch (IOException e) {
										e.printStackTrace();
									}
									p.sendMessage(new TextComponent(ChatColor.GREEN + "The server " + serverName + " has been removed."));
								} else {
									p.sendMessage(new TextComponent(ChatColor.RED + "The server " + args[1] + " does not exist."));
								}
							} else {
								p.sendMessage(new TextComponent(ChatColor.RED + "Usage: /bungeetools removeserver <name>"));
							}
						} else if (args[0].equalsIgnoreCase("version")) {
							p.sendMessage(new TextComponent(ChatColor.GREEN + "This server is currently using BungeeTools " + ChatColor.YELLOW + "v" + BungeeTools.description.getVersion() + ChatColor.GREEN + " by " + ChatColor.YELLOW + BungeeTools.description.getAuthor() + ChatColor.GREEN + "."));
						} else if (args[0].equalsIgnoreCase("info")) {
							// Hubs that are unknown or unreachable are shown struck through
							List<String> hubs = new ArrayList<>();
							for (String srv : BungeeTools.configuration.getStringList("Hub.Hubs")) {
								if (ProxyServer.getInstance().getServers().containsKey(srv)) {
									String[] address = ProxyServer.getInstance().getServerInfo(srv).getSocketAddress().toString().replaceFirst(".*/", "").split(":");
									try {
										// A hub counts as online if a plain TCP connect succeeds
										// within 500 ms. Any exception counts it as offline. The
										// probe runs on the command's thread, one hub after another.
										Socket s=new Socket();
										s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
										s.close();
										hubs.add(srv);
									} catch(Exception ex) {
										hubs.add(ChatColor.STRIKETHROUGH + srv);
									}
								} else {
									hubs.add(ChatColor.STRIKETHROUGH + srv);
								}
							}
							List<String> joinhubs = new ArrayList<>();
							// Join hubs get the same 500 ms connect probe and the same
							// strikethrough for unknown or unreachable names.
							for (String srv : BungeeTools.configuration.getStringList("Hub.Join-Hubs")) {
								if (ProxyServer.getInstance().getServers().containsKey(srv)) {
									String[] address = ProxyServer.getInstance().getServerInfo(srv).getSocketAddress().toString().replaceFirst(".*/", "").split(":");
									try {
										Socket s=new Socket();
										s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
										s.close();
										joinhubs.add(srv);
									} catch(Exception ex) {
										joinhubs.add(ChatColor.STRIKETHROUGH + srv);
									}
								} else {
									joinhubs.add(ChatColor.STRIKETHROUGH + srv);
								}
							}
							p.sendMessage(new TextComponent(ChatColor.YELLOW + "BungeeTools info:"));
							// The separator applies yellow again, and a legacy colour code ends
							// earlier formatting, so one struck-through name does not run into the
							// next. The count includes the struck-through entries.
							p.sendMessage(new TextComponent(ChatColor.GREEN + "Hubs (" + hubs.size() + "): " + ChatColor.YELLOW + String.join(ChatColor.YELLOW + ", ", hubs)));
							p.sendMessage(new TextComponent(ChatColor.GREEN + "Join Hubs (" + joinhubs.size() + "): " + ChatColor.YELLOW + String.join(ChatColor.YELLOW + ", ", joinhubs)));
							p.sendMessage(new TextComponent(ChatColor.GREEN + "Max Players: " + ChatColor.YELLOW + BungeeTools.configuration.getInt("Max-Players")));
							p.sendMessage(new TextComponent(ChatColor.GREEN + "Current Motd:"));
							List<String> motd = BungeeTools.configuration.getStringList("Motd.1");
							// The first numbered Motd entry is shown. While maintenance is on, its
							// MOTD is shown in place of the normal one.
							if (BungeeTools.configuration.getBoolean("Maintenance.Maintenance") == true) {
								motd = BungeeTools.configuration.getStringList("Maintenance.Motd");
							}
							// The chosen list must hold at least two lines, or get throws
							// IndexOutOfBoundsException. Placeholders are filled before the &
							// colour codes are translated.
							p.sendMessage(new TextComponent(ChatColor.YELLOW + "  - " + ChatColor.RESET + ChatColor.translateAlternateColorCodes('&', motd.get(0).replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown))));
							p.sendMessage(new TextComponent(ChatColor.YELLOW + "  - " + ChatColor.RESET + ChatColor.translateAlternateColorCodes('&', motd.get(1).replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown))));
						} else {
							// An admin player who gives an unknown subcommand gets the usage line.
							BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.RED + "Usage: /bungeetools reload | alert | addserver | removeserver | info | version");
							sender.sendMessage(message);
						}
					} else {
						BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
						sender.sendMessage(noPermMessage);
					}
				} else {
					// A non-player sender reaches this line for every subcommand other than reload
					// and alert.
					sender.sendMessage(new TextComponent("This command must be used by a player."));
				}
			}
		} else if (sender.hasPermission("bungeetools.admin")) {
			// With no arguments, admins see the usage line and everyone else sees the
			// no-permission message.
			BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.RED + "Usage: /bungeetools reload | alert | addserver | removeserver | info | version");
			sender.sendMessage(message);
		} else {
			BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
			sender.sendMessage(noPermMessage);
		}
	}

	@Override
	public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
		// The set drops duplicates. Because it is a HashSet, the order of the suggestions is not
		// fixed.
		Set<String> matches = new HashSet<>();
		// Senders without bungeetools.admin get no suggestions, including for alert.
		if (sender.hasPermission("bungeetools.admin")) {
			if (args.length == 1) {
				// Matching is a case-insensitive prefix test, so "Re" suggests both reload and
				// removeserver.
				String search = args[0].toLowerCase();
				if ("reload".startsWith(search)) {
					matches.add("reload");
				}
				if ("alert".startsWith(search)) {
					matches.add("alert");
				}
				if ("addserver".startsWith(search)) {
					matches.add("addserver");
				}
				if ("removeserver".startsWith(search)) {
					matches.add("removeserver");
				}
				if ("info".startsWith(search)) {
					matches.add("info");
				}
				if ("version".startsWith(search)) {
					matches.add("version");
				}
			} else if ((args.length == 2) && args[0].equalsIgnoreCase("removeserver")) {
				String search = args[1].toLowerCase();
				for (String s : ProxyServer.getInstance().getServers().keySet()) {
					if (s.toLowerCase().startsWith(search)) {
						matches.add(s);
					}
				}
			}
		}
		return matches;
	}

}
