// Stand-in for net.minecraft.nbt.StringTag (Minecraft 1.20.1): NBT string tag (id 8).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    final String value;

    StringTag(String value) {
        this.value = value;
    }

    /** valueOf */
    public static StringTag m_129297_(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(value);
    }

    @Override
    public byte m_7060_() {
        return 8;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Minecraft picks single quotes when the first quote inside is double; this stub always
        // uses double.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
