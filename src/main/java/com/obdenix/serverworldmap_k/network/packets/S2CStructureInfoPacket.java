/*
 * Prints a structure report in the local player's chat. It first shows the server's placement
 * numbers and biomes for one structure id. It then shows any override from StructureConfigManager,
 * with the spacing, separation and salt that result. The override is looked up by full id first
 * and then by namespace, and the effective numbers are worked out on the client from the values
 * the packet carries. Nothing is printed when there is no local player.
 */
package com.obdenix.serverworldmap_k.network.packets;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class S2CStructureInfoPacket {
    private final String structureId;
    /**
     * -1 means no random-spread placement was found. The sender sets spacing, separation and salt
     * together, so all three are -1 in that case.
     */
    private final int spacing;
    private final int separation;
    private final int salt;
    private final List<String> biomes;

    public S2CStructureInfoPacket(String structureId, int spacing, int separation, int salt, List<String> biomes) {
        this.structureId = structureId;
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
        this.biomes = biomes;
    }

    public S2CStructureInfoPacket(FriendlyByteBuf buf) {
        this.structureId = buf.m_130277_();
        this.spacing = buf.readInt();
        this.separation = buf.readInt();
        this.salt = buf.readInt();

        // Count-prefixed list that must match the size write in encode.
        int bSize = buf.m_130242_();
        this.biomes = new ArrayList<>(bSize);
        for (int i = 0; i < bSize; i++) {
            biomes.add(buf.m_130277_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.structureId);
        buf.writeInt(this.spacing);
        buf.writeInt(this.separation);
        buf.writeInt(this.salt);

        buf.m_130130_(this.biomes.size());
        for (String b : biomes) {
            buf.m_130070_(b);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§6--- Vanilla Config for §e" + structureId + " §6---"), false);

                // Only spacing is checked, because the sender never sets it without also setting
                // separation and salt.
                if (this.spacing != -1) {
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§7Spacing: §f" + this.spacing + "  §7Separation: §f" + this.separation + "  §7Salt: §f" + this.salt), false);
                } else {
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§cPlacement data not found (May be hardcoded)."), false);
                }

                // An empty biome list prints the label with nothing after it.
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§7Biomes allowed: §b" + String.join("§7, §b", this.biomes)), false);

                // Отображаем активные модификаторы (с проверкой нулевой частоты и учетом неймспейса)
                StructureConfigManager.SpawnSettings settings = StructureConfigManager.SPAWN_OVERRIDES.get(this.structureId);
                // Namespace fallback: for "modname:tower" the part before the first colon,
                // "modname", is looked up in NAMESPACE_OVERRIDES. A full-id entry takes
                // precedence, and ids without a colon get no fallback.
                if (settings == null && this.structureId.contains(":")) {
                    String ns = this.structureId.substring(0, this.structureId.indexOf(':'));
                    settings = StructureConfigManager.NAMESPACE_OVERRIDES.get(ns);
                }

                if (settings != null) {
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§d--- Active Modifiers ---"), false);

                    // Если частота стоит 0, структура полностью отключена
                    if (settings.frequencyMultiplier == 0.0) {
                        Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("§cDISABLED (Frequency = 0%)"), false);
                    } else {
                        // A custom value is used as is. Otherwise the vanilla value is divided by
                        // the multiplier and truncated, with a floor of 2 for spacing and 1 for
                        // separation. For example, spacing 32 and separation 8 with a multiplier
                        // of 2.0 give 16 and 4, and with 0.5 they give 64 and 16. A -1 vanilla
                        // value stays -1.
                        int modSpacing = settings.customSpacing != null ? settings.customSpacing :
                                (this.spacing != -1 ? Math.max(2, (int)(this.spacing / settings.frequencyMultiplier)) : -1);
                        int modSep = settings.customSeparation != null ? settings.customSeparation :
                                (this.separation != -1 ? Math.max(1, (int)(this.separation / settings.frequencyMultiplier)) : -1);

                        // Separation is forced below spacing. Spacing 3 and separation 2 with a
                        // multiplier of 4 give max(2,0)=2 and max(1,0)=1, then min(1,1)=1. A
                        // custom spacing of 10 with a custom separation of 12 gives 9. The clamp
                        // is skipped when either value is -1.
                        if (modSpacing != -1 && modSep != -1) {
                            modSep = Math.min(modSep, modSpacing - 1);
                        }

                        // Salt is never scaled; without a custom salt the vanilla value is shown,
                        // which may be -1.
                        int modSalt = settings.customSalt != null ? settings.customSalt : this.salt;

                        Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                                "§aSpacing: §f" + modSpacing + "  §aSeparation: §f" + modSep + "  §aSalt: §f" + modSalt
                        ), false);
                    }

                    // Added and removed biome tags are listed separately, each only when
                    // non-empty, and they are shown even when the structure is disabled.
                    if (!settings.addedBiomeTags.isEmpty()) {
                        Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                                "§aForce Allowed Biomes: §f" + String.join(", ", settings.addedBiomeTags)
                        ), false);
                    }
                    if (!settings.removedBiomeTags.isEmpty()) {
                        Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                                "§cForce Denied Biomes: §f" + String.join(", ", settings.removedBiomeTags)
                        ), false);
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
