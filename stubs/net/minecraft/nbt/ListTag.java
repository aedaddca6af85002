// Stand-in for Minecraft's ListTag: a list of tags that all have the same type id.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte getElementType() { return list.isEmpty() ? 0 : type; }
    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    private void check(Tag t) {
        if (!list.isEmpty() && t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        type = t.getId();
    }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    /**
     * While the list holds at most one element, this stub lets set change the element type.
     * Minecraft's ListTag throws once the list has a type and the new tag's type differs.
     */
    @Override public Tag set(int i, Tag t) {
        if (list.size() > 1 && t.getId() != type) throw new UnsupportedOperationException("Trying to set tag of type " + t.getId() + " in list of " + type);
        type = t.getId();
        return list.set(i, t);
    }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
        return b.append(']').toString();
    }
}
