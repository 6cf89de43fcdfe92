// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.20.1): the stand-in server with its three levels, players, registries and tick counter.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import stubhost.Sides;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Path worldFolder;
    private final long seed;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private volatile int tickCount;
    private volatile Thread serverThread;
    /** host: chunks generated around each player, in chunks */
    public volatile int playerChunkRadius = 2;

    /** host: a server on a world folder with a world seed */
    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.seed = seed;
        this.registries = StandInRegistries.create();
        this.serverThread = Thread.currentThread();
        Registry<LevelStem> stems = registries.m_175515_(Registries.f_256862_);
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> e : stems.m_6579_()) {
            ResourceLocation id = e.getKey().m_135782_();
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            levels.put(key, new ServerLevel(this, key, e.getValue(), dimensionFolder(id), seed));
        }
    }

    /** the folder a dimension's files live in, as Minecraft lays it out */
    public Path dimensionFolder(ResourceLocation id) {
        String s = id.toString();
        if (s.equals("minecraft:overworld")) return worldFolder;
        if (s.equals("minecraft:the_nether")) return worldFolder.resolve("DIM-1");
        if (s.equals("minecraft:the_end")) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** levelKeys */
    public Set<ResourceKey<Level>> m_129784_() { return Collections.unmodifiableSet(levels.keySet()); }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()).normalize(); }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() { return registries; }

    /** isSameThread: on the thread that runs tickHost */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** execute: queued for the server's next tick */
    @Override
    public void execute(Runnable task) {
        Sides.SERVER.execute(task);
    }

    /** submit: runs at once on the server thread, otherwise at the next tick */
    @Override
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        if (m_18695_()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        return super.m_18691_(task);
    }

    /** host: one server tick: queued tasks, the tick counter, chunks around players */
    public void tickHost() {
        serverThread = Thread.currentThread();
        Sides.SERVER.runQueued();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickChunks(playerChunkRadius);
    }

    /** host: saves every level's chunks to its region files */
    public void saveAllChunks() {
        for (ServerLevel level : levels.values()) level.saveChunks();
    }

    /** host: stop: runs what is still queued and saves the chunks */
    public void stopHost() {
        Sides.SERVER.runQueued();
        saveAllChunks();
    }

    /** host: joins a player with a permission level (0..4) at a position in a dimension */
    public ServerPlayer addPlayer(String name, UUID uuid, int permissionLevel, ResourceKey<Level> dimension, double x, double y, double z) {
        ServerLevel level = m_129880_(dimension);
        if (level == null) throw new IllegalArgumentException("No level " + dimension);
        ServerPlayer player = new ServerPlayer(this, level, uuid, name);
        player.setPermissionLevel(permissionLevel);
        player.m_6034_(x, y, z);
        playerList.add(player);
        return player;
    }

    /** host: a player leaves */
    public void removePlayer(ServerPlayer player) {
        playerList.remove(player);
    }
}
