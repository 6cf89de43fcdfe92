// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.20.1): the client's own player; in this one-JVM host it mirrors the server-side player (position, rotation, sneaking, health, permissions) and shows messages through a host sink.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    /** Host extra: where chat / action-bar messages shown to this player go (text, actionBar); default prints them. */
    public static volatile BiConsumer<Component, Boolean> messageSink =
            (msg, actionBar) -> System.out.println((actionBar ? "[action bar] " : "[chat] ") + net.minecraft.client.gui.Font.strip(msg.getString()));

    private final ServerPlayer source;
    private final List<Component> shown = new CopyOnWriteArrayList<>();

    /** Host constructor: the client view of source, living in level. */
    public LocalPlayer(ClientLevel level, ServerPlayer source) {
        super(level, source.m_20148_(), source.m_6302_());
        this.source = source;
    }

    /** displayClientMessage: shown locally (chat or action bar). */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        shown.add(message);
        BiConsumer<Component, Boolean> sink = messageSink;
        if (sink != null) sink.accept(message, actionBar);
    }

    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    @Override public double m_20185_() { return source.m_20185_(); }
    @Override public double m_20186_() { return source.m_20186_(); }
    @Override public double m_20189_() { return source.m_20189_(); }
    @Override public void m_6034_(double x, double y, double z) { source.m_6034_(x, y, z); }
    @Override public int m_146904_() { return source.m_146904_(); }
    @Override public BlockPos m_20183_() { return source.m_20183_(); }
    @Override public ChunkPos m_146902_() { return source.m_146902_(); }
    @Override public float m_146908_() { return source.m_146908_(); }
    @Override public void m_146922_(float yRot) { source.m_146922_(yRot); }
    @Override public float m_146909_() { return source.m_146909_(); }
    @Override public void m_146926_(float xRot) { source.m_146926_(xRot); }
    @Override public boolean m_6144_() { return source.m_6144_(); }
    @Override public void m_20260_(boolean down) { source.m_20260_(down); }
    @Override public float m_21223_() { return source.m_21223_(); }
    @Override public void m_21153_(float health) { source.m_21153_(health); }
    @Override public boolean m_21224_() { return source.m_21224_(); }
    @Override public boolean m_20310_(int level) { return source.m_20310_(level); }
    @Override public int getPermissionLevel() { return source.getPermissionLevel(); }
    @Override public Vec3 m_20252_(float partialTick) { return source.m_20252_(partialTick); }
    @Override public HitResult m_19907_(double distance, float partialTick, boolean includeFluids) {
        return source.m_19907_(distance, partialTick, includeFluids);
    }
}
