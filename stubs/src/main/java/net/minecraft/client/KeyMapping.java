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
    private int clickCount;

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

    /** Forge getKey */
    public InputConstants.Key getKey() {
        return key;
    }

    /** Host extra: one press of this key (counted for consumeClick). */
    public synchronized void click() {
        clickCount++;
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

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }
}
