// Stand-in for net.minecraft.world.level.storage.LevelResource (Minecraft 1.20.1): a path inside the world save.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId */
    public String m_78187_() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
