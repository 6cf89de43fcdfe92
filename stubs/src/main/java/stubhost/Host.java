// Stand-in host: the start. Loads the mod as Forge does, runs the stand-in server and one client in this JVM, ticks both
// and plays the player's keyboard, mouse and chat from typed lines. The tests start the same host.
package stubhost;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Host {
    /** What the start is asked for: a game directory and the options of the command line. */
    public static final class Options {
        /**
         * Any argument that is not a known option is taken as the game directory, so with several
         * such arguments the last one wins. With none, the directory is "run" under the working
         * directory.
         */
        public Path gameDir = Paths.get("run");
        public boolean singleplayer;
        public boolean waystones;
        public boolean operator = true;
        public int extraPlayers;
        public long seed = 20231;
        public String address = "localhost";

        public static Options parse(String... args) {
            Options o = new Options();
            args = String.join(" ", args).trim().split("\\s+");
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--singleplayer" -> o.singleplayer = true;
                    case "--waystones" -> o.waystones = true;
                    case "--no-op" -> o.operator = false;
                    case "--players" -> o.extraPlayers = Integer.parseInt(args[++i]);
                    case "--seed" -> o.seed = Long.parseLong(args[++i]);
                    case "--address" -> o.address = args[++i];
                    default -> o.gameDir = Paths.get(args[i]);
                }
            }
            return o;
        }
    }

    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static IEventBus modBus;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    private static Path loadedGameDir;

    public final Options options;
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public final List<ServerPlayer> players = new ArrayList<>();
    public final Minecraft mc;
    /** Every chat line the client's player was shown, and every command error, in order. */
    public final List<String> chat = new CopyOnWriteArrayList<>();
    /** The threads of the JVM before the mod was first loaded: settle() waits for every other one (the mod's workers). */
    private static final Set<Thread> baseline = new HashSet<>();
    private boolean stopped;

    private Host(Options options) {
        this.options = options;
        Sides.SERVER.clear();
        Sides.CLIENT.clear();
        if (baseline.isEmpty()) baseline.addAll(Thread.getAllStackTraces().keySet());
        loadMod(options);
        Path gameDir = options.gameDir.toAbsolutePath();

        // The server: the world folder inside the game directory, commands, then the about-to-start event.
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"), options.seed);
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));

        ServerLevel overworld = server.m_129783_();
        int spawnY = overworld.surfaceHeight(8, 8);
        ServerPlayer first = server.addPlayer("Dev", UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)),
                options.operator ? 4 : 0, Level.f_46428_, 8.5, spawnY, 8.5);
        first.m_146926_(60.0F);
        players.add(first);
        for (int i = 0; i < options.extraPlayers; i++) {
            String name = "Player" + (i + 2);
            players.add(server.addPlayer(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), 0,
                    Level.f_46428_, 8.5 + 4 * (i + 1), overworld.surfaceHeight(8 + 4 * (i + 1), 8), 8.5));
        }
        ServerPlayer.messageSink = (player, message) -> {
            Minecraft client = Minecraft.m_91087_();
            if (player == Sides.clientPlayer && client != null && client.f_91074_ != null) client.f_91074_.m_213846_(message);
            else System.out.println("[to " + player.m_6302_() + "] " + message.getString());
        };
        LocalPlayer.messageSink = (message, actionBar) -> {
            String text = Font.strip(message.getString());
            chat.add(text);
            System.out.println((actionBar ? "[action bar] " : "[chat] ") + text);
        };

        // The client joins: its player is the first one.
        Sides.clientPlayer = first;
        Minecraft.clearInstanceHost();
        mc = new Minecraft(gameDir.toFile());
        mc.setServerAddressHost(options.address);
        ClientLevel level = new ClientLevel(overworld);
        mc.joinHost(options.singleplayer, server, new LocalPlayer(level, first), level);
        for (ServerPlayer p : players) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.f_91074_));
        settle();
    }

    /** Starts the game on a game directory with the command line's options. */
    public static Host start(String... args) {
        return new Host(Options.parse(args));
    }

    /** Loads the mod once per JVM, as Forge does: mods.toml, the @Mod class, the event subscribers, the client setup. */
    private static synchronized void loadMod(Options options) {
        Path gameDir = options.gameDir.toAbsolutePath();
        if (loadedGameDir != null && !loadedGameDir.equals(gameDir)) {
            throw new IllegalStateException("One game directory per JVM: " + loadedGameDir);
        }
        ModList.hostLoaded.addAll(List.of("minecraft", "forge"));
        if (options.waystones) ModList.hostLoaded.add("waystones");
        else ModList.hostLoaded.remove("waystones");
        // The mod loads only once per JVM. A later start with the same game directory only posts
        // FMLClientSetupEvent again, so it keeps the key mappings and client commands registered
        // by the first start. A later start with another directory throws above.
        if (loadedGameDir == null) {
            loadedGameDir = gameDir;
            FMLPaths.hostSetGameDir(gameDir);
            try {
                URL toml = ClassLoader.getSystemResource("META-INF/mods.toml");
                if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // only the [[mods]] entries are this jar's mods; the dependencies' modIds are not loaded by it
                Set<String> modIds = new HashSet<>();
                boolean inMods = false;
                for (String tomlLine : text.split("\\R")) {
                    if (tomlLine.startsWith("[")) inMods = tomlLine.trim().equals("[[mods]]");
                    Matcher m = MOD_ID.matcher(tomlLine);
                    // Only modId lines under a [[mods]] header count, and any other "[" header
                    // ends that section. For example, a modId under [[dependencies.x]] is neither
                    // marked loaded nor constructed.
                    if (inMods && m.find()) modIds.add(m.group(1));
                }
                ModList.hostLoaded.addAll(modIds);
                modBus = new EventBus();
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modBus);
                List<Class<?>> classes = modClasses(toml);
                for (Class<?> c : classes) {
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value())) {
                        // Only a public constructor taking FMLJavaModLoadingContext is used. A
                        // @Mod class without one fails the whole load, wrapped in the
                        // IllegalStateException below.
                        c.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
                        System.out.println("[host] Loaded mod " + mod.value() + " (" + c.getName() + ")");
                    }
                }
                for (Class<?> c : classes) {
                    Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                    if (sub == null || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
                    (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
                }
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException("Loading the mod failed", e);
            }
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            clientCommands = new CommandDispatcher<>();
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        } else {
            modBus.post(new FMLClientSetupEvent());
        }
    }

    /** The classes beside mods.toml (a folder or a jar), loaded without initialising them. */
    private static List<Class<?>> modClasses(URL toml) throws IOException, ClassNotFoundException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) names.add(e.getName());
                }
            }
        } else {
            Path root;
            try {
                root = Paths.get(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            String cn = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            // Classes whose name contains ".mixin." are never loaded here, so their annotations
            // are never looked at.
            if (cn.contains(".mixin.")) continue;
            classes.add(Class.forName(cn, false, ClassLoader.getSystemClassLoader()));
        }
        return classes;
    }

    // ---- ticks ----

    /** One game tick: the server's (with its tick events), the client's, then one frame. */
    public void tick() {
        // Unlike the game, where the integrated server has its own thread, the server and the
        // client tick one after the other on the calling thread.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickHost();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.tickHost();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (mc.f_91074_ != null) {
            Camera camera = new Camera();
            LocalPlayer p = mc.f_91074_;
            camera.setupHost(new Vec3(p.m_20185_(), p.m_20186_() + p.m_20192_(), p.m_20189_()), p.m_146908_(), p.m_146909_());
            Font.WORLD_TEXT.clear();
            // Each tick posts only the AFTER_PARTICLES stage, with partial tick 1.0. WORLD_TEXT is
            // cleared just before it, so worldText reports only the labels of this latest frame.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), camera, 1.0F));
        }
        mc.renderHost(1.0F);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks until the queues are empty and the mod's worker threads are idle (at most 2000 ticks). */
    public void settle() {
        settle(this::tick);
    }

    /** Runs step until the mod's worker threads have been idle three times in a row. */
    private void settle(Runnable step) {
        int quiet = 0;
        // The loop stops after three idle checks in a row or 2000 steps. With a 5 ms sleep each
        // time, the cap is at least ten seconds.
        for (int i = 0; i < 2000 && quiet < 3; i++) {
            step.run();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || baseline.contains(t)) continue;
            Thread.State s = t.getState();
            // A thread started after the first load counts as busy when it is RUNNABLE, BLOCKED or
            // inside Thread.sleep. A thread WAITING on a lock or queue counts as idle.
            if (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED) return true;
            // a worker that sleeps between polls is still at work
            for (StackTraceElement f : e.getValue()) if (f.getMethodName().equals("sleep") && f.getClassName().equals("java.lang.Thread")) return true;
        }
        return false;
    }

    // ---- the player's input ----

    /** A chat command of the client's player: client commands first, then the server's. */
    public void command(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        String root = cmd.split(" ", 2)[0];
        try {
            // A root that names a client command runs locally with the player's permission level
            // and never reaches the server. Syntax errors in either case come back as a chat line,
            // so they land in chat.
            if (clientCommands.getRoot().getChild(root) != null) {
                LocalPlayer player = mc.f_91074_;
                CommandSourceStack source = new CommandSourceStack(player::m_213846_, mc.m_91092_(), null, player.getPermissionLevel());
                clientCommands.execute(cmd, source);
            } else {
                commands.execute(cmd, new CommandSourceStack(Sides.clientPlayer));
            }
        } catch (CommandSyntaxException e) {
            mc.f_91074_.m_213846_(Component.m_237113_(e.getMessage()));
        }
    }

    /** A command of another player, run on the server only. */
    public void commandAs(String name, String line) {
        ServerPlayer p = player(name);
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        try {
            commands.execute(cmd, new CommandSourceStack(p));
        } catch (CommandSyntaxException e) {
            p.m_213846_(Component.m_237113_(e.getMessage()));
        }
    }

    public ServerPlayer player(String name) {
        for (ServerPlayer p : players) if (p.m_6302_().equals(name)) return p;
        throw new IllegalArgumentException("No player " + name);
    }

    /** A key press: to the open screen, or the key mappings when none is open; then Forge's InputEvent.Key. */
    public void key(int code) {
        key(code, 0);
    }

    /** A key press with GLFW's modifier bits (Shift 1, Ctrl 2). */
    public void key(int code, int modifiers) {
        mc.keyPressHost(code, 0, modifiers);
        // Only a press is reported (action 1, scancode 0). Unlike the game, no release event
        // follows.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, modifiers));
    }

    /** Moves the client's player to a block position, in another dimension when one is named. */
    public void walk(double x, double y, double z, String dimension) {
        ServerPlayer p = Sides.clientPlayer;
        ServerLevel level = dimension == null ? p.m_284548_()
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension)));
        if (level == null) throw new IllegalArgumentException("No dimension " + dimension);
        p.m_8999_(level, x, y, z, p.m_146908_(), p.m_146909_());
        // A change of dimension swaps in a new client level and LocalPlayer directly. No login,
        // respawn or dimension-change event is posted.
        if (level != mc.f_91073_.sourceHost()) {
            ClientLevel clientLevel = new ClientLevel(level);
            mc.f_91073_ = clientLevel;
            mc.f_91074_ = new LocalPlayer(clientLevel, p);
        }
    }

    /** The open screen's class and the text it drew in its last frame. */
    public String screenText() {
        List<String> text = mc.renderHost(1.0F);
        String name = mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName();
        return "[screen] " + name + "\n" + String.join("\n", text);
    }

    /** The world's labels of the last frame: in-world waypoints, pings and players. */
    public String worldText() {
        synchronized (Font.WORLD_TEXT) {
            return "[world labels] " + String.join(" | ", Font.WORLD_TEXT);
        }
    }

    /** Runs one typed line; returns false on quit. */
    public boolean line(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return true;
        String[] a = s.split("\\s+");
        switch (a[0].startsWith("/") ? "/" : a[0]) {
            case "/" -> command(s);
            // The command is the text after the first place the name occurs in the line. For
            // example, "as Player2 /tp 0 64 0" runs "/tp 0 64 0" as Player2.
            case "as" -> commandAs(a[1], s.substring(s.indexOf(a[1]) + a[1].length()).trim());
            case "key" -> key(Keys.code(a[1]), Keys.modifiers(a[1]));
            case "click" -> mc.mouseClickHost(num(a, 1), num(a, 2), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "release" -> mc.mouseReleaseHost(num(a, 1), num(a, 2), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "drag" -> mc.mouseDragHost(num(a, 1), num(a, 2), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "scroll" -> mc.mouseScrollHost(num(a, 1), num(a, 2), num(a, 3));
            case "move" -> mc.moveMouseHost(num(a, 1), num(a, 2));
            case "type" -> mc.typeHost(s.substring(4).trim());
            case "walk" -> walk(num(a, 1), num(a, 2), num(a, 3), a.length > 4 ? a[4] : null);
            case "look" -> { Sides.clientPlayer.m_146922_((float) num(a, 1)); Sides.clientPlayer.m_146926_((float) num(a, 2)); }
            case "sneak" -> Sides.clientPlayer.m_20260_(a.length < 2 || a[1].equals("on"));
            case "die" -> Sides.clientPlayer.m_21153_(0.0F);
            case "waystone" -> WaystonesAPI.hostAdd(a[1], mc.f_91073_.m_46472_(), new BlockPos((int) num(a, 2), (int) num(a, 3), (int) num(a, 4)));
            case "leave" -> leave(a[1]);
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "screen" -> System.out.println(screenText() + "\n" + worldText());
            case "quit" -> { stop(); return false; }
            default -> System.out.println("[host] Unknown line: " + s);
        }
        // Every line except quit ends with settle, so its effects finish before the next line is
        // read.
        settle();
        return true;
    }

    private static double num(String[] a, int i) {
        return Double.parseDouble(a[i]);
    }

    /** Another player leaves the server. */
    public void leave(String name) {
        ServerPlayer p = player(name);
        players.remove(p);
        server.removePlayer(p);
    }

    /** Quit: the client logs out, the server stops and saves. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        mc.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
        mc.leaveHost();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // The server queue is drained on its own while settling here. The client side is not
        // ticked.
        settle(Sides.SERVER::runQueued); // the client has left: only the server runs
        server.stopHost();
        Sides.clientPlayer = null;
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Key names for typed lines: letters, digits, and a few named keys, as GLFW codes; a number is taken as a code.
     *  Prefixes shift+ and ctrl+ (in any order) give GLFW's modifier bits. */
    static final class Keys {
        private static final Map<String, Integer> NAMED = Map.ofEntries(
                Map.entry("SPACE", 32), Map.entry("ESCAPE", 256), Map.entry("ESC", 256), Map.entry("ENTER", 257),
                Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262),
                Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("PAGE_UP", 266),
                Map.entry("PAGE_DOWN", 267), Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("MINUS", 45),
                Map.entry("EQUAL", 61), Map.entry("LEFT_SHIFT", 340), Map.entry("LEFT_CONTROL", 341));

        static int modifiers(String name) {
            int mods = 0;
            for (String part : name.toLowerCase().split("\\+")) {
                if (part.equals("shift")) mods |= 1;
                else if (part.equals("ctrl")) mods |= 2;
            }
            return mods;
        }

        static int code(String name) {
            String n = name.toUpperCase();
            // The last '+' is searched for from before the final character, so a trailing '+' is
            // kept as the key. For example, "ctrl++" gives "+", and "shift+a" gives "A", which is
            // 65.
            n = n.substring(n.lastIndexOf('+', n.length() - 2) + 1);
            name = name.substring(name.length() - n.length());
            if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return n.charAt(0);
            if (NAMED.containsKey(n)) return NAMED.get(n);
            // A number is parsed from the tail of the name as typed. For example, "ctrl+290" gives
            // code 290 with modifier 2.
            return Integer.parseInt(name);
        }
    }
}
