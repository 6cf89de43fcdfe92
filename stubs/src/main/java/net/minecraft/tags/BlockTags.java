// Stand-in for net.minecraft.tags.BlockTags (Minecraft 1.20.1): the block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only two tags here; vanilla BlockTags declares many more.
 */
public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));

    /** LEAVES */
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(BLOCK, new ResourceLocation("minecraft", "leaves"));
    /** LOGS */
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(BLOCK, new ResourceLocation("minecraft", "logs"));

    private BlockTags() {}
}
