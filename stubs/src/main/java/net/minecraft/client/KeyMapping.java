// Stand-in for net.minecraft.client.KeyMapping (Minecraft 1.20.1 with Forge 47 extras): a named key binding counting its clicks.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private volatile boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, null, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Forge constructor with a conflict context. */
    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.m_84895_(keyCode);
        this.category = category;
        ALL.add(this);
    }

    /** consumeClick */
    public synchronized boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** getCategory */
    public String m_90858_() {
        return category;
    }

    /** Forge getKey */
    public InputConstants.Key getKey() {
        return key;
    }

    /** Forge setKey */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Forge getKeyConflictContext */
    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    /** Host extra: one press of this key (counted for consumeClick). */
    public synchronized void click() {
        clickCount++;
    }

    /** Host extra: holds or releases the key. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Host extra: clicks every mapping bound to that GLFW key code; returns how many. */
    public static int clickHost(int keyCode) {
        int n = 0;
        for (KeyMapping k : ALL) {
            if (k.key.m_84873_() == keyCode) {
                k.click();
                n++;
            }
        }
        return n;
    }

    /** Host extra: every mapping created so far. */
    public static List<KeyMapping> allHost() {
        return List.copyOf(ALL);
    }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }
}
