/*
 * Hooks chunk generation so that, once biome decoration has been applied to a chunk, the map
 * server manager receives that level and chunk.
 */
package com.obdenix.serverworldmap_k.mixin;

import com.obdenix.serverworldmap_k.core.MapServerManager;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public class MixinChunkGenerator {
    /**
     * RETURN fires only when the method completes normally, after the decoration step has run.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("RETURN"))
    public void onGenerateFeatures(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo ci) {
        MapServerManager.onChunkGenerated(level, chunk);
    }
}
