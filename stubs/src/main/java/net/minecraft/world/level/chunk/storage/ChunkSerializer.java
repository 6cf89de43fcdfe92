// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (Minecraft 1.20.1): chunk <-> region NBT (sections with palettes, biomes, structure starts).
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Compared with the game's serializer, only sections, biomes, status and structure start bounds
 * are kept: palette entries carry a block name with no state properties, starts are written
 * without their pieces, the references tag is always empty, and heightmaps, light, entities, block
 * entities and ticks are neither written nor read.
 */
public final class ChunkSerializer {
    private ChunkSerializer() {}

    /** read: a chunk from its region NBT */
    public static ProtoChunk m_188230_(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        // A proto chunk is returned here even for a chunk saved as full, where the game wraps a
        // level chunk in that case; the poi manager is never used here, while the game's read
        // checks each section's points of interest against it.
        ProtoChunk chunk = new ProtoChunk(pos, level);
        readInto(level, chunk, tag);
        return chunk;
    }

    /** fills a chunk with what the tag holds */
    public static void readInto(ServerLevel level, ChunkAccess chunk, CompoundTag tag) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        int minSection = chunk.m_141937_() >> 4;
        ListTag sections = tag.m_128437_("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag sec = sections.m_128728_(i);
            int index = sec.m_128445_("Y") - minSection;
            if (index < 0 || index >= chunk.sectionCount()) continue;
            CompoundTag states = sec.m_128469_("block_states");
            ListTag palette = states.m_128437_("palette", 10);
            Block[] blocks = new Block[palette.size()];
            for (int p = 0; p < blocks.length; p++) blocks[p] = Block.byName(palette.m_128728_(p).m_128461_("Name"));
            if (blocks.length == 1) {
                chunk.fillSection(index, blocks[0]);
            } else if (blocks.length > 1) {
                int[] ids = unpack(states.m_128467_("data"), blocks.length, 4, 4096);
                byte[] data = new byte[4096];
                for (int b = 0; b < 4096; b++) data[b] = (byte) blocks[Math.min(ids[b], blocks.length - 1)].id();
                chunk.setSectionData(index, data);
            }
            CompoundTag biomeTag = sec.m_128469_("biomes");
            ListTag biomePalette = biomeTag.m_128437_("palette", 8);
            if (biomePalette.isEmpty()) continue;
            List<Holder<Biome>> holders = new ArrayList<>();
            for (int p = 0; p < biomePalette.size(); p++) holders.add(biomes.getHolder(ResourceLocation.parse(biomePalette.m_128778_(p))));
            int[] ids = holders.size() == 1 ? new int[64] : unpack(biomeTag.m_128467_("data"), holders.size(), 1, 64);
            int baseQy = (index + minSection) << 2;
            for (int c = 0; c < 64; c++) {
                chunk.setBiome((chunk.m_7697_().f_45578_ << 2) + (c & 3), baseQy + (c >> 4), (chunk.m_7697_().f_45579_ << 2) + ((c >> 2) & 3), holders.get(Math.min(ids[c], holders.size() - 1)));
            }
        }
        CompoundTag starts = tag.m_128469_("structures").m_128469_("starts");
        for (String id : starts.m_128431_()) {
            CompoundTag s = starts.m_128469_(id);
            Structure structure = structures.m_7745_(ResourceLocation.parse(id));
            int[] bb = s.m_128465_("BB");
            if (structure == null || bb.length != 6) continue;
            chunk.setStartForStructure(structure, new StructureStart(structure, new ChunkPos(s.m_128451_("ChunkX"), s.m_128451_("ChunkZ")),
                    new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5])));
        }
        chunk.setStatus(ChunkStatus.m_62397_(tag.m_128461_("Status")));
    }

    /** write: the chunk as region NBT */
    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", 3465);
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        tag.m_128405_("yPos", chunk.m_141937_() >> 4);
        tag.m_128359_("Status", chunk.m_6415_().toString());
        // Always zero here, where the game stores the level's game time.
        tag.m_128356_("LastUpdate", 0L);
        int minSection = chunk.m_141937_() >> 4;
        ListTag sections = new ListTag();
        for (int index = 0; index < chunk.sectionCount(); index++) {
            CompoundTag sec = new CompoundTag();
            sec.m_128344_("Y", (byte) (index + minSection));
            CompoundTag states = new CompoundTag();
            ListTag palette = new ListTag();
            int uniform = chunk.sectionUniform(index);
            if (uniform >= 0) {
                palette.add(blockTag(Block.byId(uniform)));
            } else {
                byte[] data = chunk.sectionData(index);
                int[] local = new int[256];
                int size = 0;
                int[] ids = new int[4096];
                for (int b = 0; b < 4096; b++) {
                    int id = data[b] & 0xFF;
                    if (local[id] == 0) {
                        local[id] = ++size;
                        palette.add(blockTag(Block.byId(id)));
                    }
                    ids[b] = local[id] - 1;
                }
                if (size > 1) states.m_128388_("data", pack(ids, size, 4));
            }
            states.m_128365_("palette", palette);
            sec.m_128365_("block_states", states);
            Map<Holder<Biome>, Integer> local = new LinkedHashMap<>();
            int[] ids = new int[64];
            int baseQy = (index + minSection) << 2;
            for (int c = 0; c < 64; c++) {
                Holder<Biome> b = chunk.m_203495_(c & 3, baseQy + (c >> 4), (c >> 2) & 3);
                if (b == null || b.m_203543_().isEmpty()) continue;
                ids[c] = local.computeIfAbsent(b, k -> local.size());
            }
            if (!local.isEmpty()) {
                CompoundTag biomeTag = new CompoundTag();
                ListTag biomePalette = new ListTag();
                for (Holder<Biome> b : local.keySet()) biomePalette.add(StringTag.m_129297_(b.m_203543_().get().m_135782_().toString()));
                biomeTag.m_128365_("palette", biomePalette);
                if (local.size() > 1) biomeTag.m_128388_("data", pack(ids, local.size(), 1));
                sec.m_128365_("biomes", biomeTag);
            }
            sections.add(sec);
        }
        tag.m_128365_("sections", sections);
        CompoundTag starts = new CompoundTag();
        for (Map.Entry<Structure, StructureStart> e : chunk.m_6633_().entrySet()) {
            ResourceLocation id = structures.m_7981_(e.getKey());
            StructureStart start = e.getValue();
            if (id == null || !start.m_73603_()) continue;
            CompoundTag s = new CompoundTag();
            s.m_128359_("id", id.toString());
            s.m_128405_("ChunkX", start.m_163625_().f_45578_);
            s.m_128405_("ChunkZ", start.m_163625_().f_45579_);
            BoundingBox bb = start.m_73601_();
            s.m_128385_("BB", new int[]{bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()});
            starts.m_128365_(id.toString(), s);
        }
        CompoundTag structuresTag = new CompoundTag();
        structuresTag.m_128365_("starts", starts);
        structuresTag.m_128365_("References", new CompoundTag());
        tag.m_128365_("structures", structuresTag);
        return tag;
    }

    private static CompoundTag blockTag(Block block) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", block.name().toString());
        return t;
    }

    private static int bits(int paletteSize, int minBits) {
        return Math.max(minBits, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** packs indices into longs as Minecraft does since 1.16 (no value spans two longs) */
    private static long[] pack(int[] values, int paletteSize, int minBits) {
        int bits = bits(paletteSize, minBits);
        int perLong = 64 / bits;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) out[i / perLong] |= (long) values[i] << (i % perLong * bits);
        return out;
    }

    private static int[] unpack(long[] data, int paletteSize, int minBits, int count) {
        int bits = bits(paletteSize, minBits);
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        int[] out = new int[count];
        for (int i = 0; i < count && i / perLong < data.length; i++) out[i] = (int) (data[i / perLong] >>> (i % perLong * bits) & mask);
        return out;
    }
}
