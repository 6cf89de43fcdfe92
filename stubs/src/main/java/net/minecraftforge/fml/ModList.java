// Stand-in for net.minecraftforge.fml.ModList (Forge 47): which mods are loaded (the host fills hostLoaded).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /** Host: ids of the loaded mods. */
    public static final Set<String> hostLoaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return hostLoaded.contains(modId);
    }
}
