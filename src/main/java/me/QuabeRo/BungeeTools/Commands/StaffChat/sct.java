/*
 * Lets a staff member mute staff chat with sct. A key in the static sct map marks the player as
 * muted, and the staff chat command uses it to refuse that player's posts and to skip them when
 * delivering. Running the command again removes the key and unmutes.
 */
package me.QuabeRo.BungeeTools.Commands.StaffChat;

import java.util.HashMap;

import me.QuabeRo.BungeeTools.BungeeTools;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class sct extends Command {

    /**
     * Only the presence of a key is checked in the shown code; the stored value is always true.
     */
    public static HashMap<ProxiedPlayer, Boolean> sct = new HashMap<>();

    public sct() {
        super("sct");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(new TextComponent("This command must be used by a player."));
            return;
        }

        // The same Staff-Chat switch is read by the staff chat command, so one setting disables
        // both.
        if (BungeeTools.configuration.getBoolean("Disabled.Disabled-Commands.Staff-Chat")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Disabled.Disabled-Message"))));
            return;
        }

        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (p.hasPermission("bungeetools.staffchat")) {
            if (sct.containsKey(p)) {
                sct.remove(p);
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Unmuted"))));
            } else {
                sct.put(p, true);
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("Staffchat.Muted"))));
            }
        } else {
            BaseComponent[] noPermMessage = TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', BungeeTools.configuration.getString("No-Permission-Message")));
            p.sendMessage(noPermMessage);
        }
    }
}
