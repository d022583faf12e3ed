/*
 * Reacts to proxy events and reads every setting afresh from BungeeTools.configuration each time.
 * It kicks players at login during maintenance or past the player cap, picks a reachable hub on
 * join and on fallback by probing its TCP port, rewrites the server-list ping, and routes staff
 * chat. serverSwitch fills the staff collections on BungeeTools and LastServer, and
 * playerDisconnect empties them. onChat and the staff announcements read those collections when
 * Store-Staff-On-Join is true, so a player counts as staff for those broadcasts only after their
 * first switch has been handled.
 */
package me.QuabeRo.BungeeTools;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;

import me.QuabeRo.BungeeTools.Commands.StaffChat.sct;
import me.QuabeRo.BungeeTools.Commands.StaffChat.staffchat;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Events implements Listener
{
	/**
	 * This holds the last server each staffmessages player was seen on in serverSwitch, until they
	 * leave. It tells a join from a switch and fills %fromserver%.
	 */
	public static HashMap<ProxiedPlayer, ServerInfo> LastServer = new HashMap<>();
	
	/**
	 * Maintenance is checked first, so a player without the maintenance bypass gets the
	 * maintenance text even when the proxy is also full. The cap test is a strict greater-than:
	 * with Max-Players 100, a kick happens only when getPlayers() reports 101 or more.
	 */
	@EventHandler
	public void onLogin(PostLoginEvent e)
	{
		ProxiedPlayer p = e.getPlayer();
		if (BungeeTools.configuration.getBoolean("Maintenance.Maintenance") && !p.hasPermission("bungeetools.maintenance.bypass"))
		{
			// The kick text joins the configured lines with newlines and adds none at the end, so
			// lines A and B give A, newline, B; an empty list gives an empty kick text.
			int number = 0;
			String line = "";
			List<String> kicklines = BungeeTools.configuration.getStringList("Maintenance.Kick-Message");
			for (String kickmsg : kicklines)
			{
				if (number > 0)
					line = line+"\n"+kickmsg;
				else
					line = kickmsg;

				number++;
			}
			p.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', line)));
		}
		else if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Max-Players") && !p.hasPermission("bungeetools.fullbypass") && ProxyServer.getInstance().getPlayers().size() > BungeeTools.configuration.getInt("Max-Players"))
		{
			// Same line joining as the maintenance kick, applied to Server-Full-Message.
			int number = 0;
			String line = "";
			List<String> kicklines = BungeeTools.configuration.getStringList("Server-Full-Message");
			for (String kickmsg : kicklines)
			{
				if (number > 0)
					line = line+"\n"+kickmsg;
				else
					line = kickmsg;

				number++;
			}
			p.disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', line)));
		}
	}

	/**
	 * Only the proxy join and the three redirect reasons are handled; any other connect keeps its
	 * requested target. When Join-Hubs is disabled, no target is changed for any reason.
	 */
	@EventHandler
	public void serverConnect(ServerConnectEvent e)
	{
		if (e.getReason().equals(ServerConnectEvent.Reason.JOIN_PROXY))
		{
			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Join-Hubs"))
			{
				// Join-Hubs takes priority. Hub.Hubs is used on proxy join only when Join-Hubs is
				// empty, not when every Join-Hubs entry fails its probe; in that case the player
				// is kicked.
				List<String> hubs = BungeeTools.configuration.getStringList("Hub.Join-Hubs");
				if (hubs.size() > 0)
				{
					Random random = new Random();
					ServerInfo target = null;
					// Each failed probe removes its entry, so the loop makes at most as many
					// probes as the list had entries. With three hubs, nextInt(3) might pick index
					// 1; if that probe fails, it is removed and nextInt(2) picks among the two
					// left.
					while (target == null && hubs.size() > 0)
					{
						int number = random.nextInt(hubs.size());

						// getSocketAddress().toString() looks like "name/d.d.d.d:port" or
						// "/d.d.d.d:port". Removing everything up to the slash and splitting on
						// ':' leaves the numeric address in address[0] and the port in
						// address[1]; a name that ends in digits can't run into the address.
						String[] address = ProxyServer.getInstance().getServerInfo(hubs.get(number)).getSocketAddress().toString().replaceFirst(".*/", "").split(":");

						// Debug is read on every iteration, so every probed hub is logged, not
						// only the one finally chosen.
						if (BungeeTools.configuration.getBoolean("Debug"))
							ProxyServer.getInstance().getLogger().info(e.getPlayer().getName()+" has connected with protocol "+e.getPlayer().getPendingConnection().getVersion()+". Requested hub ip Address: "+address[0]+" Port: "+address[1]);
						try
						{
							// Opening and closing a plain TCP socket only tests that something
							// listens on the hub's port. A hub that does not answer within 500 ms
							// fails, so a host that drops packets can't stall the join.
							Socket s = new Socket();
							s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
							s.close();
							// The target is looked up by name only after the probe succeeds, so
							// target stays null for as long as no hub has answered.
							target = ProxyServer.getInstance().getServerInfo(hubs.get(number));
						} catch (Exception ex)
						{
							// The draw's index is reused here to remove the failed entry. The
							// catch also covers a port text that Integer.parseInt rejects.
							hubs.remove(number);
							ex.printStackTrace();
						}
					}
					// A null target means the list ran dry: the player is kicked with
					// No-Hubs-Kick-Message and the event is cancelled, so the connect does not
					// proceed.
					if (target != null)
						e.setTarget(target);
					else
					{
						int number = 0;
						String line = "";
						List<String> kicklines = BungeeTools.configuration.getStringList("Hub.No-Hubs-Kick-Message");
						for (String kickmsg : kicklines)
						{
							if (number > 0)
								line = line+"\n"+kickmsg;
							else
								line = kickmsg;
							
							number++;
						}
						e.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', line)));
						e.setCancelled(true);
					}
				}
				else
				{
					// Reached only when Join-Hubs is empty. If Hub.Hubs is empty as well, the loop
					// never runs, target stays null, and the player is kicked with
					// No-Hubs-Kick-Message.
					hubs = BungeeTools.configuration.getStringList("Hub.Hubs");
					Random random = new Random();
					ServerInfo target = null;
					while (target == null && hubs.size() > 0)
					{
						int number = random.nextInt(hubs.size());

						String[] address = ProxyServer.getInstance().getServerInfo(hubs.get(number)).getSocketAddress().toString().replaceFirst(".*/", "").split(":");

						if (BungeeTools.configuration.getBoolean("Debug"))
							ProxyServer.getInstance().getLogger().info(e.getPlayer().getName()+" has connected with protocol "+e.getPlayer().getPendingConnection().getVersion()+". Requested hub ip Address: "+address[0]+" Port: "+address[1]);
						try
						{
							Socket s = new Socket();
							s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
							s.close();
							target = ProxyServer.getInstance().getServerInfo(hubs.get(number));
						} catch (Exception ex)
						{
							// Unlike the Join-Hubs loop, failures here are dropped without
							// printing a stack trace.
							hubs.remove(number);
						}
					}
					if (target != null)
						e.setTarget(target);
					else
					{
						int number = 0;
						String line = "";
						List<String> kicklines = BungeeTools.configuration.getStringList("Hub.No-Hubs-Kick-Message");
						for (String kickmsg : kicklines)
						{
							if (number > 0)
								line = line+"\n"+kickmsg;
							else
								line = kickmsg;
							
							number++;
						}
						e.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', line)));
						e.setCancelled(true);
					}
				}
			}
		}
		else if (e.getReason().equals(ServerConnectEvent.Reason.LOBBY_FALLBACK) || e.getReason().equals(ServerConnectEvent.Reason.SERVER_DOWN_REDIRECT) || e.getReason().equals(ServerConnectEvent.Reason.KICK_REDIRECT))
		{
			// Fallback, server-down and kick redirects choose only from Hub.Hubs, never from
			// Join-Hubs, using the same probe-and-remove loop.
			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Join-Hubs"))
			{
				List<String> hubs = BungeeTools.configuration.getStringList("Hub.Hubs");
				Random random = new Random();
				ServerInfo target = null;
				while (target == null && hubs.size() > 0)
				{
					int number = random.nextInt(hubs.size());
					
					String[] address = ProxyServer.getInstance().getServerInfo(hubs.get(number)).getSocketAddress().toString().replaceFirst(".*/", "").split(":");

					// This debug line carries no player name or protocol, unlike the two join
					// branches.
					if (BungeeTools.configuration.getBoolean("Debug"))
						ProxyServer.getInstance().getLogger().info("Requested hub ip Address: "+address[0]+" Port: "+address[1]);
					try
					{
						Socket s = new Socket();
						s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 500);
						s.close();
						target = ProxyServer.getInstance().getServerInfo(hubs.get(number));
					} catch (Exception ex)
					{
						hubs.remove(number);
					}
				}
				if (target != null)
					e.setTarget(target);
				else
				{
					// When no hub answers, the redirected player is disconnected with the No-Hubs
					// text, and the redirect is cancelled.
					int number = 0;
					String line = "";
					List<String> kicklines = BungeeTools.configuration.getStringList("Hub.No-Hubs-Kick-Message");
					for (String kickmsg : kicklines)
					{
						if (number > 0)
							line = line+"\n"+kickmsg;
						else
							line = kickmsg;
						
						number++;
					}
					e.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', line)));
					e.setCancelled(true);
				}
			}
		}
	}

	/**
	 * The event's response object is edited in place and set back at the end. Maintenance mode and
	 * normal mode are exclusive branches. Only the Max-Players override applies to both, and the
	 * maintenance version message zeroes it again afterwards.
	 */
	@EventHandler
	public void onPing(ProxyPingEvent e)
	{
		// Every path that reads line assigns it first, so the starting value never reaches a
		// client.
		String line = "null";
		ServerPing ping = e.getResponse();

		if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Max-Players"))
			ping.getPlayers().setMax(BungeeTools.configuration.getInt("Max-Players"));
		if (BungeeTools.configuration.getBoolean("Maintenance.Maintenance"))
		{
			// Maintenance-Icon is preferred and Icon is the fallback; with neither present, the
			// favicon already in the response is left as it was.
			if (BungeeTools.Image.get("Maintenance-Icon") != null)
				ping.setFavicon(Favicon.create(BungeeTools.Image.get("Maintenance-Icon")));
			else if (BungeeTools.Image.get("Icon") != null)
				ping.setFavicon(Favicon.create(BungeeTools.Image.get("Icon")));

			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Maintenance-Motd"))
			{
				List<String> motdlines = BungeeTools.configuration.getStringList("Maintenance.Motd");
				// Only the first two lines are kept, each followed by a newline, so lines A, B and
				// C give A, newline, B, newline. The trailing newline stays in the description.
				int number = 0;
				line = "";
				for (String motd : motdlines)
				{
					number++;
					if (number < 3)
						line += motd+"\n";
				}

				// Per-server counts are filled first. %online% cannot match inside
				// %online_<name>%, because it needs a percent sign right after "online".
				for (ServerInfo srv : ProxyServer.getInstance().getServers().values())
					line = line.replaceAll("%online_"+srv.getName()+"%", String.valueOf(srv.getPlayers().size()));

				// Placeholders are replaced before & codes are translated, so & codes inside
				// substituted values become colours too. The countdown text is
				// BungeeTools.countdown as it is at ping time.
				ping.setDescriptionComponent(new TextComponent(ChatColor.translateAlternateColorCodes('&', line.replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown))));
			}

			// Protocol -1 matches no client, so the client shows the version name in place of the
			// player count. Online and max are zeroed as well, which overrides the Max-Players
			// value set above.
			if (!BungeeTools.configuration.getString("Maintenance.Version-Message").equals("") && BungeeTools.configuration.getString("Maintenance.Version-Message") != null)
			{
				ping.getVersion().setProtocol(-1);
				ping.getPlayers().setOnline(0);
				ping.getPlayers().setMax(0);
				ping.getVersion().setName(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Maintenance.Version-Message").replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown)));
			}

			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Maintenance-Hover-Text"))
			{
				// Each hover line becomes a sample player with a random UUID, and the client shows
				// sample names on hover. The configured lines replace whatever sample the proxy
				// had put in the response.
				List<ServerPing.PlayerInfo> lines = new ArrayList<>();
				for (String s : BungeeTools.configuration.getStringList("Maintenance.Hover-Text"))
				{
					for (ServerInfo srv : ProxyServer.getInstance().getServers().values())
						s = s.replaceAll("%online_"+srv.getName()+"%", String.valueOf(srv.getPlayers().size()));

					lines.add(new ServerPing.PlayerInfo(ChatColor.translateAlternateColorCodes('&', s.replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown)), UUID.randomUUID()));
				}
				ping.getPlayers().setSample(lines.toArray(new ServerPing.PlayerInfo[0]));
			}
		}
		else
		{
			if (BungeeTools.Image.get("Icon") != null)
				ping.setFavicon(Favicon.create(BungeeTools.Image.get("Icon")));
			
			// Forcing protocol -1 here makes every client show the version text, including clients
			// whose protocol matches.
			if (BungeeTools.configuration.getBoolean("Always-Show-Version-Message"))
				ping.getVersion().setProtocol(-1);

			// Entries are keyed by the pinging client's protocol number as text; for example, key
			// 340 matches a client reporting protocol 340. A matching entry wins over the global
			// Version-Message, and its Always-Show flag forces the version display only for that
			// protocol.
			if (BungeeTools.configuration.getSection("PerProtocol-Version-Messages").contains(String.valueOf(e.getConnection().getVersion())))
			{
				if (BungeeTools.configuration.getBoolean("PerProtocol-Version-Messages."+e.getConnection().getVersion()+".Always-Show"))
					ping.getVersion().setProtocol(-1);
				ping.getVersion().setName(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("PerProtocol-Version-Messages."+e.getConnection().getVersion()+".Version-Message").replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown)));
			}
			else if (!BungeeTools.configuration.getString("Version-Message").equals(""))
				ping.getVersion().setName(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Version-Message").replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown)));

			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Motd"))
			{
				// A per-protocol MOTD wins over the random pool. It keeps its first two lines with
				// no trailing newline, unlike the maintenance MOTD, and it needs at least one line
				// because get(0) is always read.
				if (BungeeTools.configuration.getSection("PerProtocol-Motds").contains(String.valueOf(e.getConnection().getVersion())))
				{
					if (BungeeTools.configuration.getStringList("PerProtocol-Motds."+e.getConnection().getVersion()).size() > 1)
						line = BungeeTools.configuration.getStringList("PerProtocol-Motds."+e.getConnection().getVersion()).get(0)+"\n"+BungeeTools.configuration.getStringList("PerProtocol-Motds."+e.getConnection().getVersion()).get(1);
					else
						line = BungeeTools.configuration.getStringList("PerProtocol-Motds."+e.getConnection().getVersion()).get(0);
				}
				else
				{
					Random r = new Random();

					// The pool is read as entries named 1 to n, where n is the number of keys
					// under Motd. With three keys, nextInt(3)+1 gives 1, 2 or 3, and the list at
					// Motd.<number> is used, so the keys must be consecutive numbers from 1.
					int number = r.nextInt(BungeeTools.configuration.getSection("Motd").getKeys().size())+1;

					List<String> motd = BungeeTools.configuration.getStringList("Motd."+number);

					if (motd.size() > 1)
						line = motd.get(0)+"\n"+motd.get(1);
					else
						line = motd.get(0);
				}

				for (ServerInfo srv : ProxyServer.getInstance().getServers().values())
					line = line.replaceAll("%online_"+srv.getName()+"%", String.valueOf(srv.getPlayers().size()));

				ping.setDescriptionComponent(new TextComponent(ChatColor.translateAlternateColorCodes('&', line.replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown))));
			}

			if (!BungeeTools.configuration.getBoolean("Disabled.Disabled-Features.Hover-Text"))
			{
				Random r = new Random();
				// Hover-Text follows the same 1-to-n numbering as Motd but is drawn separately, so
				// a MOTD and a hover text are not paired.
				int number = r.nextInt(BungeeTools.configuration.getSection("Hover-Text").getKeys().size())+1;
				List<String> hover = BungeeTools.configuration.getStringList("Hover-Text."+number);
				List<ServerPing.PlayerInfo> lines = new ArrayList<>();
				for (String s : hover)
				{
					for (ServerInfo srv : ProxyServer.getInstance().getServers().values())
						s = s.replaceAll("%online_"+srv.getName()+"%", String.valueOf(srv.getPlayers().size()));

					lines.add(new ServerPing.PlayerInfo(ChatColor.translateAlternateColorCodes('&', s.replaceAll("%online%", String.valueOf(ProxyServer.getInstance().getOnlineCount())).replaceAll("%max%", String.valueOf(BungeeTools.configuration.getInt("Max-Players"))).replaceAll("%countdown%", BungeeTools.countdown)), UUID.randomUUID()));
				}
				ping.getPlayers().setSample(lines.toArray(new ServerPing.PlayerInfo[0]));
			}
		}
		// Setting the edited ping back as the response is what makes the changes reach the client.
		e.setResponse(ping);
	}
	
	/**
	 * The sender is cast straight to ProxiedPlayer. There are two routes into staff chat, tested
	 * in this order: a message starting with the configured prefix, or any non-command message
	 * from a player with an entry in staffchat.staffchat.
	 */
	@EventHandler
	public void onChat(ChatEvent e)
	{
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		// An empty prefix turns the prefix route off, since every message would start with it. A
		// message that is only the prefix skips this route but can still enter staff chat through
		// the toggled route below.
		if (!BungeeTools.configuration.getString("Staffchat.Prefix").equals("") && e.getMessage().startsWith(BungeeTools.configuration.getString("Staffchat.Prefix")) && p.hasPermission("bungeetools.staffchat") && !e.getMessage().equals(BungeeTools.configuration.getString("Staffchat.Prefix")))
		{
			// Players with an entry in sct.sct may neither send nor receive staff chat; their
			// message is cancelled and they get the Cant-Talk text.
			if (sct.sct.containsKey(p))
			{
				p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Cant-Talk"))));
				e.setCancelled(true);
			}
			else
			{
				e.setCancelled(true);
				BaseComponent[] message;
				// The two builds differ only in when %message% is inserted. With
				// Allow-Color-Codes, the message goes in before translateAlternateColorCodes, so &
				// codes typed by the player become colours; otherwise the format is translated
				// first and the player's text is inserted raw. Matcher.quoteReplacement keeps $
				// and backslashes literal, and only the first occurrence of the prefix is
				// stripped.
				if (BungeeTools.configuration.getBoolean("Staffchat.Allow-Color-Codes"))
					message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p)+p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(e.getMessage().replaceFirst(BungeeTools.configuration.getString("Staffchat.Prefix"), "")))));
				else
					message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p)+p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(e.getMessage().replaceFirst(BungeeTools.configuration.getString("Staffchat.Prefix"), ""))));
				
				// With Store-Staff-On-Join, recipients come from StaffChatStaff, which holds only
				// players already seen by serverSwitch. Otherwise every online player's permission
				// is checked at send time.
				if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join"))
				{
					for (ProxiedPlayer t : BungeeTools.StaffChatStaff)
					{
						if (!sct.sct.containsKey(t))
							t.sendMessage(message);
					}
				}
				else
				{
					for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers())
					{
						if (t.hasPermission("bungeetools.staffchat") && !(sct.sct.containsKey(t)))
							t.sendMessage(message);
					}
				}
			}
		}
		else if (p.hasPermission("bungeetools.staffchat") && staffchat.staffchat.containsKey(p) && !e.getMessage().startsWith("/"))
		{
			if (sct.sct.containsKey(p))
			{
				p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Cant-Talk"))));
				e.setCancelled(true);
			}
			else
			{
				// Toggled mode sends the whole message with nothing stripped. Messages starting
				// with / are excluded above, so commands still run while the toggle is on.
				e.setCancelled(true);
				BaseComponent[] message;
				if (BungeeTools.configuration.getBoolean("Staffchat.Allow-Color-Codes"))
					message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p)+p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(e.getMessage()))));
				else
					message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p)+p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))).replaceFirst("%message%", Matcher.quoteReplacement(e.getMessage())));
				
				if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join"))
				{
					for (ProxiedPlayer t : BungeeTools.StaffChatStaff)
					{
						if (!sct.sct.containsKey(t))
							t.sendMessage(message);
					}
				}
				else
				{
					for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers())
					{
						if (t.hasPermission("bungeetools.staffchat") && !(sct.sct.containsKey(t)))
							t.sendMessage(message);
					}
				}
			}
		}
	}
	
	/**
	 * Staff collections are filled here, so a player with a staff permission is missing from them
	 * until this event has fired for them once.
	 */
	@EventHandler
	public void serverSwitch(ServerSwitchEvent e)
	{
		// Permissions are checked only on switching: a permission granted later counts from the
		// next switch, and a player leaves a collection only when they disconnect.
		ProxiedPlayer t = e.getPlayer();
		// Every player goes into each staff set whose permission they hold, once.
		if (t.hasPermission("bungeetools.staff") && !BungeeTools.Staff.contains(t))
			BungeeTools.Staff.add(t);
		if (t.hasPermission("bungeetools.staffchat") && !BungeeTools.StaffChatStaff.contains(t))
			BungeeTools.StaffChatStaff.add(t);
		if (t.hasPermission("bungeetools.report.receive") && !BungeeTools.ReportStaff.contains(t))
			BungeeTools.ReportStaff.add(t);
		if (t.hasPermission("bungeetools.helpop") && !BungeeTools.HelpOpStaff.contains(t))
			BungeeTools.HelpOpStaff.add(t);
		if (t.hasPermission("bungeetools.staffmessages") && !BungeeTools.StaffMessagesStaff.contains(t))
			BungeeTools.StaffMessagesStaff.add(t);
		if (t.hasPermission("bungeetools.maintenance.notify") && !BungeeTools.MaintenanceStaff.contains(t))
			BungeeTools.MaintenanceStaff.add(t);
		// The join, switch and leave messages happen only for players with
		// bungeetools.staffmessages.
		if (t.hasPermission("bungeetools.staffmessages"))
		{
			BaseComponent[] message;
			// No entry for this player means no switch has been recorded yet. That first switch
			// counts as the staff join: the join message is sent instead of the switch message.
			if (LastServer.get(t) == null)
			{
				// Here & codes are translated before the placeholders are filled, so & codes
				// inside the inserted prefix or server alias stay as they are.
				message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staff-Join-Message")).replaceAll("%player%", BungeeTools.getPrefix(t)+t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo())));

				if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join"))
				{
					for (ProxiedPlayer p : BungeeTools.StaffMessagesStaff)
						p.sendMessage(message);
				}
				else
				{
					for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
					{
						if (p.hasPermission("bungeetools.staffmessages"))
							p.sendMessage(message);
					}
				}
			}
			else
			{
				// %fromserver% reads LastServer before it is overwritten at the end of this
				// method, so it names the server just left.
				message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staff-Server-Switch-Message")).replaceAll("%player%", BungeeTools.getPrefix(t)+t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo())).replaceAll("%fromserver%", BungeeTools.getServerAlias(LastServer.get(t))));
				if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join"))
				{
					for (ProxiedPlayer p : BungeeTools.StaffMessagesStaff)
						p.sendMessage(message);	
				}
				else
				{
					for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
					{
						if (p.hasPermission("bungeetools.staffmessages"))
							p.sendMessage(message);
					}
				}
			}

			// Stored after the message is built, so the next switch sees this server as the one
			// left. Only players with staffmessages get an entry, which is what later enables
			// their leave message.
			LastServer.put(t, t.getServer().getInfo());
		}
	}
	
	/**
	 * A leave message needs a LastServer entry, so a staffmessages player who leaves before any
	 * switch was recorded leaves without one. Here %fromserver% is the server they are on at
	 * disconnect.
	 */
	@EventHandler
	public void playerDisconnect(PlayerDisconnectEvent e)
	{
		ProxiedPlayer t = e.getPlayer();
		if (t.hasPermission("bungeetools.staffmessages") && LastServer.get(t) != null)
		{
			BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staff-Disconnect-Message")).replaceAll("%player%", BungeeTools.getPrefix(t)+t.getName()).replaceAll("%fromserver%", BungeeTools.getServerAlias(t.getServer().getInfo())));
			// The broadcast goes out before the player is removed from StaffMessagesStaff, so with
			// Store-Staff-On-Join the leaving player is still in the recipient loop.
			if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join"))
			{
				for (ProxiedPlayer p : BungeeTools.StaffMessagesStaff)
					p.sendMessage(message);
			}
			else
			{
				for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers())
				{
					if (p.hasPermission("bungeetools.staffmessages"))
						p.sendMessage(message);
				}
			}
		}
		// Each add in serverSwitch is guarded by contains, so one remove per collection clears the
		// player. LastServer is cleared too, so no entry outlives the connection.
		if (BungeeTools.Staff.contains(t))
			BungeeTools.Staff.remove(t);
		if (BungeeTools.StaffChatStaff.contains(t))
			BungeeTools.StaffChatStaff.remove(t);
		if (BungeeTools.ReportStaff.contains(t))
			BungeeTools.ReportStaff.remove(t);
		if (BungeeTools.HelpOpStaff.contains(t))
			BungeeTools.HelpOpStaff.remove(t);
		if (BungeeTools.StaffMessagesStaff.contains(t))
			BungeeTools.StaffMessagesStaff.remove(t);
		if (BungeeTools.MaintenanceStaff.contains(t))
			BungeeTools.MaintenanceStaff.remove(t);
		LastServer.remove(t);
	}
}
