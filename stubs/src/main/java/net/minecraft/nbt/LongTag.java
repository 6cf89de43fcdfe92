// Stand-in for net.minecraft.nbt.LongTag (Minecraft 1.20.1): NBT long tag (id 4).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    final long value;

    LongTag(long value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
