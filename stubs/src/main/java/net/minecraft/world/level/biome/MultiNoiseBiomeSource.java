// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSource (Minecraft 1.20.1): picks biomes from the sampler's climate fields.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class MultiNoiseBiomeSource extends BiomeSource {
    public enum Preset { OVERWORLD, NETHER, END }

    private final Preset preset;
    private final Set<Holder<Biome>> possible = new LinkedHashSet<>();
    private final Map<String, Holder<Biome>> byName = new HashMap<>();

    public MultiNoiseBiomeSource(Preset preset, Registry<Biome> biomes) {
        this.preset = preset;
        // Only these few biomes exist here. Vanilla's overworld and nether sources choose from
        // their full biome lists by the nearest climate point, and vanilla's End uses a separate
        // biome source.
        String[] ids = switch (preset) {
            case OVERWORLD -> new String[]{"plains", "desert", "forest", "snowy_plains", "beach", "ocean", "warm_ocean", "frozen_ocean"};
            case NETHER -> new String[]{"nether_wastes", "crimson_forest", "warped_forest", "soul_sand_valley", "basalt_deltas"};
            case END -> new String[]{"the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens"};
        };
        for (String id : ids) {
            Holder<Biome> h = biomes.getHolder(ResourceLocation.fromNamespaceAndPath("minecraft", id));
            byName.put(id, h);
            possible.add(h);
        }
    }

    public Preset preset() { return preset; }

    private Holder<Biome> holder(String id) {
        return byName.get(id);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler s) {
        return holder(biomeId(preset, s, (quartX << 2) + 2, (quartZ << 2) + 2));
    }

    /** the biome id (path) at a block column */
    public static String biomeId(Preset preset, Climate.Sampler s, int x, int z) {
        double t = s.temperature(x, z), h = s.humidity(x, z);
        switch (preset) {
            case NETHER:
                if (t > 0.4) return "crimson_forest";
                if (t < -0.4) return "warped_forest";
                if (h > 0.4) return "soul_sand_valley";
                if (h < -0.45) return "basalt_deltas";
                return "nether_wastes";
            case END:
                if ((double) x * x + (double) z * z < 800.0 * 800.0) return "the_end";
                double f = s.field(x, z, 96, 7);
                if (f > 0.45) return "end_highlands";
                if (f > 0.35) return "end_midlands";
                if (f > 0.2) return "small_end_islands";
                return "end_barrens";
            default:
                double c = s.continentalness(x, z);
                if (c < -0.2) return t < -0.45 ? "frozen_ocean" : t > 0.45 ? "warm_ocean" : "ocean";
                if (c < -0.12) return t < -0.45 ? "snowy_plains" : "beach";
                if (t < -0.45) return "snowy_plains";
                if (t > 0.45 && h < 0.1) return "desert";
                if (h > 0.25) return "forest";
                return "plains";
        }
    }

    /** the stand-in climate has no vertical part */
    @Override
    public boolean dependsOnY() {
        return false;
    }

    @Override
    public Set<Holder<Biome>> m_207840_() {
        return possible;
    }
}
