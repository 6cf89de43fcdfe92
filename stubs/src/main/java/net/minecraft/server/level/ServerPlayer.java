// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.20.1): a player on the server; its messages go to a host sink.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** host: where messages to players go; prints them by default, the start may replace it (null drops them) */
    public static volatile BiConsumer<ServerPlayer, Component> messageSink =
            (player, message) -> System.out.println("[to " + player.m_6302_() + "] " + message.getString());

    /** server */
    public final MinecraftServer f_8924_;
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private final List<Object> packets = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** teleportTo */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) {
        received.add(message);
        BiConsumer<ServerPlayer, Component> sink = messageSink;
        if (sink != null) sink.accept(this, message);
    }

    /** host: every message this player was sent */
    public List<Component> receivedMessages() {
        return received;
    }

    /** host: every network message the server sent to this player, as its client decoded it */
    public List<Object> receivedPackets() {
        return packets;
    }
}
