// Stand-in for net.minecraft.nbt.IntTag (Minecraft 1.20.1): NBT int tag (id 3).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    final int value;

    IntTag(int value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
