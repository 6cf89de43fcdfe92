// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.20.1): NBT compound (id 10), named tags; getters give defaults when absent.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * The map keeps insertion order, so keys, written bytes and text follow it, unlike Minecraft,
     * whose compound uses a HashMap with no fixed order.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** put */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    /** putByte */
    public void m_128344_(String key, byte v) {
        tags.put(key, new ByteTag(v));
    }

    /** putInt */
    public void m_128405_(String key, int v) {
        tags.put(key, new IntTag(v));
    }

    /** putLong */
    public void m_128356_(String key, long v) {
        tags.put(key, new LongTag(v));
    }

    /** putFloat */
    public void m_128350_(String key, float v) {
        tags.put(key, new FloatTag(v));
    }

    /** putDouble */
    public void m_128347_(String key, double v) {
        tags.put(key, new DoubleTag(v));
    }

    /** putString */
    public void m_128359_(String key, String v) {
        tags.put(key, StringTag.m_129297_(v));
    }

    /** putByteArray */
    public void m_128382_(String key, byte[] v) {
        tags.put(key, new ByteArrayTag(v));
    }

    /** putIntArray */
    public void m_128385_(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    /** putLongArray */
    public void m_128388_(String key, long[] v) {
        tags.put(key, new LongArrayTag(v));
    }

    /** putBoolean */
    public void m_128379_(String key, boolean v) {
        m_128344_(key, (byte) (v ? 1 : 0));
    }

    /** getTagType */
    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type); 99 = any number */
    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }

    private NumericTag number(String key) {
        return m_128425_(key, 99) ? (NumericTag) tags.get(key) : null;
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7063_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7047_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    /** getFloat */
    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0F : n.m_7057_();
    }

    /** getDouble */
    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0D : n.m_7061_();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** getString */
    public String m_128461_(String key) {
        return m_128425_(key, 8) ? tags.get(key).m_7916_() : "";
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return m_128425_(key, 7) ? ((ByteArrayTag) tags.get(key)).data : new byte[0];
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return m_128425_(key, 11) ? ((IntArrayTag) tags.get(key)).data : new int[0];
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        return m_128425_(key, 12) ? ((LongArrayTag) tags.get(key)).data : new long[0];
    }

    /** getCompound */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, 10) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    /** getList(key, elementType): the list when its elements have that type (or it is empty), else a new empty list */
    public ListTag m_128437_(String key, int type) {
        if (m_128425_(key, 9)) {
            ListTag l = (ListTag) tags.get(key);
            if (l.isEmpty() || l.m_7264_() == type) return l;
        }
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            Tag t = e.getValue();
            out.writeByte(t.m_7060_());
            out.writeUTF(e.getKey());
            t.m_6434_(out);
        }
        out.writeByte(0);
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        // Keys are never quoted or escaped here, unlike Minecraft's SNBT text, which quotes keys
        // that hold characters outside the plain set.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
