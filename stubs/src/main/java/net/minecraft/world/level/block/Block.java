// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.20.1): a block type with its map colour, collision and fluid.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Unlike the game's Block, where a block has one state per combination of its properties, the
 * constructor here makes a single default state, and tags are plain name strings given at
 * construction rather than registry tag data.
 */
public class Block {
    static final List<Block> BY_ID = new ArrayList<>();
    static final Map<String, Block> BY_NAME = new ConcurrentHashMap<>();

    private final ResourceLocation name;
    private final int id;
    private final MapColor mapColor;
    private final boolean solid;
    private final FluidState fluid;
    private final String[] tags;
    private final BlockState defaultState;

    Block(String name, MapColor mapColor, boolean solid, FluidState fluid, String... tags) {
        this.name = ResourceLocation.fromNamespaceAndPath("minecraft", name);
        this.mapColor = mapColor;
        this.solid = solid;
        this.fluid = fluid;
        this.tags = tags;
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
        BY_NAME.put(this.name.toString(), this);
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    public ResourceLocation name() { return name; }
    public int id() { return id; }
    public MapColor mapColor() { return mapColor; }
    public boolean solid() { return solid; }
    public FluidState fluid() { return fluid; }

    public boolean hasTag(ResourceLocation tag) {
        for (String t : tags) if (t.equals(tag.toString())) return true;
        return false;
    }

    public static Block byId(int id) {
        Block air = Blocks.AIR; // makes sure every block is registered
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : air;
    }

    /** the block of a name like "minecraft:stone", or air */
    public static Block byName(String name) {
        Block air = Blocks.AIR; // makes sure every block is registered
        Block b = BY_NAME.get(name);
        return b == null ? air : b;
    }

    @Override
    public String toString() { return "Block{" + name + "}"; }
}
