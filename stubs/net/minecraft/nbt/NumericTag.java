// Stand-in for Minecraft's numeric tags (Byte/Short/Int/Long/Float/DoubleTag): one class, a type id and a Number.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(int id, Number value) {
        if (id < TAG_BYTE || id > TAG_DOUBLE) throw new IllegalArgumentException("Not a numeric tag type: " + id);
        this.id = (byte) id;
        this.value = switch (id) {
            case TAG_BYTE -> value.byteValue(); case TAG_SHORT -> value.shortValue(); case TAG_INT -> value.intValue();
            case TAG_LONG -> value.longValue(); case TAG_FLOAT -> value.floatValue(); default -> value.doubleValue();
        };
    }

    public Number value() { return value; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    /**
     * Equality goes through Float.equals and Double.equals, so NaN equals itself and 0.0 differs
     * from -0.0. Minecraft's FloatTag and DoubleTag compare with ==.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b"; case TAG_SHORT -> value + "s"; case TAG_INT -> value.toString();
            case TAG_LONG -> value + "L"; case TAG_FLOAT -> value + "f"; default -> value + "d";
        };
    }
}
