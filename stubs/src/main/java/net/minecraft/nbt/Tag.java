// Stand-in for net.minecraft.nbt.Tag (Minecraft 1.20.1): one NBT value; ids as in the real binary format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** getId */
    byte m_7060_();

    /** write (payload only) */
    void m_6434_(DataOutput out) throws IOException;

    /** copy */
    Tag m_6426_();

    /** getAsString */
    String m_7916_();
}
