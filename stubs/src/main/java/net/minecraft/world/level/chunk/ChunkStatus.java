// Stand-in for net.minecraft.world.level.chunk.ChunkStatus (Minecraft 1.20.1): the ordered generation stages.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds fewer generation stages than vanilla and none of their generation tasks; each stage
 * records only its name and its creation order, which isOrAfter compares.
 */
public class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();

    /** EMPTY */
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty");
    /** STRUCTURE_STARTS */
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts");
    /** STRUCTURE_REFERENCES */
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references");
    /** BIOMES */
    public static final ChunkStatus f_62317_ = new ChunkStatus("biomes");
    /** NOISE */
    public static final ChunkStatus f_62318_ = new ChunkStatus("noise");
    /** SURFACE */
    public static final ChunkStatus f_62319_ = new ChunkStatus("surface");
    /** CARVERS */
    public static final ChunkStatus f_62320_ = new ChunkStatus("carvers");
    /** FEATURES */
    public static final ChunkStatus f_62322_ = new ChunkStatus("features");
    /** LIGHT */
    public static final ChunkStatus f_62323_ = new ChunkStatus("light");
    /** SPAWN */
    public static final ChunkStatus f_62324_ = new ChunkStatus("spawn");
    /** FULL */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ALL.size();
        ALL.add(this);
    }

    /** isOrAfter */
    public boolean m_62427_(ChunkStatus other) { return index >= other.index; }

    /** byName ("minecraft:full" or "full"); EMPTY when unknown */
    public static ChunkStatus m_62397_(String name) {
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        for (ChunkStatus s : ALL) if (s.name.equals(n)) return s;
        return f_62314_;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
