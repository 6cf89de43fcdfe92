// Stand-in for net.minecraft.nbt.ShortTag (Minecraft 1.20.1): NBT short tag (id 2).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    final short value;

    ShortTag(short value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
