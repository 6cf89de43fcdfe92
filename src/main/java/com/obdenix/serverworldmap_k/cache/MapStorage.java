/*
 * Stores map chunk data on the server as NBT byte blobs inside region files, with one file per
 * 32×32 block of chunks, and keeps a shared index of which chunks have been written. init must run
 * first, because exists reads SERVER_INDEX without a null check. save queues the write on a single
 * IO thread, while saveSync, load and deleteRegions run on the caller's thread. Every region file
 * is opened through REGION_CACHE, and all reads, writes and cache changes hold its lock, so the IO
 * thread and callers never use a region file at the same moment. saveAll writes the index and
 * closes every cached file.
 */
package com.obdenix.serverworldmap_k.cache;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class MapStorage {

	// Глобальный менеджер Индекса
	public static MapIndexManager SERVER_INDEX;

	// Кэш открытых файлов
	private static final Map<String, MapRegionFile> REGION_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, MapRegionFile> eldest) {
			if (size() > 16 || eldest.getValue().isFull()) {
				try { eldest.getValue().close(); } catch (IOException ignored) {}
				return true;
			}
			return false;
		}
	});

	// Потоки ввода-вывода
	private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RPGMap-IO-Thread-Server");
		t.setDaemon(true);
		return t;
	});

	public static void init(MinecraftServer server) {
		Path root = server.m_129843_(LevelResource.f_78182_).resolve("worldmap");
		// The index lives in worldmap/index.dat, and the region folders sit beside it under the
		// same root.
		SERVER_INDEX = new MapIndexManager(root.resolve("index.dat"));
		SERVER_INDEX.load();
	}

	public static boolean exists(ServerLevel level, ChunkPos pos) {
		return SERVER_INDEX.has(level.m_46472_(), pos.f_45578_, pos.f_45579_);
	}

	public static void save(ServerLevel level, MapChunkData data) {
		// Returns at once. An IOException is logged on the IO thread and never reaches the caller.
		IO_EXECUTOR.submit(() -> saveChunk(level, data));
	}

	/**
	 * Синхронное сохранение.
	 */
	public static void saveSync(ServerLevel level, MapChunkData data) {
		saveChunk(level, data);
	}

	private static void saveChunk(ServerLevel level, MapChunkData data) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			NbtIo.m_128947_(data.writeToNbt(), baos);

			byte[] bytes = baos.toByteArray();

			synchronized (REGION_CACHE) {
				MapRegionFile region = getRegionFile(level, data.chunkX, data.chunkZ);
				region.writeChunk(data.chunkX, data.chunkZ, bytes);
				// Обновляем индекс только здесь, когда чанк гарантированно записан
				if (SERVER_INDEX != null) SERVER_INDEX.add(level.m_46472_(), data.chunkX, data.chunkZ);
			}

		} catch (IOException e) {
			ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed To Save Map Data: Chunk [" + data.chunkX + " - " + data.chunkZ + "] E" + e, ChatFormatting.RED);
		}
	}

	public static int deleteRegions(ServerLevel level, int minRx, int minRz, int maxRx, int maxRz) {
		int deletedCount = 0;
		// The bounds are normalised, so the corners may be passed in either order. For example,
		// (3, 0, -2, 1) scans rX from -2 to 3 and rZ from 0 to 1.
		int minX = Math.min(minRx, maxRx);
		int maxX = Math.max(minRx, maxRx);
		int minZ = Math.min(minRz, maxRz);
		int maxZ = Math.max(minRz, maxRz);

		// 1. Определяем пути к папкам (Старый стиль _ и Новый стиль ~)
		String newDimStr = level.m_46472_().m_135782_().toString().replace(":", "~");
		String oldDimStr = level.m_46472_().m_135782_().toString().replace(":", "_");

		Path root = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("worldmap");
		Path newDimDir = root.resolve(newDimStr);
		Path oldDimDir = root.resolve(oldDimStr);

		// 2. АВТО-МИГРАЦИЯ: Если новой папки нет, а старая есть — переносим
		if (!Files.exists(newDimDir) && Files.exists(oldDimDir)) {
			try {
				Files.move(oldDimDir, newDimDir, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {}
		}

		for (int rX = minX; rX <= maxX; rX++) {
			for (int rZ = minZ; rZ <= maxZ; rZ++) {
				String key = newDimStr + "_" + rX + "_" + rZ;

				// 3. Закрываем файл в кэше, если он открыт
				synchronized (REGION_CACHE) {
					MapRegionFile rf = REGION_CACHE.remove(key);
					if (rf != null) {
						try { rf.close(); } catch (IOException ignored) {}
					}
				}

				// 4. Удаляем сам файл
				Path file = newDimDir.resolve("r." + rX + "." + rZ + ".rpg");
				try {
					// Only files that actually existed are counted. Index entries are removed for
					// every region in the range, whether or not a file was there.
					if (Files.deleteIfExists(file)) {
						deletedCount++;
					}
				} catch (IOException e) {
					ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to delete region file: " + file, ChatFormatting.RED);
				}

				// 5. Удаляем записи из индекса
				if (SERVER_INDEX != null) {
					SERVER_INDEX.removeRegion(level.m_46472_(), rX, rZ);
				}
			}
		}

		// The index is written to disk only when at least one file was deleted.
		if (deletedCount > 0) {
			if (SERVER_INDEX != null) SERVER_INDEX.save();
		}

		return deletedCount;
	}

	/**
	 * Загрузка данных из файла.
	 */
	public static MapChunkData load(ServerLevel level, ChunkPos pos) {
		// The index serves as a quick negative check. When SERVER_INDEX is null, the region file
		// is read directly. Any IOException, including one from bad NBT, returns null just like a
		// missing chunk.
		if (SERVER_INDEX != null && !SERVER_INDEX.has(level.m_46472_(), pos.f_45578_, pos.f_45579_)) {
			return null;
		}

		try {
			synchronized (REGION_CACHE) {
				MapRegionFile region = getRegionFile(level, pos.f_45578_, pos.f_45579_);
				byte[] bytes = region.readChunk(pos.f_45578_, pos.f_45579_);
				if (bytes == null) return null;

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				CompoundTag tag = NbtIo.m_128939_(bais);
				return MapChunkData.readFromNbt(tag);
			}
		} catch (IOException e) {
			// Тихая ошибка
			return null;
		}
	}

	private static MapRegionFile getRegionFile(ServerLevel level, int x, int z) throws IOException {
		// The arithmetic shift rounds toward negative infinity. Chunk 37 maps to region 1, and
		// chunk -1 maps to region -1 rather than 0, so chunks -32 to -1 share region -1.
		int rX = x >> 5;
		int rZ = z >> 5;

		// 1. Генерируем ключи
		String newDimStr = level.m_46472_().m_135782_().toString().replace(":", "~");
		String oldDimStr = level.m_46472_().m_135782_().toString().replace(":", "_");
		String key = newDimStr + "_" + rX + "_" + rZ;

		synchronized (REGION_CACHE) {
			// On a cache hit, the migration and directory checks are skipped.
			if (REGION_CACHE.containsKey(key)) return REGION_CACHE.get(key);

			// 2. АВТО-МИГРАЦИЯ: Если новой папки нет, проверяем старый путь
			Path root = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("worldmap");
			Path newDimDir = root.resolve(newDimStr);
			Path oldDimDir = root.resolve(oldDimStr);

			if (!Files.exists(newDimDir) && Files.exists(oldDimDir)) {
				try {
					// Переносим папку и все файлы в ней
					Files.move(oldDimDir, newDimDir, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ignored) { /* Если не вышло, работаем по новому пути */ }
			}

			if (!Files.exists(newDimDir))
				Files.createDirectories(newDimDir);

			// For example, chunk (37, -1) resolves to r.1.-1.rpg, cached under newDimStr +
			// "_1_-1".
			Path file = newDimDir.resolve("r." + rX + "." + rZ + ".rpg");
			MapRegionFile rf = new MapRegionFile(file);
			REGION_CACHE.put(key, rf);
			return rf;
		}
	}

	public static void saveAll() {
		// The index is saved before the files are closed. The cache is then emptied, so the next
		// access opens each file again.
		if (SERVER_INDEX != null) SERVER_INDEX.save();
		synchronized (REGION_CACHE) {
			REGION_CACHE.values().forEach(r -> { try { r.close(); } catch(IOException ignored){} });
			REGION_CACHE.clear();
		}
	}
}
