/*
 * Starts a BungeeCord proxy plugin and holds the state the rest of it reads through public static
 * fields. onEnable loads or creates config.yml, registers the listeners and the commands whose
 * config flags allow them, loads the server and maintenance icons, stamps the config version and
 * saves the file. It then schedules a task that rebuilds the countdown text every second and can
 * flip maintenance mode when the countdown ends. The configuration must be loaded before anything
 * reads it, including getPrefix and getServerAlias.
 */
package me.QuabeRo.BungeeTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import me.QuabeRo.BungeeTools.Commands.Alert;
import me.QuabeRo.BungeeTools.Commands.Disconnect;
import me.QuabeRo.BungeeTools.Commands.HelpOp.HelpOp;
import me.QuabeRo.BungeeTools.Commands.HelpOp.HelpOpToggle;
import me.QuabeRo.BungeeTools.Commands.Hub;
import me.QuabeRo.BungeeTools.Commands.Message.Message;
import me.QuabeRo.BungeeTools.Commands.Message.MessageToggle;
import me.QuabeRo.BungeeTools.Commands.Message.Reply;
import me.QuabeRo.BungeeTools.Commands.Message.SocialSpy;
import me.QuabeRo.BungeeTools.Commands.Ping;
import me.QuabeRo.BungeeTools.Commands.Report;
import me.QuabeRo.BungeeTools.Commands.Serverinfo;
import me.QuabeRo.BungeeTools.Commands.Staff;
import me.QuabeRo.BungeeTools.Commands.StaffChat.sct;
import me.QuabeRo.BungeeTools.Commands.StaffChat.staffchat;
import me.QuabeRo.BungeeTools.Commands.bt;
import me.QuabeRo.BungeeTools.Commands.maintenance;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.bstats.bungeecord.Metrics;

public class BungeeTools extends Plugin {

    /**
     * Holds exactly two keys, "Icon" and "Maintenance-Icon", filled once in onEnable; a value is
     * null when its file is missing or cannot be read.
     */
    public static HashMap<String, BufferedImage> Image = new HashMap<>();
    public static HashMap<String, String> Options = new HashMap<>();
    /**
     * Rebuilt each second by the scheduled task; it is empty when no countdown date is set or
     * right after a finishing countdown toggled maintenance.
     */
    public static String countdown = "";

    /**
     * Set in onEnable, so they stay null until the plugin has been enabled.
     */
    public static File file;
    public static Configuration configuration;
    public static PluginDescription description;
    public static Plugin plugin;

    @Override
    public void onEnable() {
        // Written to the Config-Version key after loading, which replaces whatever number the file
        // held.
        int ConfigVersion = 9;
        int pluginId = 7947;
        new Metrics(this, pluginId);
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        file = new File(getDataFolder(), "config.yml");

        try {
            // The bundled default is copied only when no config.yml exists, so an edited file is
            // never overwritten.
            if (!file.exists()) {
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Everything below reads this configuration, so it depends on this load succeeding.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        getProxy().getPluginManager().registerListener(this, new Events());
        getProxy().getPluginManager().registerListener(this, new UpdateCheck());
        // A command is skipped only when both the global Disable-Commands-On-Start flag and its
        // own flag are true. For example, with the global flag false, the command is registered
        // whatever its own flag says. Each block below repeats this rule with its own key.
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Staff-Chat")) {
            getProxy().getPluginManager().registerCommand(this, new staffchat());
            getProxy().getPluginManager().registerCommand(this, new sct());
            getProxy().getLogger().log(Level.INFO, "The 'Staff Chat' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Staff Chat' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Report")) {
            getProxy().getPluginManager().registerCommand(this, new Report());
            getProxy().getLogger().log(Level.INFO, "The 'Report' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Report' command has been disabled.");
        }
        // Registered with no config check, so it is always available.
        getProxy().getPluginManager().registerCommand(this, new bt());
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Ping")) {
            getProxy().getPluginManager().registerCommand(this, new Ping());
            getProxy().getLogger().log(Level.INFO, "The 'Ping' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Ping' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Staff")) {
            getProxy().getPluginManager().registerCommand(this, new Staff());
            getProxy().getLogger().log(Level.INFO, "The 'Staff' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Staff' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Hub")) {
            getProxy().getPluginManager().registerCommand(this, new Hub());
            getProxy().getLogger().log(Level.INFO, "The 'Hub' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Hub' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Alert")) {
            getProxy().getPluginManager().registerCommand(this, new Alert());
            getProxy().getLogger().log(Level.INFO, "The 'Alert' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Alert' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Disconnect")) {
            getProxy().getPluginManager().registerCommand(this, new Disconnect());
            getProxy().getLogger().log(Level.INFO, "The 'Disconnect' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Disconnect' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Maintenance")) {
            getProxy().getPluginManager().registerCommand(this, new maintenance());
            getProxy().getLogger().log(Level.INFO, "The 'Maintenance' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Maintenance' command has been disabled.");
        }
        // The one Message flag enables or disables three commands together.
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Message")) {
            getProxy().getPluginManager().registerCommand(this, new Message());
            getProxy().getPluginManager().registerCommand(this, new MessageToggle());
            getProxy().getPluginManager().registerCommand(this, new Reply());
            getProxy().getLogger().log(Level.INFO, "The 'Message' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Message' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Social-Spy")) {
            getProxy().getPluginManager().registerCommand(this, new SocialSpy());
            getProxy().getLogger().log(Level.INFO, "The 'Social Spy' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Social Spy' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.Server-Info")) {
            getProxy().getPluginManager().registerCommand(this, new Serverinfo());
            getProxy().getLogger().log(Level.INFO, "The 'Server Info' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'Server Info' command has been disabled.");
        }
        if (!configuration.getBoolean("Disabled.Disable-Commands-On-Start") || !configuration.getBoolean("Disabled.Disabled-Commands.HelpOp")) {
            // As with Message, one HelpOp flag covers both of these commands.
            getProxy().getPluginManager().registerCommand(this, new HelpOp());
            getProxy().getPluginManager().registerCommand(this, new HelpOpToggle());
            getProxy().getLogger().log(Level.INFO, "The 'HelpOp' command has been enabled.");
        } else {
            getProxy().getLogger().log(Level.INFO, "The 'HelpOp' command has been disabled.");
        }

        // Assigned only here, after the commands are registered.
        description = getDescription();
        plugin = this;

        BufferedImage icon;
        BufferedImage maintenanceicon;
        // An image is null when its file is absent or reading throws; ImageIO.read can also return
        // null for a file it has no reader for.
        if (!new File(getDataFolder(), configuration.getString("Server-Icon-File-Name")).exists()) {
            icon = null;
        } else {
            try {
                icon = ImageIO.read(new File(getDataFolder() + "/" + configuration.getString("Server-Icon-File-Name")));
            } catch (IOException ignored) {
                icon = null;
            }
        }
        if (!new File(getDataFolder(), configuration.getString("Maintenance.Maintenance-Icon-File-Name")).exists()) {
            maintenanceicon = null;
        } else {
            try {
                maintenanceicon = ImageIO.read(new File(getDataFolder() + "/" + configuration.getString("Maintenance.Maintenance-Icon-File-Name")));
            } catch (IOException ignored) {
                maintenanceicon = null;
            }
        }

        Image.put("Icon", icon);
        Image.put("Maintenance-Icon", maintenanceicon);
        // Saving writes the whole loaded configuration back to disk along with the version number.
        configuration.set("Config-Version", ConfigVersion);
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Updates the countdown text every second, toggling maintenance when it finishes if configured
        ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                // Each tick recomputes the text from the current time, so nothing from earlier
                // ticks is carried over except the countdown string itself.
                LocalDateTime Now = LocalDateTime.now();
                // While maintenance is on, the keys are read from the Maintenance.Countdown
                // section, otherwise from the top-level Countdown section.
                String mode = "";
                if (configuration.getBoolean("Maintenance.Maintenance")) {
                    mode = "Maintenance.";
                }
                if (!configuration.getString(mode + "Countdown.Countdown-Date").equals("") && configuration.getString(mode + "Countdown.Countdown-Date") != null) {
                    // The date is parsed with a two-digit year and 24-hour time, pattern yy/MM/dd
                    // HH:mm:ss; text in any other shape makes parse throw.
                    LocalDateTime Date = LocalDateTime.parse(configuration.getString(mode + "Countdown.Countdown-Date"), DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss"));
                    // The remaining time is split by taking whole days, moving Now forward by
                    // them, then doing the same for hours and minutes. For 90061 seconds left,
                    // that gives 1 day, then 3661 seconds, 1 hour, 1 minute and 1 second.
                    if (Now.until(Date, ChronoUnit.SECONDS) > 0) {
                        int days = (int) Now.until(Date, ChronoUnit.DAYS);
                        Now = Now.plusDays(days);
                        int hours = (int) Now.until(Date, ChronoUnit.HOURS);
                        Now = Now.plusHours(hours);
                        int minutes = (int) Now.until(Date, ChronoUnit.MINUTES);
                        Now = Now.plusMinutes(minutes);
                        int seconds = (int) Now.until(Date, ChronoUnit.SECONDS);
                        // Each unit is zero-padded to two digits, so 5 becomes "05", while 120
                        // days stays "120". The placeholders contain no regex metacharacters, so
                        // replaceAll matches them literally.
                        countdown = configuration.getString(mode + "Countdown.Message").replaceAll("%days%", String.format("%02d", days)).replaceAll("%hours%", String.format("%02d", hours)).replaceAll("%minutes%", String.format("%02d", minutes)).replaceAll("%seconds%", String.format("%02d", seconds));
                    } else if (Now.until(Date, ChronoUnit.SECONDS) == 0) {
                        // Flipping the flag also changes mode on the next tick, so the countdown
                        // then comes from the other section.
                        if (configuration.getBoolean(mode + "Countdown.Maintenance-Toggle-On-Finish")) {
                            if (configuration.getBoolean("Maintenance.Maintenance")) {
                                configuration.set("Maintenance.Maintenance", false);
                            } else {
                                configuration.set("Maintenance.Maintenance", true);
                            }
                            // Saving keeps the new maintenance state across restarts.
                            try {
                                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Cleared so that no countdown text is shown once maintenance has been
                            // toggled.
                            countdown = "";
                        } else {
                            countdown = configuration.getString(mode + "Countdown.Finish-Message");
                        }
                    } else {
                        // A date already in the past shows the finish message on every tick until
                        // the date is cleared.
                        countdown = configuration.getString(mode + "Countdown.Finish-Message");
                    }
                } else {
                    // With no date set, any countdown text left from an earlier tick is cleared.
                    if (!countdown.equals("")) {
                        countdown = "";
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Walks the keys of the Prefix section in their stored order and returns the value of the
     * first key the player holds bungeetools.prefix.<key> for. For example, with keys Owner then
     * Admin, a player holding both permissions gets the Owner prefix. With no match the result is
     * empty, and & color codes are translated either way.
     */
    public static String getPrefix(ProxiedPlayer p) {
        String prefix = "";
        for (String s : configuration.getSection("Prefix").getKeys()) {
            if (p.hasPermission("bungeetools.prefix." + s)) {
                prefix = configuration.getString("Prefix." + s);
                break;
            }
        }
        prefix = ChatColor.translateAlternateColorCodes('&', prefix);
        return prefix;
    }

    /**
     * Uses the server's own name unless Server-Aliases has an entry under that exact name. For
     * example, a server named lobby1 with the alias "&aLobby" returns "Lobby" in green, and an
     * unlisted server returns its name unchanged.
     */
    public static String getServerAlias(ServerInfo srv) {
        String alias = srv.getName();
        if (configuration.getSection("Server-Aliases").contains(srv.getName())) {
            alias = configuration.getString("Server-Aliases." + srv.getName());
        }
        alias = ChatColor.translateAlternateColorCodes('&', alias);
        return alias;
    }

    /**
     * Public static player lists shared across the plugin for the whole proxy lifetime; they are
     * plain ArrayLists, so they keep duplicates and insertion order.
     */
    public static List<ProxiedPlayer> Staff = new ArrayList<>();
    public static List<ProxiedPlayer> StaffChatStaff = new ArrayList<>();
    public static List<ProxiedPlayer> ReportStaff = new ArrayList<>();
    public static List<ProxiedPlayer> StaffMessagesStaff = new ArrayList<>();
    public static List<ProxiedPlayer> MaintenanceStaff = new ArrayList<>();
    public static List<ProxiedPlayer> HelpOpStaff = new ArrayList<>();
}
