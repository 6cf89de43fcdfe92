// Stand-in host part: the registries the stand-in server holds (biomes with tags, structures, structure sets, dimension types, level stems).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.SimpleStructure;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class StandInRegistries {
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(false, -64, 384);
    public static final DimensionType NETHER_TYPE = new DimensionType(true, 0, 256);
    public static final DimensionType END_TYPE = new DimensionType(false, 0, 256);

    private StandInRegistries() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /** a fresh set of registries; each server gets its own (so placements and structures are per server) */
    public static RegistryAccess.Frozen create() {
        // Minecraft registers many more biomes; this registry holds eighteen, so each biome tag
        // lists only those here.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
        String ow = "minecraft:is_overworld", ocean = "minecraft:is_ocean", nether = "minecraft:is_nether", end = "minecraft:is_end";
        String hs = "minecraft:has_structure/";
        biome(biomes, "plains", true, 0.8F, 0.4F, 0x3F76E4, ow, hs + "village_plains");
        biome(biomes, "desert", false, 2.0F, 0.0F, 0x3F76E4, ow, hs + "village_desert", hs + "desert_pyramid");
        biome(biomes, "forest", true, 0.7F, 0.8F, 0x3F76E4, ow, "minecraft:is_forest");
        biome(biomes, "snowy_plains", true, 0.0F, 0.5F, 0x3F76E4, ow, hs + "village_snowy", hs + "igloo");
        biome(biomes, "beach", true, 0.8F, 0.4F, 0x3F76E4, ow, "minecraft:is_beach");
        biome(biomes, "ocean", true, 0.5F, 0.5F, 0x3F76E4, ow, ocean, hs + "ocean_ruin_cold");
        biome(biomes, "warm_ocean", true, 0.5F, 0.5F, 0x43D5EE, ow, ocean, hs + "ocean_ruin_warm");
        biome(biomes, "frozen_ocean", true, 0.0F, 0.5F, 0x3938C9, ow, ocean, hs + "ocean_ruin_cold");
        biome(biomes, "nether_wastes", false, 2.0F, 0.0F, 0x3F76E4, nether, hs + "nether_fortress", hs + "bastion_remnant");
        biome(biomes, "crimson_forest", false, 2.0F, 0.0F, 0x3F76E4, nether, hs + "nether_fortress", hs + "bastion_remnant");
        biome(biomes, "warped_forest", false, 2.0F, 0.0F, 0x3F76E4, nether, hs + "nether_fortress", hs + "bastion_remnant");
        biome(biomes, "soul_sand_valley", false, 2.0F, 0.0F, 0x3F76E4, nether, hs + "nether_fortress", hs + "bastion_remnant");
        biome(biomes, "basalt_deltas", false, 2.0F, 0.0F, 0x3F76E4, nether, hs + "nether_fortress");
        biome(biomes, "the_end", false, 0.5F, 0.5F, 0x3F76E4, end);
        biome(biomes, "end_highlands", false, 0.5F, 0.5F, 0x3F76E4, end, hs + "end_city");
        biome(biomes, "end_midlands", false, 0.5F, 0.5F, 0x3F76E4, end, hs + "end_city");
        biome(biomes, "small_end_islands", false, 0.5F, 0.5F, 0x3F76E4, end);
        biome(biomes, "end_barrens", false, 0.5F, 0.5F, 0x3F76E4, end);

        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.f_256944_);
        // Each set's spacing, separation and salt match Minecraft's, but the village set lacks the
        // savanna and taiga villages that Minecraft includes.
        MappedRegistry<StructureSet> sets = new MappedRegistry<>(Registries.f_256998_);
        set(sets, "villages", 34, 8, 10387312,
                structure(structures, biomes, "village_plains", 24, 10, 1),
                structure(structures, biomes, "village_desert", 24, 10, 1),
                structure(structures, biomes, "village_snowy", 24, 10, 1));
        set(sets, "desert_pyramids", 32, 8, 14357617, structure(structures, biomes, "desert_pyramid", 10, 14, 1));
        set(sets, "igloos", 32, 8, 14357618, structure(structures, biomes, "igloo", 5, 5, 1));
        set(sets, "ocean_ruins", 20, 8, 14357621,
                structure(structures, biomes, "ocean_ruin_cold", 6, 5, 1),
                structure(structures, biomes, "ocean_ruin_warm", 6, 5, 1));
        set(sets, "nether_complexes", 27, 4, 30084232,
                structure(structures, biomes, "fortress", 40, 20, 2, "nether_fortress"),
                structure(structures, biomes, "bastion_remnant", 30, 30, 3));
        set(sets, "end_cities", 20, 11, 10387313, structure(structures, biomes, "end_city", 15, 40, 1));

        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.f_256787_);
        types.register(id("overworld"), OVERWORLD_TYPE);
        types.register(id("the_nether"), NETHER_TYPE);
        types.register(id("the_end"), END_TYPE);

        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
        stems.register(id("overworld"), new LevelStem(OVERWORLD_TYPE, generator(MultiNoiseBiomeSource.Preset.OVERWORLD, biomes)));
        stems.register(id("the_nether"), new LevelStem(NETHER_TYPE, generator(MultiNoiseBiomeSource.Preset.NETHER, biomes)));
        stems.register(id("the_end"), new LevelStem(END_TYPE, generator(MultiNoiseBiomeSource.Preset.END, biomes)));

        return new RegistryAccess.ImmutableRegistryAccess()
                .add(Registries.f_256952_, biomes)
                .add(Registries.f_256944_, structures)
                .add(Registries.f_256998_, sets)
                .add(Registries.f_256787_, types)
                .add(Registries.f_256862_, stems);
    }

    private static NoiseBasedChunkGenerator generator(MultiNoiseBiomeSource.Preset preset, MappedRegistry<Biome> biomes) {
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(preset, biomes));
    }

    private static void biome(MappedRegistry<Biome> reg, String name, boolean rain, float temperature, float downfall, int water, String... tags) {
        reg.register(id(name), new Biome(rain, temperature, downfall, new BiomeSpecialEffects(water, null, null)), tags);
    }

    /** a structure whose biomes are the tag has_structure/<tagName or name> */
    private static StructureSet.StructureSelectionEntry structure(MappedRegistry<Structure> reg, MappedRegistry<Biome> biomes, String name,
                                                                  int radius, int height, int weight, String... tagName) {
        String tag = "minecraft:has_structure/" + (tagName.length > 0 ? tagName[0] : name);
        Holder<Structure> h = reg.register(id(name), new SimpleStructure(biomes.tag(tag), radius, height));
        return new StructureSet.StructureSelectionEntry(h, weight);
    }

    private static void set(MappedRegistry<StructureSet> reg, String name, int spacing, int separation, int salt, StructureSet.StructureSelectionEntry... entries) {
        List<StructureSet.StructureSelectionEntry> list = new ArrayList<>(List.of(entries));
        reg.register(id(name), new StructureSet(List.copyOf(list), new RandomSpreadStructurePlacement(spacing, separation, salt)));
    }
}
