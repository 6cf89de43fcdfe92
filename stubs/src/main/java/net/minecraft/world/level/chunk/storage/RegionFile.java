// Stand-in for net.minecraft.world.level.chunk.storage.RegionFile (Minecraft 1.20.1): Anvil r.X.Z.mca files (8 KiB header, zlib NBT per chunk).
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class RegionFile {
    private static final int SECTOR = 4096;

    private RegionFile() {}

    /** index of a chunk inside its region's header */
    public static int index(int chunkX, int chunkZ) {
        return (chunkX & 31) + (chunkZ & 31) * 32;
    }

    /** the stored chunk tag, or null */
    public static CompoundTag read(Path file, int index) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            if (raf.length() < 2 * SECTOR) return null;
            raf.seek(index * 4L);
            int loc = raf.readInt();
            if (loc == 0) return null;
            raf.seek((long) (loc >>> 8) * SECTOR);
            int length = raf.readInt();
            int type = raf.readByte();
            byte[] data = new byte[length - 1];
            raf.readFully(data);
            // A compression byte with the external-storage flag (128) set falls to the default and
            // throws here; Minecraft instead reads such a chunk from its separate .mcc file.
            InputStream in = switch (type) {
                case 1 -> new GZIPInputStream(new ByteArrayInputStream(data));
                case 2 -> new InflaterInputStream(new ByteArrayInputStream(data));
                case 3 -> new ByteArrayInputStream(data);
                default -> throw new IOException("Unknown chunk compression " + type + " in " + file);
            };
            try (DataInputStream din = new DataInputStream(in)) {
                return NbtIo.m_128928_(din);
            }
        }
    }

    /** writes the given chunks (header index -> tag) into the file, keeping the chunks already stored there */
    public static void write(Path file, Map<Integer, CompoundTag> chunks) throws IOException {
        Map<Integer, byte[]> payloads = new TreeMap<>();
        int[] stamps = new int[1024];
        if (Files.isRegularFile(file) && Files.size(file) >= 2 * SECTOR) {
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                for (int i = 0; i < 1024; i++) {
                    raf.seek(i * 4L);
                    int loc = raf.readInt();
                    raf.seek(SECTOR + i * 4L);
                    stamps[i] = raf.readInt();
                    if (loc == 0 || chunks.containsKey(i)) continue;
                    raf.seek((long) (loc >>> 8) * SECTOR);
                    int length = raf.readInt();
                    byte[] payload = new byte[length + 4];
                    raf.seek((long) (loc >>> 8) * SECTOR);
                    raf.readFully(payload);
                    payloads.put(i, payload);
                }
            }
        }
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (Map.Entry<Integer, CompoundTag> e : chunks.entrySet()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(zipped))) {
                NbtIo.m_128941_(e.getValue(), out);
            }
            byte[] data = zipped.toByteArray();
            ByteBuffer payload = ByteBuffer.allocate(data.length + 5);
            payload.putInt(data.length + 1).put((byte) 2).put(data);
            payloads.put(e.getKey(), payload.array());
            stamps[e.getKey()] = now;
        }
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int sector = 2;
        // Each write rewrites the whole file, packing every chunk in index order from sector 2,
        // where Minecraft reuses free sectors in place.
        for (Map.Entry<Integer, byte[]> e : payloads.entrySet()) {
            byte[] p = e.getValue();
            int sectors = (p.length + SECTOR - 1) / SECTOR;
            // A chunk of 256 or more sectors stays inline here with its header count capped at
            // 255; Minecraft would put it in a separate .mcc file and keep one sector in the
            // region.
            header.putInt(e.getKey() * 4, sector << 8 | Math.min(sectors, 255));
            body.write(p);
            body.write(new byte[sectors * SECTOR - p.length]);
            sector += sectors;
        }
        for (int i = 0; i < 1024; i++) header.putInt(SECTOR + i * 4, stamps[i]);
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = Files.newOutputStream(tmp)) {
            out.write(header.array());
            body.writeTo(out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
