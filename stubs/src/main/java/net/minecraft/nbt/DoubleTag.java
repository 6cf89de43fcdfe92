// Stand-in for net.minecraft.nbt.DoubleTag (Minecraft 1.20.1): NBT double tag (id 6).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
