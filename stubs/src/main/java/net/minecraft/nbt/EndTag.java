// Stand-in for net.minecraft.nbt.EndTag (Minecraft 1.20.1): the NBT end marker (id 0).
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    /** INSTANCE */
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {}

    @Override
    public byte m_7060_() {
        return 0;
    }

    @Override
    public void m_6434_(DataOutput out) {}

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return "END";
    }
}
