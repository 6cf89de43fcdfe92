/*
 * Starts one stub host in a class-wide temp directory and walks the player across the world. It
 * then decodes the map region files written on the server side and in the client cache, and checks
 * each column's recorded colour and height against the generated surface. read() opens a region
 * file, fetches one chunk's bytes and turns them into MapChunkData, or yields null when the chunk
 * is absent.
 */
package com.obdenix.serverworldmap_k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapRegionFile;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class MapServerManagerTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Opens and closes the region file on every call, so each read sees what is on disk at that
     * moment. A missing chunk gives null instead of a decode attempt.
     */
    private static MapChunkData read(Path rpg, int cx, int cz) throws Exception {
        try (MapRegionFile rf = new MapRegionFile(rpg)) {
            byte[] bytes = rf.readChunk(cx, cz);
            return bytes == null ? null : MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
        }
    }

    @Test
    void walkingIntoNewChunksMapsThemFromTheGeneratedBlocksAndSendsThemToTheClient() throws Exception {
        // snowy plains | forest | beach | ocean along z = 0 near chunk x -56 .. -48 (seed 20231)
        host.line("walk -872 70 8");
        host.line("walk -792 70 8");
        ServerLevel overworld = host.server.m_129783_();
        // Chunks -57 to -48 all lie in region -2, since -57 >> 5 and -48 >> 5 both give -2, so one
        // file on each side holds the whole row.
        Path server = dir.resolve("saves/world/worldmap/minecraft~overworld/r.-2.0.rpg");
        Path client = dir.resolve("worldmap_client_cache/localhost/minecraft~overworld/r.-2.0.rpg");
        Set<Integer> colours = new HashSet<>();
        for (int cx = -57; cx <= -48; cx++) {
            assertTrue(MapStorage.SERVER_INDEX.has(Level.f_46428_, cx, 0));
            MapChunkData data = read(server, cx, 0);
            assertNotNull(read(client, cx, 0), "client cache lacks chunk " + cx);
            for (int i = 0; i < 256; i++) {
                // Each of the 256 columns keeps local x in its low four bits and z in its high
                // four. For cx = -50 and i = 37, x is -800 + 5 = -795 and z is 2.
                int x = cx * 16 + (i & 15), z = i >> 4, colour = data.colors[i], height = data.heightmap[i];
                // This is the block one below surfaceHeight; sand and grass must record exactly
                // it.
                int top = overworld.surfaceHeight(x, z) - 1;
                colours.add(colour);
                if (colour == MapColor.WATER.f_283805_) assertEquals(62, height);
                if (colour == MapColor.SAND.f_283805_ || colour == MapColor.GRASS.f_283805_) assertEquals(top, height, "at " + x + " " + z);
                if (colour == MapColor.SNOW.f_283805_) assertEquals(top + 1, height, "snow at " + x + " " + z);
            }
        }
        // Fails a run where the row misses one of the four surface types, which would leave the
        // checks above without effect.
        assertTrue(colours.containsAll(Set.of(MapColor.WATER.f_283805_, MapColor.SAND.f_283805_, MapColor.GRASS.f_283805_, MapColor.SNOW.f_283805_)), colours.toString());

        host.line("walk 8 70 8 minecraft:the_nether");
        ServerLevel nether = host.server.m_129880_(Level.f_46429_);
        MapChunkData data = read(dir.resolve("saves/world/worldmap/minecraft~the_nether/r.0.0.rpg"), 1, 1);
        assertTrue(MapStorage.SERVER_INDEX.has(Level.f_46429_, 1, 1));
        for (int i = 0; i < 256; i++) {
            // Block coordinates 16 + local place every column inside chunk 1,1, the chunk read
            // from region 0.0 above.
            int floor = nether.surfaceHeight(16 + (i & 15), 16 + (i >> 4)) - 1;
            assertEquals(Math.max(floor, 31), data.heightmap[i], "the floor or the lava under the ceiling");
        }
    }
}
