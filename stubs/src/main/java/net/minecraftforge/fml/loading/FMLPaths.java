// Stand-in for net.minecraftforge.fml.loading.FMLPaths (Forge 47): the game and config folders the host chose.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private volatile Path path;

    public Path get() {
        // Throws when unset, where Forge's get() would return null.
        if (path == null) throw new IllegalStateException("FMLPaths." + name() + " not set by the host");
        return path;
    }

    /** Host: sets GAMEDIR to gameDir and CONFIGDIR to gameDir/config (created). */
    public static void hostSetGameDir(Path gameDir) {
        Path dir = gameDir.toAbsolutePath().normalize();
        GAMEDIR.path = dir;
        CONFIGDIR.path = dir.resolve("config");
        try {
            Files.createDirectories(CONFIGDIR.path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
