// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft 1.20.1): the state queries the mod makes.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final Block block;

        protected BlockStateBase(Block block) {
            this.block = block;
        }

        /** getBlock */
        public Block m_60734_() { return block; }

        /** is(block) */
        public boolean m_60713_(Block other) { return block == other; }

        /** isAir */
        public boolean m_60795_() { return block == Blocks.AIR; }

        /** getCollisionShape */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            // Collision here is a full cube for any solid block and empty otherwise, where the
            // game asks the block for its shape at the position.
            return block.solid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
        }

        /** getFluidState */
        public FluidState m_60819_() { return block.fluid(); }

        /** is(tag) */
        public boolean m_204336_(TagKey<Block> tag) { return block.hasTag(tag.f_203868_()); }

        /** getMapColor */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.mapColor(); }

        @Override
        public String toString() { return "Block{" + block.name() + "}"; }
    }
}
