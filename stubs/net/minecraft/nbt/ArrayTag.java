// Stand-in for Minecraft's ByteArrayTag/IntArrayTag/LongArrayTag: one class, a type id and a long[] of values.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Minecraft's array tags are lists of numeric tags, but this stub gives no element access beyond
 * getAsIntArray and size.
 */
public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    public ArrayTag(int id, long[] values) {
        if (id != TAG_BYTE_ARRAY && id != TAG_INT_ARRAY && id != TAG_LONG_ARRAY) throw new IllegalArgumentException("Not an array tag type: " + id);
        this.id = (byte) id;
        this.values = values.clone();
        for (int i = 0; i < values.length; i++) this.values[i] = id == TAG_BYTE_ARRAY ? (byte) values[i] : id == TAG_INT_ARRAY ? (int) values[i] : values[i];
    }

    public static ArrayTag ofInts(int... v) { return new ArrayTag(TAG_INT_ARRAY, Arrays.stream(v).asLongStream().toArray()); }
    public int[] getAsIntArray() { return Arrays.stream(values).mapToInt(l -> (int) l).toArray(); }
    public int size() { return values.length; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() { return new ArrayTag(id, values); }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.equals(t.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values) * 31 + id; }
    @Override public String toString() {
        String prefix = id == TAG_BYTE_ARRAY ? "B" : id == TAG_INT_ARRAY ? "I" : "L", suffix = id == TAG_BYTE_ARRAY ? "b" : id == TAG_LONG_ARRAY ? "L" : "";
        StringBuilder b = new StringBuilder("[").append(prefix).append(';');
        for (int i = 0; i < values.length; i++) b.append(i > 0 ? "," : "").append(values[i]).append(suffix);
        return b.append(']').toString();
    }
}
