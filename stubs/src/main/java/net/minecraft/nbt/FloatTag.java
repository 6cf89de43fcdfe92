// Stand-in for net.minecraft.nbt.FloatTag (Minecraft 1.20.1): NBT float tag (id 5).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public Number m_8103_() {
        return value;
    }
}
