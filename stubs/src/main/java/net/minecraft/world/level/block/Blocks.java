// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.20.1): the blocks the stand-in terrain is made of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Unlike the game's Blocks, which registers each block in the built-in block registry, each
 * constant here is added to Block's own id and name tables when this class loads. The snow layer
 * and powder snow never collide here, while in the game thicker snow layers do, and powder snow
 * can depending on the entity.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", MapColor.NONE, false, FluidState.EMPTY);
    public static final Block STONE = new Block("stone", MapColor.STONE, true, FluidState.EMPTY);
    public static final Block DEEPSLATE = new Block("deepslate", MapColor.DEEPSLATE, true, FluidState.EMPTY);
    public static final Block DIRT = new Block("dirt", MapColor.DIRT, true, FluidState.EMPTY);
    public static final Block GRASS_BLOCK = new Block("grass_block", MapColor.GRASS, true, FluidState.EMPTY);
    public static final Block SAND = new Block("sand", MapColor.SAND, true, FluidState.EMPTY);
    public static final Block SANDSTONE = new Block("sandstone", MapColor.SAND, true, FluidState.EMPTY);
    public static final Block GRAVEL = new Block("gravel", MapColor.STONE, true, FluidState.EMPTY);
    public static final Block WATER = new Block("water", MapColor.WATER, false, FluidState.WATER);
    public static final Block LAVA = new Block("lava", MapColor.FIRE, false, FluidState.LAVA);
    public static final Block ICE = new Block("ice", MapColor.ICE, true, FluidState.EMPTY);
    public static final Block BEDROCK = new Block("bedrock", MapColor.STONE, true, FluidState.EMPTY);
    public static final Block OAK_LOG = new Block("oak_log", MapColor.WOOD, true, FluidState.EMPTY, "minecraft:logs");
    public static final Block OAK_LEAVES = new Block("oak_leaves", MapColor.PLANT, true, FluidState.EMPTY, "minecraft:leaves");
    public static final Block OAK_PLANKS = new Block("oak_planks", MapColor.WOOD, true, FluidState.EMPTY);
    public static final Block COBBLESTONE = new Block("cobblestone", MapColor.STONE, true, FluidState.EMPTY);
    public static final Block NETHERRACK = new Block("netherrack", MapColor.NETHER, true, FluidState.EMPTY);
    public static final Block CRIMSON_NYLIUM = new Block("crimson_nylium", MapColor.CRIMSON_NYLIUM, true, FluidState.EMPTY);
    public static final Block WARPED_NYLIUM = new Block("warped_nylium", MapColor.WARPED_NYLIUM, true, FluidState.EMPTY);
    public static final Block SOUL_SAND = new Block("soul_sand", MapColor.COLOR_BROWN, true, FluidState.EMPTY);
    public static final Block BASALT = new Block("basalt", MapColor.COLOR_BLACK, true, FluidState.EMPTY);
    public static final Block NETHER_BRICKS = new Block("nether_bricks", MapColor.NETHER, true, FluidState.EMPTY);
    public static final Block END_STONE = new Block("end_stone", MapColor.SAND, true, FluidState.EMPTY);
    public static final Block PURPUR_BLOCK = new Block("purpur_block", MapColor.COLOR_MAGENTA, true, FluidState.EMPTY);
    /** SNOW: the thin snow layer (no collision at one layer) */
    public static final Block f_50125_ = new Block("snow", MapColor.SNOW, false, FluidState.EMPTY);
    /** SNOW_BLOCK */
    public static final Block f_50127_ = new Block("snow_block", MapColor.SNOW, true, FluidState.EMPTY);
    /** POWDER_SNOW */
    public static final Block f_152499_ = new Block("powder_snow", MapColor.SNOW, false, FluidState.EMPTY);

    private Blocks() {}
}
