/*
 * Applies per-structure or per-namespace overrides from StructureConfigManager when a structure
 * searches for its generation point. The override is looked up by exact id first, then by
 * namespace. A non-positive frequency multiplier suppresses the structure, and biome lists can
 * veto the structure or force the shadowed m_214086_ call before the original method body runs.
 * Structures with no mapped id or no override fall through to the original logic.
 */
package com.obdenix.serverworldmap_k.mixin;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Structure.class)
public abstract class MixinStructure {

    @Shadow protected abstract Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context);

    /**
     * Entries starting with '#' become biome tag keys checked via m_203656_ on the holder. Other
     * entries must equal the string form of the holder's key, so a keyless holder matches only
     * through tags. An empty list returns false.
     */
    @Unique
    private boolean serverWorldMap$hasBiomeTag(Holder<Biome> biome, List<String> tags) {
        for (String tagStr : tags) {
            if (tagStr.startsWith("#")) {
                TagKey<Biome> tagKey = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse(tagStr.substring(1)));
                if (biome.m_203656_(tagKey)) return true;
            } else {
                // Иначе сравниваем с ID самого биома, если он известен
                if (biome.m_203543_().isPresent() && biome.m_203543_().get().m_135782_().toString().equals(tagStr)) return true;
            }
        }
        return false;
    }

    @Inject(method = "findValidGenerationPoint", at = @At("HEAD"), cancellable = true)
    private void onFindValidGenerationPoint(Structure.GenerationContext context, CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        String id = StructureConfigManager.STRUCTURE_TO_ID.get(this);
        if (id == null) return;

        // Сначала ищем по точному ID, затем по Namespace
        StructureConfigManager.SpawnSettings settings = StructureConfigManager.SPAWN_OVERRIDES.get(id);
        if (settings == null) {
            // The id must contain ':', because the namespace is taken up to the first colon, e.g.
            // "mymod:tower" gives "mymod".
            String ns = id.substring(0, id.indexOf(':'));
            settings = StructureConfigManager.NAMESPACE_OVERRIDES.get(ns);
        }

        if (settings != null) {
            // Zero or a negative value means the structure never generates. This check runs before
            // the biome lists, so they cannot bring the structure back.
            if (settings.frequencyMultiplier <= 0.0) {
                cir.setReturnValue(Optional.empty());
                return;
            }

            if (!settings.addedBiomeTags.isEmpty() || !settings.removedBiomeTags.isEmpty()) {
                int x = context.f_226628_().m_151390_();
                int z = context.f_226628_().m_151393_();
                int y = context.f_226622_().m_6337_();
                // Используем БИОМ ПРОВАЙДЕР ИЗ КОНТЕКСТА
                Holder<Biome> biome = context.f_226622_().m_62218_().m_203407_(x >> 2, y >> 2, z >> 2, context.f_226624_().m_224579_());

                // Removal wins over addition, so a biome in both lists yields no structure. An
                // added match returns m_214086_ directly and skips the rest of the original
                // method. With no match in either list, the original runs.
                if (serverWorldMap$hasBiomeTag(biome, settings.removedBiomeTags)) {
                    cir.setReturnValue(Optional.empty());
                } else if (serverWorldMap$hasBiomeTag(biome, settings.addedBiomeTags)) {
                    cir.setReturnValue(this.m_214086_(context));
                }
            }
        }
    }
}
