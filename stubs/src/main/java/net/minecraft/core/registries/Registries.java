// Stand-in for net.minecraft.core.registries.Registries (Minecraft 1.20.1): the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class Registries {
    /** BLOCK */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** DIMENSION */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** LEVEL_STEM (vanilla names it "dimension" too) */
    public static final ResourceKey<Registry<LevelStem>> f_256862_ = key("dimension");
    /** DIMENSION_TYPE */
    public static final ResourceKey<Registry<DimensionType>> f_256787_ = key("dimension_type");
    /** STRUCTURE */
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    /** BIOME */
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** STRUCTURE_SET */
    public static final ResourceKey<Registry<StructureSet>> f_256998_ = key("worldgen/structure_set");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
