// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.20.1): NBT list (id 9) of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    final List<Tag> list = new ArrayList<>();
    byte type;

    public ListTag() {}

    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == 0) return false;
        if (type == 0 || list.isEmpty()) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    /** getElementType */
    public int m_7264_() {
        return type;
    }

    /** getCompound */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getString */
    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag t = list.get(index);
        return t.m_7060_() == 8 ? t.m_7916_() : t.toString();
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public String m_7916_() {
        // Gives ArrayList text with ", " between elements, unlike Minecraft's SNBT list text,
        // which joins elements with a bare comma.
        return list.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
