/*
 * Sends the server's list of players (id, name, x, z, yaw, dimension) to a client. The client
 * makes ClientMapStorage.TRACKED_PLAYERS match that list: ids absent from it are dropped, and the
 * rest are added or replaced. Each packet acts as a full snapshot, not a delta, so an empty list
 * clears every entry.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CPlayerSyncPacket {
    private final List<PlayerData> players;

    /**
     * One row per player, with no y coordinate.
     */
    public static class PlayerData {
        public final UUID id;
        public final String name;
        public final double x, z;
        public final float yRot;
        public final String dimension;

        public PlayerData(UUID id, String name, double x, double z, float yRot, String dimension) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.z = z;
            this.yRot = yRot;
            this.dimension = dimension;
        }
    }

    public S2CPlayerSyncPacket(List<PlayerData> players) {
        this.players = players;
    }

    public S2CPlayerSyncPacket(FriendlyByteBuf buf) {
        this.players = new ArrayList<>();
        // The count prefix written in encode sets how many rows to read, and each row is read in
        // the same six-field order it was written.
        int size = buf.m_130242_();
        for (int i = 0; i < size; i++) {
            this.players.add(new PlayerData(
                    buf.m_130259_(),
                    buf.m_130277_(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.m_130277_()
            ));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(players.size());
        for (PlayerData p : players) {
            buf.m_130077_(p.id);
            buf.m_130070_(p.name);
            buf.writeDouble(p.x);
            buf.writeDouble(p.z);
            buf.writeFloat(p.yRot);
            buf.m_130070_(p.dimension);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Удаляем тех, кого больше нет в списке
            java.util.Set<UUID> currentIds = players.stream().map(p -> p.id).collect(java.util.stream.Collectors.toSet());
            // retainAll on the key set also removes the matching map entries, so stale players are
            // gone before the put loop runs.
            ClientMapStorage.TRACKED_PLAYERS.keySet().retainAll(currentIds);

            // Обновляем или добавляем
            for (PlayerData p : players) {
                // If the same id appears twice in the list, the later row wins.
                ClientMapStorage.TRACKED_PLAYERS.put(p.id, p);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
