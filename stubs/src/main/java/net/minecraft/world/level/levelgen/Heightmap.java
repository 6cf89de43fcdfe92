// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft 1.20.1): the heightmap kinds, answered from the blocks.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(s -> s.m_60734_().solid()),
        OCEAN_FLOOR(s -> s.m_60734_().solid()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_60734_().solid() || !s.m_60819_().m_76178_()) && !s.m_60713_(Blocks.OAK_LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** isOpaque: whether the state counts for this heightmap */
        public Predicate<BlockState> m_64299_() {
            return opaque;
        }
    }
}
