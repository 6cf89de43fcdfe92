/*
 * Supplies map chunk data for the current preview directory: getChunkData tries the shared render
 * cache, then the client index, then reads the chunk from a region file and parses it as NBT.
 * setPreviewPath swaps directories by clearing that cache, closing open region files and reloading
 * the index on a background thread. Region files are opened lazily and kept until closeAll.
 */
package com.obdenix.serverworldmap_k.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class PreviewMapStorage {
	// Кэш отрисовки
	private static final Map<Long, MapChunkData> RENDER_CACHE = new ConcurrentHashMap<>();

	private static final Map<String, MapRegionFile> REGION_CACHE = new ConcurrentHashMap<>();
	private static final ClientMapIndex INDEX = new ClientMapIndex();
	public static Path currentPreviewPath = null;

	/**
	 * A single daemon thread runs index loads one at a time, in submission order, without keeping
	 * the JVM alive.
	 */
	private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RPGMap-Preview-IO");
		t.setDaemon(true);
		return t;
	});

	public static void setPreviewPath(Path dimDir) {
		currentPreviewPath = dimDir;
		RENDER_CACHE.clear(); // Сбрасываем отрисовку при смене пути
		closeAll();
		if (dimDir != null) IO_EXECUTOR.submit(() -> INDEX.load(dimDir));
		else INDEX.close();
	}

	public static MapChunkData getChunkData(int x, int z) {
		if (currentPreviewPath == null) return null;
		long key = ChunkPos.m_45589_(x, z);

		// 1. Если есть в кэше - отдаем сразу
		if (RENDER_CACHE.containsKey(key)) return RENDER_CACHE.get(key);

		// 2. Если в индексе чанка нет - возвращаем null
		if (!INDEX.has(key)) return null;

		// 3. Грузим с диска и кладем в кэш
		MapChunkData data = loadFromDisk(x, z);
		// Failed or absent reads return null and are not cached, so a later call retries the disk
		// read.
		if (data != null) RENDER_CACHE.put(key, data);

		return data;
	}

	private static MapChunkData loadFromDisk(int x, int z) {
		try {
			MapRegionFile region = getRegionFile(x, z);
			byte[] bytes = region.readChunk(x, z);
			if (bytes == null) return null;
			return MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
		} catch (Exception e) { return null; }
	}

	private static MapRegionFile getRegionFile(int x, int z) throws IOException {
		// Arithmetic shift floor-divides by 32, so chunk 33 maps to region 1 and chunk -1 to
		// region -1.
		int rX = x >> 5; int rZ = z >> 5;
		String key = rX + "_" + rZ;
		// Locking makes the check-then-put atomic, so two threads never open separate handles for
		// one region, and closeAll cannot interleave with it.
		synchronized (REGION_CACHE) {
			if (REGION_CACHE.containsKey(key)) return REGION_CACHE.get(key);
			Path file = currentPreviewPath.resolve("r." + rX + "." + rZ + ".rpg");
			MapRegionFile rf = new MapRegionFile(file);
			REGION_CACHE.put(key, rf);
			return rf;
		}
	}

	public static void closeAll() {
		synchronized (REGION_CACHE) {
			REGION_CACHE.values().forEach(r -> { try { r.close(); } catch(IOException ignored){} });
			REGION_CACHE.clear();
		}
	}
}
