/*
 * Implements /btreload, which needs bungeetools.reload. It rereads the YAML file in the shared
 * BungeeTools.file into the shared configuration. It then rereads the server icon and the
 * maintenance icon from the plugin folder into the shared Image map, under "Icon" and
 * "Maintenance-Icon". The commands in this package read the static configuration on each run, so
 * they see the reloaded values on their next use.
 */
package me.QuabeRo.BungeeTools;

import static me.QuabeRo.BungeeTools.BungeeTools.Image;
import static me.QuabeRo.BungeeTools.BungeeTools.configuration;
import static me.QuabeRo.BungeeTools.BungeeTools.file;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ReloadCmd
        extends Command {
    /**
     * Resolved once, when the command object is built, by looking up the plugin named BungeeTools.
     * Both icon files are read relative to this folder.
     */
    File dataFolder = ProxyServer.getInstance().getPluginManager().getPlugin("BungeeTools").getDataFolder();

    public ReloadCmd() {
        super("btreload");
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender.hasPermission("bungeetools.reload")) {
            try {
                // If loading throws, the stack trace is printed and the previous configuration
                // stays, so the icon file names below come from the old values.
                configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each icon stays null if its file is missing, if ImageIO finds no reader for it, or
            // if reading fails, since read errors are swallowed.
            BufferedImage icon = null;
            BufferedImage maintenanceicon = null;
            if (new File(dataFolder, configuration.getString("Server-Icon-File-Name")).exists()) {
                try {
                    icon = ImageIO.read(new File(dataFolder + "/" + configuration.getString("Server-Icon-File-Name")));
                } catch (IOException e) {
                }
            }
            if (new File(dataFolder, configuration.getString("Maintenance.Maintenance-Icon-File-Name")).exists()) {
                try {
                    maintenanceicon = ImageIO.read(new File(dataFolder + "/" + configuration.getString("Maintenance.Maintenance-Icon-File-Name")));
                } catch (IOException e) {
                }
            }
            // Both keys are written on every permitted reload, so a missing file replaces the
            // earlier icon with null.
            Image.put("Icon", icon);
            Image.put("Maintenance-Icon", maintenanceicon);
            // This is sent even when the configuration failed to load.
            sender.sendMessage(new TextComponent(ChatColor.GREEN + "The config has been reloaded!"));
        } else {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', configuration.getString("No-Permission-Message"))));
        }
    }
}
