/*
 * Lets a client submit structure spawn rules as JSON. For a sender that passes m_20310_(2), the
 * server parses and saves the rules, then remaps registries. It then pushes the same JSON and the
 * full structure id list with DIMENSION_STRUCTURES to every client. These steps run in sequence on
 * the server thread, so the new rules and mapping are in place before any client is told.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import com.obdenix.serverworldmap_k.network.Networking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SStructureConfigPacket {
    private final String jsonPayload;

    public C2SStructureConfigPacket(String jsonPayload) {
        this.jsonPayload = jsonPayload;
    }

    public C2SStructureConfigPacket(FriendlyByteBuf buf) {
        // encode uses the same 262144 cap, and S2CStructureConfigPacket forwards this string with
        // that cap too, so all of these numbers must stay equal.
        this.jsonPayload = buf.m_130136_(262144); // Лимит 256КБ
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.jsonPayload, 262144);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();

            // ПРОВЕРКА: Только ОП может менять правила спавна
            if (sender != null && sender.m_20310_(2)) {

                // 1. Применяем на сервере
                StructureConfigManager.loadFromJson(jsonPayload);
                StructureConfigManager.save();

                // 2. Обновляем реестры
                StructureConfigManager.mapRegistries(sender.f_8924_);

                // 3. Рассылаем ВСЕМ
                Networking.INSTANCE.send(PacketDistributor.ALL.noArg(), new S2CStructureConfigPacket(jsonPayload));

                // 4. Пересылаем всем реестр структур
                List<String> structures = new ArrayList<>();
                // Every registered structure id is collected, not only those named in the JSON.
                for (ResourceLocation loc : sender.f_8924_.m_206579_().m_175515_(Registries.f_256944_).m_6566_()) {
                    structures.add(loc.toString());
                }
                // Goes to all players, the sender included.
                Networking.INSTANCE.send(PacketDistributor.ALL.noArg(), new S2CStructureRegistryPacket(structures, StructureConfigManager.DIMENSION_STRUCTURES));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
