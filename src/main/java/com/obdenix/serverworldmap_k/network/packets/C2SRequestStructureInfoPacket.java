/*
 * Lets a client ask about one structure id. The server looks up the structure, finds its
 * random-spread placement numbers and its allowed biomes, and answers only the asking player with
 * an S2CStructureInfoPacket. Missing data travels as -1 for spacing, separation and salt, and as
 * an empty biome list.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.network.Networking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestStructureInfoPacket {
    private final String structureId;

    public C2SRequestStructureInfoPacket(String structureId) {
        this.structureId = structureId;
    }

    public C2SRequestStructureInfoPacket(FriendlyByteBuf buf) {
        this.structureId = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.structureId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();

            // Senders that fail m_20310_(2) get no reply at all, not even an empty one.
            if (sender != null && sender.m_20310_(2)) {
                // -1 marks "not found", and S2CStructureInfoPacket checks spacing against -1 to
                // choose its message.
                int spacing = -1;
                int separation = -1;
                int salt = -1;
                List<String> biomes = new ArrayList<>();

                var setRegistry = sender.f_8924_.m_206579_().m_175515_(Registries.f_256998_);
                var structReg = sender.f_8924_.m_206579_().m_175515_(Registries.f_256944_);
                // An id that is not registered leaves struct null, so the reply carries only the
                // -1 defaults and no biomes.
                Structure struct = structReg.m_7745_(ResourceLocation.parse(structureId));

                if (struct != null) {
                    // The first set that holds the structure and uses
                    // RandomSpreadStructurePlacement wins. A matching set with any other placement
                    // kind is passed over and the search goes on.
                    for (StructureSet set : setRegistry) {
                        // Matches by reference to the registry's own structure instance.
                        if (set.f_210003_().stream().anyMatch(ss -> ss.f_210026_().m_203334_() == struct)) {

                            var placement = set.f_210004_();
                            if (placement instanceof RandomSpreadStructurePlacement rsp) {
                                spacing = rsp.m_205003_();
                                separation = rsp.m_205004_();
                                salt = rsp.m_227075_();
                                break;
                            }
                        }
                    }

                    // Only one side of the Either is present. A tag adds a single entry, its id
                    // prefixed with "#". A list adds the plain key of each entry whose key is
                    // present, and entries without a key are left out.
                    struct.m_226559_().m_203440_().ifLeft(tag -> biomes.add("#" + tag.f_203868_().toString())).ifRight(list -> list.forEach(h -> h.m_203543_().ifPresent(k -> biomes.add(k.m_135782_().toString()))));
                }

                // The reply goes to the requesting player only.
                Networking.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sender), new S2CStructureInfoPacket(structureId, spacing, separation, salt, biomes));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
