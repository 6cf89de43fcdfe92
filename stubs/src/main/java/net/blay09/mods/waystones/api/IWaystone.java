// Stand-in for net.blay09.mods.waystones.api.IWaystone (Waystones mod API, 1.20.1): a waystone.
package net.blay09.mods.waystones.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface IWaystone {
    String getName();

    ResourceKey<Level> getDimension();

    BlockPos getPos();
}
