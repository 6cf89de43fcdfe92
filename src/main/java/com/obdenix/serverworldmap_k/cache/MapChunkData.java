/*
 * Holds one chunk's map data (colors, heights, a compact biome grid and structure markers) and
 * converts it to and from a network buffer and an NBT compound. Each writer and its reader must
 * keep the same field order or key names, because the readers assume exactly what the writers
 * produced. Biomes are stored as a palette of distinct ids plus 4-bit indices packed two per byte.
 * createBiomePalette builds that pair, and getBiomeAt reads it back for a block column.
 */
package com.obdenix.serverworldmap_k.cache;

import com.obdenix.serverworldmap_k.core.MapServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class MapChunkData
{
    public int chunkX;
    public int chunkZ;

    public byte[] colors;
    public byte[] heightmap;

    /**
     * Each byte holds two palette indices: the even sample position is in the low four bits and
     * the odd one is in the high four bits, and each index points into biomePalette.
     */
    public byte[] biomeIndices;
    public ResourceLocation[] biomePalette;

    public List<StructureData> structures;

    public MapChunkData(int chunkX, int chunkZ, byte[] colors, byte[] heightmap, byte[] biomeIndices, ResourceLocation[] biomePalette, List<StructureData> structures)
    {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.colors = colors;
        this.heightmap = heightmap;
        this.biomeIndices = biomeIndices;
        this.biomePalette = biomePalette;
        this.structures = structures;
    }

    /**
     * Writes x, z, colors, heights, the palette count and entries, the indices, and then the
     * structure list. readFromBuf reads in exactly this order, so any new field must go in at the
     * same place in both methods.
     */
    public void writeToBuf(FriendlyByteBuf buffer)
    {
        buffer.writeInt(this.chunkX);
        buffer.writeInt(this.chunkZ);
        buffer.m_130087_(this.colors);
        buffer.m_130087_(this.heightmap);

        // The count comes first so that the reader can size the palette array before it reads the
        // entries.
        buffer.m_130130_(this.biomePalette.length);
        for (ResourceLocation biome : this.biomePalette)
        {
            buffer.m_130085_(biome);
        }
        buffer.m_130087_(this.biomeIndices);

        buffer.m_236828_(this.structures, (buf, s) -> s.write(buf));
    }

    public static MapChunkData readFromBuf(FriendlyByteBuf buffer)
    {
        int x = buffer.readInt();
        int z = buffer.readInt();
        byte[] cols = buffer.m_130052_();
        byte[] heights = buffer.m_130052_();

        int paletteSize = buffer.m_130242_();
        ResourceLocation[] palette = new ResourceLocation[paletteSize];
        for (int i = 0; i < paletteSize; i++) palette[i] = buffer.m_130281_();

        byte[] biomeIdx = buffer.m_130052_();
        List<StructureData> structs = buffer.m_236845_(StructureData::read);

        return new MapChunkData(x, z, cols, heights, biomeIdx, palette, structs);
    }

    public CompoundTag writeToNbt()
    {
        CompoundTag tag = new CompoundTag();
        // readFromNbt looks up these same keys, including "heights" for the heightmap field.
        // Renaming a key on either side makes saved chunks load without that data.
        tag.m_128405_("x", this.chunkX);
        tag.m_128405_("z", this.chunkZ);
        tag.m_128382_("colors", this.colors);
        tag.m_128382_("heights", this.heightmap);

        ListTag paletteList = new ListTag();
        for (ResourceLocation biome : this.biomePalette)
        {
            paletteList.add(StringTag.m_129297_(biome.toString()));
        }
        tag.m_128365_("biomePalette", paletteList);
        tag.m_128382_("biomeIndices", this.biomeIndices);

        ListTag structList = new ListTag();
        for (StructureData s : this.structures)
        {
            structList.add(s.toNbt());
        }
        tag.m_128365_("structures", structList);

        return tag;
    }

    public static MapChunkData readFromNbt(CompoundTag tag)
    {
        int x = tag.m_128451_("x");
        int z = tag.m_128451_("z");
        byte[] cols = tag.m_128463_("colors");
        byte[] heights = tag.m_128463_("heights");

        // Palette entries are stored as id strings and parsed back in list order, so each palette
        // position, and with it every stored index, still points at the same biome.
        ListTag paletteList = tag.m_128437_("biomePalette", 8);
        ResourceLocation[] palette = new ResourceLocation[paletteList.size()];
        for (int i = 0; i < paletteList.size(); i++)
        {
            palette[i] = ResourceLocation.parse(paletteList.m_128778_(i));
        }
        byte[] biomeIdx = tag.m_128463_("biomeIndices");

        List<StructureData> structs = new ArrayList<>();
        ListTag list = tag.m_128437_("structures", 10);
        for (int i = 0; i < list.size(); i++) structs.add(StructureData.fromNbt(list.m_128728_(i)));

        return new MapChunkData(x, z, cols, heights, biomeIdx, palette, structs);
    }

    /**
     * Expects block coordinates inside the chunk, 0 to 15. The grid size is not stored but derived
     * from the index array length. For example, 8 bytes hold 16 samples, which is a 4x4 grid. Then
     * localX 5 maps to (5*4)>>4 = 1 and localZ 10 maps to 2, giving grid index 9, byte 4, high
     * nibble.
     */
    public ResourceLocation getBiomeAt(int localX, int localZ)
    {
        // When there is no biome data, plains is returned instead of failing.
        if (this.biomeIndices == null || this.biomeIndices.length == 0 || this.biomePalette == null || this.biomePalette.length == 0)
        {
            return ResourceLocation.fromNamespaceAndPath("minecraft", "plains");
        }

        int totalSamples = this.biomeIndices.length * 2;

        int savedGridSize = (int) Math.round(Math.sqrt(totalSamples));

        int gridX = (localX * savedGridSize) >> 4;
        int gridZ = (localZ * savedGridSize) >> 4;

        int gridIndex = gridZ * savedGridSize + gridX;

        int byteIndex = gridIndex >> 1;
        int nibbleShift = (gridIndex & 1) * 4;

        // An index past the stored bytes, or a palette index past the palette, falls back to the
        // first palette entry.
        if (byteIndex >= this.biomeIndices.length) return this.biomePalette[0];

        // The mask drops the sign extension that the signed byte carries into the shift.
        int paletteIndex = (this.biomeIndices[byteIndex] >> nibbleShift) & 0xF;

        if (paletteIndex >= this.biomePalette.length) paletteIndex = 0;

        return this.biomePalette[paletteIndex];
    }

    /**
     * The palette is ordered by first appearance in the grid, and duplicates reuse their index.
     * For example, [A, B, A, C] gives palette [A, B, C] and index bytes 0x10, 0x20. The result is
     * an Object array with the palette at position 0 and the index bytes at position 1, which the
     * caller must cast.
     */
    public static Object[] createBiomePalette(ResourceLocation[] biomeGrid)
    {
        Map<ResourceLocation, Integer> biomeToIndex = new HashMap<>();
        List<ResourceLocation> paletteList = new ArrayList<>();

        for (ResourceLocation biome : biomeGrid)
        {
            if (!biomeToIndex.containsKey(biome))
            {
                biomeToIndex.put(biome, paletteList.size());
                paletteList.add(biome);
            }
        }

        // The length comes from MapServerManager.BIOME_INDICES_BYTES rather than from the grid, so
        // it must be at least half of biomeGrid.length.
        byte[] indices = new byte[MapServerManager.BIOME_INDICES_BYTES];

        for (int i = 0; i < biomeGrid.length; i++)
        {
            int paletteIdx = biomeToIndex.get(biomeGrid[i]);

            int byteIndex = i >> 1;
            int nibbleShift = (i & 1) * 4;

            // OR is enough here because the array starts zeroed and each nibble is written once.
            indices[byteIndex] |= (byte) ((paletteIdx & 0xF) << nibbleShift);
        }

        return new Object[]{paletteList.toArray(new ResourceLocation[0]), indices};
    }

    /**
     * write and read pair up by order, id then pos, and toNbt and fromNbt pair up by the keys id
     * and pos.
     */
    public record StructureData(String id, BlockPos pos)
    {
        public void write(FriendlyByteBuf buf)
        {
            buf.m_130070_(this.id);
            buf.m_130064_(this.pos);
        }

        public static StructureData read(FriendlyByteBuf buf)
        {
            return new StructureData(buf.m_130277_(), buf.m_130135_());
        }

        public CompoundTag toNbt()
        {
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", this.id);
            t.m_128365_("pos", NbtUtils.m_129224_(this.pos));
            return t;
        }

        public static StructureData fromNbt(CompoundTag t)
        {
            return new StructureData(t.m_128461_("id"), NbtUtils.m_129239_(t.m_128469_("pos")));
        }
    }
}
