/*
 * Handles the reply command: a player answers whoever last messaged them, as stored in
 * Message.LastMessage. execute runs guards in order (player sender, command not disabled,
 * permission, a stored partner, that partner still online, the cross-server rules, then both
 * players' message toggles) and stops with a configured notice at the first that fails. With text,
 * it renders one copy for each side and records the replier as the receiver's partner. It then
 * copies the message to other social spies. Without text, it only names the stored partner.
 */
package me.QuabeRo.BungeeTools.Commands.Message;

import java.util.regex.Matcher;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Reply extends Command {

    public Reply() {
        // Registers "reply" with alias "r"; the permission argument is empty, so the permission
        // test is done inside execute instead.
        super("reply", "", "r");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }

        ProxiedPlayer p = (ProxiedPlayer) sender;

        // This is checked before the permission test, so a disabled command shows the disabled
        // message to every player, whatever their permissions.
        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Message")) {
            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }

        if (p.hasPermission("bungeetools.message.reply")) {
            // An entry appears only once someone has sent this player a message, for example
            // through the put near the end of a reply.
            if (!Message.LastMessage.containsKey(p)) {
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Not-Messaging")));
                p.sendMessage(message);
                return;
            }

            ProxiedPlayer t = Message.LastMessage.get(p);
            // The stored player object can outlive its connection, so the name is looked up again
            // to confirm that player is still online, and the reply goes to the current connection.
            if (ProxyServer.getInstance().getPlayer(t.getName()) == null) {
                p.sendMessage(new TextComponent(ChatColor.RED + t.getName() + " is not online."));
                return;
            }
            t = ProxyServer.getInstance().getPlayer(t.getName());

            // This blocks only cross-server replies. It fires when the players are on different
            // servers and either global messaging is off or either server's name is listed in
            // No-Global-Message-Servers. Players on the same server always pass.
            if ((!BungeeTools.configuration.getBoolean("Message.Global-Message") && p.getServer().getInfo() != t.getServer().getInfo()) || ((BungeeTools.configuration.getStringList("Message.No-Global-Message-Servers").contains(p.getServer().getInfo().getName()) || BungeeTools.configuration.getStringList("Message.No-Global-Message-Servers").contains(t.getServer().getInfo().getName())) && p.getServer().getInfo() != t.getServer().getInfo())) {
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.No-Global-Message").replaceAll("%player%", t.getName())));
                p.sendMessage(message);
                return;
            }

            // A missing toggle entry counts as false; the replier's own toggle stops them
            // outright, with no bypass permission checked.
            if ((Message.ToggleMessage.containsKey(p) ? Message.ToggleMessage.get(p) : false)) {
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Cant-Message").replaceAll("%player%", t.getName())));
                p.sendMessage(message);
                return;
            }

            // The receiver's toggle blocks the reply unless the replier holds the bypass
            // permission.
            if ((Message.ToggleMessage.containsKey(t) ? Message.ToggleMessage.get(t) : false) && !p.hasPermission("bungeetools.message.toggle.bypass")) {
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Cant-Message-Other").replaceAll("%player%", t.getName())));
                p.sendMessage(message);
                return;
            }

            if (args.length > 0) {
                // This joins the arguments with single spaces. For ["hi","there"] the loop appends
                // "hi " and stops at number 1, then the last word is added, giving "hi there".
                // Because args is non-empty here, number always ends at args.length - 1.
                int number = 0;
                String text = "";
                while (number < (args.length - 1)) {
                    text = text + args[number] + " ";
                    number++;
                }

                if (number == (args.length - 1)) {
                    text = text + args[number];
                }

                BaseComponent[] tomessage;
                if (BungeeTools.configuration.getBoolean("Message.Allow-Color-Codes")) {
                    // Placeholders are filled before colour translation, so & codes typed by the
                    // player become colours. quoteReplacement keeps any $ or \ in the text
                    // literal, which replaceFirst would otherwise read as group references.
                    tomessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Message.Sending-Message-Format").replaceAll("%receiver%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))
                    ));
                } else {
                    // Only the format is translated here and the text is inserted afterwards, so &
                    // codes in the player's text stay as typed.
                    tomessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Message.Sending-Message-Format").replaceAll("%receiver%", BungeeTools.getPrefix(t) + t.getName()).replaceAll("%server%", BungeeTools.getServerAlias(t.getServer().getInfo()))
                    ).replaceFirst("%message%", Matcher.quoteReplacement(text)));
                }

                p.sendMessage(tomessage);

                BaseComponent[] frommessage;
                if (BungeeTools.configuration.getBoolean("Message.Allow-Color-Codes")) {
                    frommessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Message.Receiving-Message-Format").replaceAll("%sender%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))
                    ));
                } else {
                    frommessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Message.Receiving-Message-Format").replaceAll("%sender%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))
                    ).replaceFirst("%message%", Matcher.quoteReplacement(text)));
                }

                t.sendMessage(frommessage);
                // This lets the receiver answer with reply; the replier's own entry is left
                // pointing at the receiver.
                Message.LastMessage.put(t, p);

                for (ProxiedPlayer r : ProxyServer.getInstance().getPlayers()) {
                    // Spies get a copy unless they are the sender or receiver, so neither sees the
                    // message twice.
                    if ((Message.SocialSpy.containsKey(r) ? Message.SocialSpy.get(r) : false) && (p != r && t != r)) {
                        BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                                BungeeTools.configuration.getString("Message.Social-Spy-Format").replaceAll("%sender%", p.getName()).replaceAll("%server1%", BungeeTools.getServerAlias(t.getServer().getInfo())).replaceAll("%receiver%", t.getName()).replaceAll("%server2%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))
                        ));
                        r.sendMessage(message);
                    }
                }

                return;
            } else {
                // Without text, the command only reports who a reply would go to.
                BaseComponent[] message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Message.Last-Player-Message").replaceAll("%player%", BungeeTools.getPrefix(t) + t.getName())));
                p.sendMessage(message);
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
