/*
 * Stand-in for the BungeeCord proxy and the backend servers behind it, which no registry serves here.
 * It loads the jars in plugins/ through the API's own PluginManager, as the proxy does, and plays
 * the players and the servers from lines typed on standard input (see the README).
 */
package standin;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    /** Online players by lowercased name. */
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final List<String> channels = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final CommandSender console = connection(CommandSender.class, "CONSOLE", null);
    private final Server server = connection(Server.class, "server", null);
    /**
     * Only runAsync and the five-argument schedule are answered here. BungeeCord's scheduler also
     * offers one-shot delayed tasks and cancelling, which throw in this stub.
     */
    private final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(TaskScheduler.class.getClassLoader(),
            new Class<?>[] {TaskScheduler.class}, (self, method, args) -> {
                if (method.getName().equals("runAsync")) {
                    async.execute((Runnable) args[1]);
                } else if (method.getName().equals("schedule") && args.length == 5) {
                    timer.scheduleAtFixedRate((Runnable) args[1], (long) args[2], (long) args[3], (TimeUnit) args[4]);
                } else {
                    throw new UnsupportedOperationException(method.getName());
                }
                // Both methods return null here, where BungeeCord's scheduler returns a
                // ScheduledTask.
                return null;
            });

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.registerChannel("BungeeCord");
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                proxy.handle(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        proxy.pluginManager.getPlugins().forEach(Plugin::onDisable);
        proxy.timer.shutdownNow();
        System.exit(0);
    }

    private void handle(String line) throws Exception {
        List<String> words = new ArrayList<>();
        for (Matcher m = WORD.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (words.size() < 2) {
            return;
        }
        if (words.get(0).equals("send")) {
            // A backend server sends on the plugin's channel: the same as "raw server mNetwork ...".
            words.set(0, "raw");
            words.add(1, "server");
            words.add(2, "mNetwork");
        }
        String name = words.get(words.get(0).equals("raw") ? 3 : 1);
        ProxiedPlayer player = getPlayer(name);
        switch (words.get(0)) {
            case "login":
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(words.get(2)), 25565);
                PreLoginEvent login = pluginManager.callEvent(new PreLoginEvent(connection(PendingConnection.class, name, address), (result, error) -> { }));
                if (login.isCancelled()) {
                    print("[" + name + " refused] " + text(login.getCancelReasonComponents()));
                } else {
                    players.put(name.toLowerCase(), connection(ProxiedPlayer.class, name, address));
                }
                return;
            case "quit":
                players.remove(name.toLowerCase());
                return;
        }
        if (player == null) {
            print(name + " is not online");
        } else if (words.get(0).equals("raw") && words.get(1).equals("server") && !channels.contains(words.get(2))) {
            // A backend server can send only on the channels that the proxy has registered.
            print("[" + words.get(2) + " is not registered]");
        } else if (words.get(0).equals("chat")) {
            String message = line.trim().split("\\s+", 3)[2];
            if (!pluginManager.callEvent(new ChatEvent(player, server, message)).isCancelled()) {
                print(name + ": " + message);
            }
        } else if (words.get(0).equals("raw")) {
            // raw server|player TAG NAME COMMAND FIELD...: laid out as the backend plugin writes it.
            ByteArrayDataOutput data = ByteStreams.newDataOutput();
            String command = words.get(4);
            data.writeUTF(command);
            data.writeUTF(name);
            for (int i = 5; i < words.size(); i++) {
                if (i == words.size() - 1 && (command.equals("mBans_mute") || command.equals("mBans_tempban"))) {
                    data.writeInt(Integer.parseInt(words.get(i)));
                } else {
                    data.writeUTF(words.get(i));
                }
            }
            boolean fromPlayer = words.get(1).equals("player");
            PluginMessageEvent event = new PluginMessageEvent(fromPlayer ? player : server, fromPlayer ? server : player, words.get(2), data.toByteArray());
            if (pluginManager.callEvent(event).isCancelled()) {
                print("[message cancelled]");
            }
        }
    }

    private static synchronized void print(String text) {
        OUT.println(text);
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            message = BaseComponent.toLegacyText((BaseComponent[]) message);
        } else if (message instanceof BaseComponent) {
            message = ((BaseComponent) message).toLegacyText();
        }
        return ChatColor.stripColor(String.valueOf(message));
    }

    /** A player, a pending connection, a server or the console, answering what plugins call on it. */
    private <T> T connection(Class<T> type, String name, InetSocketAddress address) {
        // Only the methods below are answered. Any other call a plugin makes on a player, pending
        // connection, server or console throws, where BungeeCord implements it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getAddress":
                    return address;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "sendMessage":
                    print((type == CommandSender.class ? "" : "[to " + name + "] ") + text(args[args.length - 1]));
                    return null;
                case "disconnect":
                    players.remove(name.toLowerCase(), self);
                    print("[" + name + " disconnected] " + text(args[0]));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException();
    }

    /**
     * These always throw UnsupportedOperationException, where BungeeCord's proxy answers them.
     */
    @Override public String getName() { throw unsupported(); }
    @Override public String getVersion() { throw unsupported(); }
    @Override public String getTranslation(String name, Object... args) { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public int getOnlineCount() { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<String> getDisabledCommands() { throw unsupported(); }
    @Override public ProxyConfig getConfig() { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
