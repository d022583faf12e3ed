/*
 * Stand-in for the BungeeCord proxy, the host program that loads this plugin; no registry serves
 * the proxy itself. It is not the real proxy: it opens no port and speaks no game protocol. It
 * loads the jars in <folder>/plugins through the API's own PluginManager, keeps the proxy's
 * <folder>/config.yml, and lets console lines drive simulated players (see README). What the
 * plugin does not call throws UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.protocol.ProtocolConstants;

public class StandInProxy extends ProxyServer {

    static final String DEFAULT_CONFIG = """
            listeners:
            - host: 127.0.0.1:25577
              motd: '&1A stand-in proxy'
              max_players: 500
              priorities:
              - lobby
            servers:
              lobby:
                motd: ''
                address: 127.0.0.1:25566
                restricted: false
              lobby2:
                motd: ''
                address: 127.0.0.1:25567
                restricted: false
              survival:
                motd: ''
                address: 127.0.0.1:25568
                restricted: false
            """;

    /** Usage: StandInProxy FOLDER [PLUGIN_JAR...]; the jars are copied into FOLDER/plugins. */
    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(System.out);
        File folder = new File(args.length > 0 ? args[0] : "run");
        proxy.start(folder, Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.handle(line);
        }
        proxy.stop();
        System.exit(0);
    }

    private final PrintStream out;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = as(CommandSender.class, new Console());
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final List<ListenerInfo> listeners = new ArrayList<>();
    private final Settings settings = new Settings();
    private File folder;
    private PluginManager pluginManager;

    public StandInProxy(PrintStream out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
    }

    /** Reads the proxy's config.yml in FOLDER, then loads and enables the plugins in FOLDER/plugins. */
    public void start(File folder, File... pluginJars) throws IOException {
        this.folder = folder;
        File plugins = getPluginsFolder();
        new File(plugins, "bStats").mkdirs();
        for (File jar : pluginJars) {
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // This machine reaches no metrics server, so bStats is opted out as a proxy owner would
        File bStats = new File(plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            Files.write(bStats.toPath(), "enabled: false\n".getBytes());
        }
        File file = new File(folder, "config.yml");
        if (!file.exists()) {
            Files.write(file.toPath(), DEFAULT_CONFIG.getBytes());
        }
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        players.clear();
        servers.clear();
        listeners.clear();
        Configuration section = config.getSection("servers");
        for (String name : section.getKeys()) {
            servers.put(name, constructServerInfo(name, address(section.getString(name + ".address")), section.getString(name + ".motd"), section.getBoolean(name + ".restricted")));
        }
        for (Object entry : config.getList("listeners")) {
            Map<?, ?> listener = (Map<?, ?>) entry;
            listeners.add(new ListenerInfo(address((String) listener.get("host")),
                    (String) listener.get("motd"), (Integer) listener.get("max_players"), 60,
                    new ArrayList<>((List<String>) listener.get("priorities")), false, new LinkedHashMap<>(), "GLOBAL_PING", false, false, 25577, false));
        }
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    static InetSocketAddress address(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    /** Disables the plugins and cancels their tasks. */
    @Override
    public void stop() {
        for (Player player : getPlayerList()) {
            player.disconnect("Proxy stopping");
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterCommands(plugin);
            pluginManager.unregisterListeners(plugin);
        }
    }

    /** One console line: see the README for the lines that drive players. */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].equals("join") && words.length > 1) {
                join(words[1], words.length > 2 ? words[2] : "-", words.length > 3 ? Integer.parseInt(words[3]) : 0,
                        words.length > 4 ? Integer.parseInt(words[4]) : getProtocolVersion());
            } else if (words[0].equals("ping")) {
                ping(words.length > 1 ? Integer.parseInt(words[1]) : getProtocolVersion());
            } else if (words[0].equals("tab") && line.contains("/")) {
                // "tab NAME: /LINE" completes as a player, "tab /LINE" as the console
                Player player = line.contains(": /") ? player(words[1].replace(":", "")) : null;
                List<String> suggestions = new ArrayList<>();
                pluginManager.dispatchCommand(player != null ? player.view : console, line.substring(line.indexOf('/') + 1), suggestions);
                Collections.sort(suggestions);
                print("[" + (player != null ? player.name : "console") + "] tab: " + String.join(", ", suggestions));
            } else if (words[0].equals("switch") && words.length > 2) {
                connect(player(words[1]), getServerInfo(words[2]), ServerConnectEvent.Reason.COMMAND);
            } else if (words[0].equals("kick") && words.length > 1) {
                connect(player(words[1]), firstPriority(), ServerConnectEvent.Reason.KICK_REDIRECT);
            } else if (words[0].equals("quit") && words.length > 1) {
                player(words[1]).disconnect("Disconnected");
            } else if (words[0].endsWith(":") && words.length > 1) {
                chat(player(words[0].substring(0, words[0].length() - 1)), line.substring(line.indexOf(':') + 2));
            } else if (!line.trim().isEmpty() && !pluginManager.dispatchCommand(console, line.trim())) {
                print("Command not found");
            }
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
    }

    /** The listener's first priority server, where joins and kick redirects head. */
    private ServerInfo firstPriority() {
        return servers.get(listeners.get(0).getServerPriority().get(0));
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A client logs in: it is online, PostLoginEvent, then it connects to the first priority server. */
    private void join(String name, String permissions, int ping, int protocol) {
        if (players.containsKey(name.toLowerCase())) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = new Player(name, permissions.equals("*") ? null : new HashSet<>(Arrays.asList(permissions.split(","))), ping, protocol);
        players.put(name.toLowerCase(), player);
        logger.info(name + " has connected");
        ServerInfo target = firstPriority();
        pluginManager.callEvent(new PostLoginEvent(player.view, target, (result, error) -> { }));
        connect(player, target, ServerConnectEvent.Reason.JOIN_PROXY);
    }

    /** The path of ProxiedPlayer.connect: ServerConnectEvent, then ServerConnectedEvent and ServerSwitchEvent. */
    void connect(Player player, ServerInfo target, ServerConnectEvent.Reason reason) {
        if (target == null) {
            throw new IllegalArgumentException("No such server");
        }
        if (!player.online) {
            return;
        }
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player.view, target, reason));
        if (event.isCancelled() || !player.online) {
            return;
        }
        // The real proxy sends a translated message here; this prints fixed English text.
        if (event.getTarget() == player.server && reason != ServerConnectEvent.Reason.KICK_REDIRECT) {
            player.sendMessage("You are already connected to this server!");
            return;
        }
        ServerInfo from = player.server;
        player.server = event.getTarget();
        player.connection = as(Server.class, new Connection(player.server));
        logger.info(player.name + " connected to " + player.server.getName());
        pluginManager.callEvent(new ServerConnectedEvent(player.view, player.connection));
        pluginManager.callEvent(new ServerSwitchEvent(player.view, from));
    }

    private void chat(Player player, String text) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player.view, player.connection, text));
        if (event.isCancelled()) {
            return;
        }
        // The real proxy forwards chat that no plugin cancels to the backend. Here, unhandled
        // commands are only logged, and plain chat is echoed to players on the same server, as a
        // backend would.
        if (text.startsWith("/")) {
            if (!pluginManager.dispatchCommand(player.view, text.substring(1))) {
                logger.info(player.name + "'s command goes to " + player.server.getName() + ": " + text);
            }
        } else {
            for (Player other : getPlayerList()) {
                if (other.server == player.server) {
                    other.sendMessage("<" + player.name + "> " + text);
                }
            }
        }
    }

    /** A server-list ping; prints what the client would show. */
    private void ping(int protocol) {
        ListenerInfo listener = listeners.get(0);
        ServerPing response = new ServerPing(new ServerPing.Protocol(getName() + " " + getGameVersion(), protocol),
                new ServerPing.Players(listener.getMaxPlayers(), getOnlineCount(), null), TextComponent.fromLegacy(ChatColor.translateAlternateColorCodes('&', listener.getMotd())), null);
        ServerPing ping = pluginManager.callEvent(new ProxyPingEvent(as(PendingConnection.class, new Pending(protocol)), response, (result, error) -> { })).getResponse();
        for (String line : show(ping.getDescriptionComponent()).split("\n")) {
            print("motd: " + line);
        }
        print("version: " + ping.getVersion().getName().replace('§', '&') + " (protocol " + ping.getVersion().getProtocol() + ")");
        print("players: " + ping.getPlayers().getOnline() + "/" + ping.getPlayers().getMax());
        if (ping.getPlayers().getSample() != null) {
            for (ServerPing.PlayerInfo sample : ping.getPlayers().getSample()) {
                print("hover: " + sample.getName().replace('§', '&'));
            }
        }
        print("favicon: " + (ping.getFaviconObject() != null ? "set" : "none"));
    }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** A message as a client shows it: colour codes as &x (less white codes that change nothing), then any click command and hover text. */
    static String show(BaseComponent... message) {
        StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(message).replace('§', '&').replaceAll("&f(?=&[0-9a-fr])", "").replaceFirst("^&f", ""));
        for (BaseComponent part : message) {
            if (part.getClickEvent() != null) {
                text.append(" [click: ").append(part.getClickEvent().getValue()).append(']');
            }
            if (part.getHoverEvent() != null) {
                for (Content content : part.getHoverEvent().getContents()) {
                    Object value = ((Text) content).getValue();
                    text.append(" [hover: ").append(value instanceof String ? value : show((BaseComponent[]) value)).append(']');
                }
            }
        }
        return text.toString();
    }

    /** Exposes impl as an API interface: each call goes to impl's public method of the same signature. */
    static <T> T as(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return impl.toString();
                default:
            }
            try {
                return impl.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(impl, args);
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in proxy");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    List<Player> getPlayerList() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    /** A simulated client; view is what the plugin sees. */
    public class Player {
        final String name;
        final Set<String> permissions;
        final int ping;
        final int protocol;
        final ProxiedPlayer view = as(ProxiedPlayer.class, this);
        volatile boolean online = true;
        volatile ServerInfo server;
        volatile Server connection;

        Player(String name, Set<String> permissions, int ping, int protocol) {
            this.name = name;
            this.permissions = permissions;
            this.ping = ping;
            this.protocol = protocol;
        }

        public String getName() {
            return name;
        }

        /**
         * Always returns the name; setDisplayName, which the real player offers, throws here.
         */
        public String getDisplayName() {
            return name;
        }

        public UUID getUniqueId() {
            // Always the offline-mode UUID, where an online-mode proxy gives the account's UUID.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        public int getPing() {
            return ping;
        }

        public PendingConnection getPendingConnection() {
            return as(PendingConnection.class, new Pending(protocol));
        }

        public Server getServer() {
            return connection;
        }

        public void connect(ServerInfo target) {
            StandInProxy.this.connect(this, target, ServerConnectEvent.Reason.PLUGIN);
        }

        public void sendMessage(String message) {
            sendMessage(TextComponent.fromLegacy(message));
        }

        public void sendMessage(BaseComponent message) {
            sendMessage(new BaseComponent[]{message});
        }

        /** A connection that is gone delivers nothing. */
        public void sendMessage(BaseComponent... message) {
            if (online) {
                print("[" + name + "] " + show(message));
            }
        }

        public void disconnect(String reason) {
            disconnect(TextComponent.fromLegacy(reason));
        }

        public void disconnect(BaseComponent reason) {
            disconnect(new BaseComponent[]{reason});
        }

        /** PlayerDisconnectEvent, then offline. */
        public synchronized void disconnect(BaseComponent... reason) {
            if (online) {
                print("[" + name + "] disconnected: " + show(reason));
                pluginManager.callEvent(new PlayerDisconnectEvent(view));
                online = false;
                players.remove(name.toLowerCase());
                logger.info(name + " has disconnected");
            }
        }
    }

    /** A player's connection to a backend server. */
    public static class Connection {
        private final ServerInfo info;

        Connection(ServerInfo info) {
            this.info = info;
        }

        public ServerInfo getInfo() {
            return info;
        }
    }

    /** A connection that has not logged in, as a server-list ping brings. */
    public static class Pending {
        private final int version;

        Pending(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /** A backend server entry; it is online when something accepts TCP at its address. */
    public class Backend {
        /**
         * ServerInfo methods with no match here, such as ping, canAccess and sendData, throw
         * UnsupportedOperationException. The real ServerInfo pings the backend, checks restricted
         * access and sends plugin messages.
         */
        private final String name;
        private final SocketAddress address;
        private final String motd;
        private final boolean restricted;
        ServerInfo view;

        Backend(String name, SocketAddress address, String motd, boolean restricted) {
            this.name = name;
            this.address = address;
            this.motd = motd;
            this.restricted = restricted;
        }

        public String getName() {
            return name;
        }

        public SocketAddress getSocketAddress() {
            return address;
        }

        public InetSocketAddress getAddress() {
            return (InetSocketAddress) address;
        }

        public String getMotd() {
            return motd;
        }

        public boolean isRestricted() {
            return restricted;
        }

        public Collection<ProxiedPlayer> getPlayers() {
            List<ProxiedPlayer> on = new ArrayList<>();
            for (Player player : getPlayerList()) {
                if (player.server == view) {
                    on.add(player.view);
                }
            }
            return on;
        }
    }

    /** The console sender, which holds every permission. */
    public class Console {
        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        public void sendMessage(BaseComponent message) {
            sendMessage(message.toPlainText());
        }

        public void sendMessage(BaseComponent... message) {
            sendMessage(BaseComponent.toPlainText(message));
        }
    }

    /** The proxy's configuration as the API sees it. */
    public class Settings {
        public Collection<ListenerInfo> getListeners() {
            return listeners;
        }

        public Map<String, ServerInfo> getServers() {
            return servers;
        }

        /**
         * Fixed at false, where the real proxy reads log_commands from its config.
         */
        public boolean isLogCommands() {
            return false;
        }
    }

    /** Runs tasks on a thread pool; a task that throws is logged and keeps its schedule. */
    public class Scheduler {
        private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, task -> {
            Thread thread = new Thread(task, "StandInProxy scheduler");
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            Task added = new Task(ids.incrementAndGet(), owner, task);
            added.future = pool.schedule(added, delay, unit);
            return added.view;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task added = new Task(ids.incrementAndGet(), owner, task);
            added.future = pool.scheduleAtFixedRate(added, delay, period, unit);
            return added.view;
        }

        public void cancel(int id) {
            Task task = tasks.remove(id);
            if (task != null) {
                task.future.cancel(false);
            }
        }

        public void cancel(ScheduledTask task) {
            cancel(task.getId());
        }

        public int cancel(Plugin owner) {
            int cancelled = 0;
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.owner == owner) {
                    cancel(task.id);
                    cancelled++;
                }
            }
            return cancelled;
        }

        public class Task implements Runnable {
            final int id;
            final Plugin owner;
            final Runnable task;
            final ScheduledTask view = as(ScheduledTask.class, this);
            volatile Future<?> future;

            Task(int id, Plugin owner, Runnable task) {
                this.id = id;
                this.owner = owner;
                this.task = task;
                tasks.put(id, this);
            }

            public int getId() {
                return id;
            }

            public Plugin getOwner() {
                return owner;
            }

            public Runnable getTask() {
                return task;
            }

            public void cancel() {
                Scheduler.this.cancel(id);
            }

            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task " + id + " encountered an exception", t);
                }
            }
        }
    }

    /**
     * A fixed name, where the real proxy reports its own.
     */
    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    /**
     * The real proxy returns the localized message for the key with the arguments filled in; this
     * returns the key followed by the arguments.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        return name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> views = new ArrayList<>();
        for (Player player : getPlayerList()) {
            views.add(player.view);
        }
        return views;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player == null ? null : player.view;
    }

    /**
     * Throws, where the real proxy returns the online player with that UUID, or null.
     */
    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return as(ConfigurationAdapter.class, settings);
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, where the real proxy shuts down with the given reason.
     */
    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        List<String> versions = ProtocolConstants.SUPPORTED_VERSIONS;
        return versions.get(0) + "-" + versions.get(versions.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        return ProtocolConstants.SUPPORTED_VERSION_IDS.get(ProtocolConstants.SUPPORTED_VERSION_IDS.size() - 1);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return constructServerInfo(name, (SocketAddress) address, motd, restricted);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        Backend backend = new Backend(name, address, motd, restricted);
        backend.view = as(ServerInfo.class, backend);
        return backend.view;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        return plugins;
    }

    @Override
    public TaskScheduler getScheduler() {
        return as(TaskScheduler.class, scheduler);
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        broadcast(TextComponent.fromLegacy(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
        for (Player player : getPlayerList()) {
            player.sendMessage(message);
        }
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(new BaseComponent[]{message});
    }

    /**
     * Always empty, where the real proxy returns the commands disabled in its config.
     */
    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return as(ProxyConfig.class, settings);
    }

    /**
     * Throws, where the real proxy returns the players whose names match the text.
     */
    @Override
    public Collection<ProxiedPlayer> matchPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
