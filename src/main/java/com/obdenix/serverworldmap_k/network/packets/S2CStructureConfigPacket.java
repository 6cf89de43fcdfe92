/*
 * Carries the structure spawn rules JSON from server to client and applies it there through
 * StructureConfigManager.loadFromJson on the client thread. The 262144 cap must match the one in
 * C2SStructureConfigPacket, whose handler forwards the same string here.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CStructureConfigPacket {
    private final String jsonPayload;

    public S2CStructureConfigPacket(String jsonPayload) {
        this.jsonPayload = jsonPayload;
    }

    public S2CStructureConfigPacket(FriendlyByteBuf buf) {
        this.jsonPayload = buf.m_130136_(262144);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.jsonPayload, 262144);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Просто приказываем клиенту принять и распарсить JSON
            StructureConfigManager.loadFromJson(jsonPayload);
        });
        ctx.get().setPacketHandled(true);
    }
}
