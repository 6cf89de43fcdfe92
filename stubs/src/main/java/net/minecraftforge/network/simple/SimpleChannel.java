// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Forge 47): every message is encoded to bytes and decoded
// on the receiving side before its handler runs (in the sending thread, as Forge's network thread would).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import stubhost.Sides;

public class SimpleChannel {
    private record Codec<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Codec<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        Codec<M> codec = new Codec<>(index, encoder, decoder, handler);
        if (byId.putIfAbsent(index, codec) != null) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        byClass.put(type, codec);
    }

    /** Client -> server, from the client's player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = Sides.clientPlayer;
        if (sender == null) throw new IllegalStateException("sendToServer without a connected client");
        sendToServerAs(sender, message);
    }

    /** Host: client -> server from any player. */
    public <M> void sendToServerAs(ServerPlayer sender, M message) {
        deliver(encode(message), new NetworkEvent.Context(true, sender));
    }

    /** Server -> client: handled for the player whose client is in this JVM; encoded and decoded for every target. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.hostPlayers()) {
            byte[] bytes = encode(message);
            if (p == Sides.clientPlayer) {
                p.receivedPackets().add(deliver(bytes, new NetworkEvent.Context(false, null)));
            } else {
                // A player with no client in this JVM only gets the decoded message recorded and
                // no handler runs, whereas Forge would deliver it and run the handler on that
                // player's client.
                p.receivedPackets().add(decode(bytes));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Codec<M> codec = (Codec<M>) byClass.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.id());
        codec.encoder().accept(message, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private Object decode(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int id = buf.readByte() & 0xFF;
        Codec<?> codec = byId.get(id);
        if (codec == null) throw new IllegalStateException("Unknown message index " + id + " on " + name);
        Object msg = codec.decoder().apply(buf);
        if (buf.readableBytes() != 0) {
            System.err.println("[network] message " + msg.getClass().getName() + " left " + buf.readableBytes() + " bytes unread on " + name);
        }
        return msg;
    }

    @SuppressWarnings("unchecked")
    private Object deliver(byte[] bytes, NetworkEvent.Context ctx) {
        Object msg = decode(bytes);
        Codec<Object> codec = (Codec<Object>) byClass.get(msg.getClass());
        codec.handler().accept(msg, () -> ctx);
        return msg;
    }
}
