// Stand-in for the game server: a tiny server that loads and runs plug-ins, for local runs and tests.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server. It works in a root folder: plug-ins in plugins/*.jar, each plug-in's data
 * in plugins/NAME/, the log in logs/latest.log.
 */
public class StandInServer implements Server {

    /** A player known by name only (operators, whitelist, bans). */
    public record KnownPlayer(String name) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }
    }

    private record Registration(Listener listener, Plugin plugin) {
    }

    private record Call(Listener listener, Method method, int priority, boolean ignoreCancelled) {
    }

    private final File root;
    private final Logger logger = Logger.getAnonymousLogger();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private volatile boolean stopped;
    private final AtomicInteger taskIds = new AtomicInteger();
    private boolean exitOnStop;

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> pluginLoaders = new CopyOnWriteArrayList<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<OfflinePlayer> operators = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<OfflinePlayer> whitelisted = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<OfflinePlayer> banned = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile boolean whitelist;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public Plugin[] getPlugins() {
            return plugins.toArray(new Plugin[0]);
        }

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            listeners.add(new Registration(listener, plugin));
        }
    };

    private final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
            runOnMainThread(task);
            return taskIds.incrementAndGet();
        }

        @Override
        public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
            FutureTask<T> future = new FutureTask<>(task);
            runOnMainThread(future);
            return future;
        }
    };

    public StandInServer(File root) {
        this.root = root;
        File logFile = new File(root, "logs/latest.log");
        logFile.getParentFile().mkdirs();
        logger.setUseParentHandlers(false);
        logger.addHandler(new LineHandler(logFile));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        File root = new File("").getAbsoluteFile();
        new File(root, "plugins").mkdirs();
        new File(root, "logs").mkdirs();
        Files.write(new File(root, "logs/latest.log").toPath(), new byte[0]);
        StandInServer server = new StandInServer(root);
        server.exitOnStop = true;
        server.loadPlugins();
        server.enablePlugins();
        server.logger.info("Done");
        Thread consoleReader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String commandLine = line;
                    server.runOnMainThread(() -> server.dispatchCommand(server.getConsoleSender(), commandLine));
                }
            } catch (IOException e) {
                server.logger.log(Level.WARNING, "Console input failed", e);
            }
        }, "console-reader");
        consoleReader.setDaemon(true);
        consoleReader.start();
        server.runMainLoop();
    }

    // ---- main thread ----

    /** Runs queued tasks on the calling thread until shutdown() is called. */
    public void runMainLoop() {
        while (!stopped) {
            Runnable task;
            try {
                task = mainQueue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (stopped) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Task on the main thread failed", t);
            }
        }
    }

    public void runOnMainThread(Runnable task) {
        mainQueue.add(task);
    }

    /** Ends the main loop. */
    public void shutdown() {
        stopped = true;
        mainQueue.add(() -> { });
    }

    // ---- plug-ins ----

    /** Loads every jar in plugins/, each with a class loader of its own. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars, Comparator.comparing(File::getName));
        for (File jar : jars) {
            URLClassLoader loader = null;
            try {
                PluginDescriptionFile description;
                try (JarFile jarFile = new JarFile(jar)) {
                    ZipEntry entry = jarFile.getEntry("plugin.yml");
                    if (entry == null) {
                        throw new IOException("no plugin.yml");
                    }
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        description = PluginDescriptionFile.read(in);
                    }
                }
                loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                pluginLoaders.add(loader);
                addPlugin(loader, description);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not load " + jar.getName(), t);
                if (loader != null) {
                    pluginLoaders.remove(loader);
                    closeQuietly(loader);
                }
            }
        }
    }

    /** Loads the plug-in whose plugin.yml is a resource of the given class loader. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try {
            URL resource = loader.getResource("plugin.yml");
            if (resource == null) {
                throw new IOException("no plugin.yml");
            }
            PluginDescriptionFile description;
            try (InputStream in = resource.openStream()) {
                description = PluginDescriptionFile.read(in);
            }
            return addPlugin(loader, description);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load plug-in", e);
            throw new IllegalStateException("Could not load plug-in", e);
        }
    }

    private JavaPlugin addPlugin(ClassLoader loader, PluginDescriptionFile description) throws Exception {
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new IllegalArgumentException(description.getMain() + " does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        logger.info("Loaded " + description.getName() + " v" + description.getVersion());
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                logger.info("Enabling " + plugin.getName());
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
            }
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            try {
                logger.info("Disabling " + plugin.getName());
                plugin.setEnabled(false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
            }
        }
    }

    @Override
    public void reload() {
        logger.info("Reloading");
        disablePlugins();
        plugins.clear();
        listeners.clear();
        for (URLClassLoader loader : pluginLoaders) {
            closeQuietly(loader);
        }
        pluginLoaders.clear();
        loadPlugins();
        enablePlugins();
        logger.info("Reload complete");
    }

    private void closeQuietly(URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not close a plug-in class loader", e);
        }
    }

    private JavaPlugin pluginFor(String command) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getCommands().contains(command)) {
                return plugin;
            }
        }
        return null;
    }

    // ---- events ----

    /** Calls every matching @EventHandler method, in priority order; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        List<Call> calls = new ArrayList<>();
        for (Registration registration : listeners) {
            for (Class<?> type = registration.listener().getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    EventHandler handler = method.getAnnotation(EventHandler.class);
                    if (handler != null && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                        calls.add(new Call(registration.listener(), method, handler.priority().ordinal(),
                                handler.ignoreCancelled()));
                    }
                }
            }
        }
        calls.sort(Comparator.comparingInt(Call::priority));
        for (Call call : calls) {
            if (call.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                call.method().setAccessible(true);
                call.method().invoke(call.listener(), event);
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                logger.log(Level.SEVERE, "Could not pass " + event.getEventName() + " to "
                        + call.listener().getClass().getName(), cause);
            }
        }
    }

    // ---- players ----

    public Player join(String name) {
        StandInPlayer player = new StandInPlayer(name, logger);
        online.put(name, player);
        String message = name + " joined the game";
        logger.info(message);
        callEvent(new PlayerJoinEvent(player, message));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            logger.info(name + " is not online");
            return;
        }
        String message = name + " left the game";
        logger.info(message);
        callEvent(new PlayerQuitEvent(player, message));
        online.remove(name);
    }

    public void chat(String name, String text) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            logger.info(name + " is not online");
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        callEvent(event);
        if (!event.isCancelled()) {
            broadcastMessage("<" + name + "> " + text);
        }
    }

    public void death(String name, String text) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            logger.info(name + " is not online");
            return;
        }
        logger.info(text);
        callEvent(new PlayerDeathEvent(player, text));
    }

    public void op(String name) {
        operators.add(new KnownPlayer(name));
        logger.info("Made " + name + " a server operator");
    }

    public void ban(String name) {
        banned.add(new KnownPlayer(name));
        logger.info("Banned " + name);
    }

    public void setWhitelist(boolean on) {
        whitelist = on;
        logger.info("Whitelist " + (on ? "on" : "off"));
    }

    public void whitelistAdd(String name) {
        whitelisted.add(new KnownPlayer(name));
        logger.info("Added " + name + " to the whitelist");
    }

    /** Completions of a plug-in command line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ", -1);
        String name = words[0];
        JavaPlugin plugin = pluginFor(name);
        if (plugin == null) {
            return List.of();
        }
        try {
            List<String> result = plugin.onTabComplete(sender, new Command(name), name,
                    Arrays.copyOfRange(words, 1, words.length));
            return result == null ? List.of() : result;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Tab completion of " + name + " failed", t);
            return List.of();
        }
    }

    // ---- commands ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.stripLeading();
        if (line.isBlank()) {
            return false;
        }
        String[] split = headAndRest(line);
        String name = split[0];
        String rest = split[1];

        JavaPlugin plugin = pluginFor(name);
        if (plugin != null) {
            String[] args = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
            try {
                return plugin.onCommand(sender, new Command(name), name, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Command " + name + " of " + plugin.getName() + " failed", t);
                return false;
            }
        }

        String[] args = headAndRest(rest);
        String first = args[0];
        String text = args[1].strip();
        switch (name) {
            case "say" -> broadcastMessage("[Server] " + rest.strip());
            case "op" -> op(first);
            case "ban" -> ban(first);
            case "whitelist" -> {
                switch (first) {
                    case "on" -> setWhitelist(true);
                    case "off" -> setWhitelist(false);
                    case "add" -> whitelistAdd(text);
                    default -> logger.info("Usage: whitelist on|off|add NAME");
                }
            }
            case "reload" -> reload();
            case "stop" -> {
                logger.info("Stopping the server");
                disablePlugins();
                shutdown();
                if (exitOnStop) {
                    System.exit(0);
                }
            }
            case "join" -> join(first);
            case "quit" -> quit(first);
            case "chat" -> chat(first, text);
            case "death" -> death(first, text);
            case "as" -> {
                StandInPlayer player = online.get(first);
                if (player == null) {
                    logger.info(first + " is not online");
                    return false;
                }
                return dispatchCommand(player, args[1]);
            }
            case "tab" -> {
                StandInPlayer player = online.get(first);
                if (player == null) {
                    logger.info(first + " is not online");
                    return false;
                }
                logger.info("Tab completions: " + tabComplete(player, args[1]));
            }
            default -> {
                sender.sendMessage("Unknown command: " + name);
                return false;
            }
        }
        return true;
    }

    /** Splits off the first word: {word, everything after the space that follows it}. */
    private static String[] headAndRest(String text) {
        String trimmed = text.stripLeading();
        int space = trimmed.indexOf(' ');
        if (space < 0) {
            return new String[] {trimmed, ""};
        }
        return new String[] {trimmed.substring(0, space), trimmed.substring(space + 1).stripLeading()};
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        return copy(operators);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return copy(whitelisted);
    }

    @Override
    public Set<OfflinePlayer> getBannedPlayers() {
        return copy(banned);
    }

    private static Set<OfflinePlayer> copy(Set<OfflinePlayer> set) {
        synchronized (set) {
            return new LinkedHashSet<>(set);
        }
    }

    @Override
    public boolean hasWhitelist() {
        return whitelist;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        logger.info(message);
        Collection<? extends Player> players = getOnlinePlayers();
        for (Player player : players) {
            player.sendMessage(message);
        }
        return players.size();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Prints each record to stdout and appends it to the log file as "[HH:mm:ss LEVEL]: message". */
    private static final class LineHandler extends Handler {
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
        private final File file;
        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };

        LineHandler(File file) {
            this.file = file;
        }

        @Override
        public synchronized void publish(LogRecord record) {
            StringBuilder text = new StringBuilder();
            text.append('[').append(LocalTime.now().format(TIME)).append(' ').append(record.getLevel().getName())
                    .append("]: ").append(formatter.format(record)).append(System.lineSeparator());
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                text.append(trace);
            }
            System.out.print(text);
            System.out.flush();
            try {
                Files.writeString(file.toPath(), text, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("Could not write the log: " + e);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }
}
