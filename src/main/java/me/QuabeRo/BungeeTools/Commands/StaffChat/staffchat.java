/*
 * Handles staffchat (alias sc) for players with the staffchat permission. With text, it refuses if
 * the sender has muted staff chat through sct. It formats the message once and sends it to each
 * recipient not in sct. Recipients come from BungeeTools.StaffChatStaff or from a permission scan
 * of all online players, depending on Store-Staff-On-Join. Without text, it flips the sender's
 * entry in the static staffchat map instead.
 */
package me.QuabeRo.BungeeTools.Commands.StaffChat;

import java.util.HashMap;
import java.util.regex.Matcher;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class staffchat extends Command {

    /**
     * A key's presence means the toggle is on; the value is always true, and this class only adds
     * or removes keys.
     */
    public static HashMap<ProxiedPlayer, Boolean> staffchat = new HashMap<>();

    public staffchat() {
        super("staffchat", "", "sc");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }

        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Staff-Chat")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }

        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (p.hasPermission("bungeetools.staffchat")) {
            if (args.length > 0) {
                String text = String.join(" ", args);

                // A player who has muted staff chat cannot post to it either, so they never send
                // messages they would not see.
                if (sct.sct.containsKey(p)) {
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Cant-Talk"))));
                    return;
                }

                BaseComponent[] message;
                if (BungeeTools.configuration.getBoolean("Staffchat.Allow-Color-Codes")) {
                    // Placeholders are filled before translation, so & codes in the text become
                    // colours. quoteReplacement stops $ and \ in the text from being read as group
                    // references.
                    message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo())).replaceFirst("%message%", Matcher.quoteReplacement(text))
                    ));
                } else {
                    // Only the format is translated, then the text is inserted, so the sender's &
                    // codes stay literal.
                    message = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',
                            BungeeTools.configuration.getString("Staffchat.Format").replaceAll("%player%", BungeeTools.getPrefix(p) + p.getName()).replaceAll("%server%", BungeeTools.getServerAlias(p.getServer().getInfo()))
                    ).replaceFirst("%message%", Matcher.quoteReplacement(text)));
                }

                if (BungeeTools.configuration.getBoolean("Store-Staff-On-Join")) {
                    // Uses the stored staff collection instead of testing permissions on every
                    // online player.
                    for (ProxiedPlayer t : BungeeTools.StaffChatStaff) {
                        if (!sct.sct.containsKey(t)) {
                            t.sendMessage(message);
                        }
                    }
                } else {
                    // Permission is checked live here; the sender holds it and is not muted, so
                    // they also receive their own message.
                    for (ProxiedPlayer t : ProxyServer.getInstance().getPlayers()) {
                        if (t.hasPermission("bungeetools.staffchat")) {
                            if (!sct.sct.containsKey(t)) {
                                t.sendMessage(message);
                            }
                        }
                    }
                }
            } else {
                // With no arguments, the sender's entry is toggled and nothing is sent.
                if (staffchat.containsKey(p)) {
                    staffchat.remove(p);
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Toggled-Off"))));
                } else {
                    staffchat.put(p, true);
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Toggled-On"))));
                }
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
