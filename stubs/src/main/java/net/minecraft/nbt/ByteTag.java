// Stand-in for net.minecraft.nbt.ByteTag (Minecraft 1.20.1): NBT byte tag (id 1).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    final byte value;

    ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
