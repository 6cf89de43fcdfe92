/*
 * Lets a configured customSalt replace a placement's salt, with the override found by exact id
 * first and then by namespace.
 */
package com.obdenix.serverworldmap_k.mixin;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructurePlacement.class)
public class MixinStructurePlacement {
    /**
     * The injection is at HEAD, so when a salt is set the original method never runs; otherwise
     * the original value is returned.
     */
    @Inject(method = "salt", at = @At("HEAD"), cancellable = true)
    private void onSalt(CallbackInfoReturnable<Integer> cir) {
        StructureConfigManager.SpawnSettings settings = serverWorldMap$getActiveSettings();
        if (settings != null && settings.customSalt != null) {
            cir.setReturnValue(settings.customSalt);
        }
    }

    /**
     * Returns null for placements absent from PLACEMENT_TO_ID. The id must contain ':', since the
     * namespace is taken up to the first colon.
     */
    @Unique
    private StructureConfigManager.SpawnSettings serverWorldMap$getActiveSettings() {
        String id = StructureConfigManager.PLACEMENT_TO_ID.get(this);
        if (id == null) return null;
        StructureConfigManager.SpawnSettings s = StructureConfigManager.SPAWN_OVERRIDES.get(id);
        if (s != null) return s;
        String ns = id.substring(0, id.indexOf(':'));
        return StructureConfigManager.NAMESPACE_OVERRIDES.get(ns);
    }
}
