// Stand-in for Minecraft's TagParser: reads SNBT text (as in /give) into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE),
        SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE),
        INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)"),
        LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE),
        FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE),
        DOUBLE_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE),
        DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /**
     * Bad input throws IllegalArgumentException here, while Minecraft's TagParser.parseTag throws
     * Brigadier's CommandSyntaxException.
     */
    public static CompoundTag parse(String snbt) {
        TagParser p = new TagParser(snbt);
        p.skip();
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]");
    }
    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private boolean peek(char c) { skip(); return pos < s.length() && s.charAt(pos) == c; }
    private void expect(char c) {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }
    private static boolean plain(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            boolean quoted = peek('"') || peek('\'');
            String key = string();
            // A quoted empty key such as {"":1} is accepted here, but Minecraft's parser rejects
            // every empty key.
            if (key.isEmpty() && !quoted) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private String string() {
        skip();
        if (pos >= s.length()) throw error("Expected a string");
        char q = s.charAt(pos);
        if (q != '"' && q != '\'') {
            int start = pos;
            while (pos < s.length() && plain(s.charAt(pos))) pos++;
            return s.substring(start, pos);
        }
        StringBuilder b = new StringBuilder();
        for (pos++; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (c == q) { pos++; return b.toString(); }
            if (c == '\\') {
                if (++pos >= s.length()) break;
                c = s.charAt(pos);
                // This stub also accepts \n, \t, \r and the other quote mark as escapes.
                // Brigadier's quoted-string reader accepts only a backslash or the enclosing quote
                // after a backslash and fails on anything else.
                b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case '\\', '"', '\'' -> c; default -> throw error("Invalid escape \\" + c); });
            } else b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private Tag value() {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        boolean quoted = pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'');
        int start = pos;
        String str = string();
        if (quoted) return new StringTag(str);
        if (str.isEmpty()) { pos = start; throw error("Expected value"); }
        return typed(str);
    }

    private static Tag typed(String v) {
        String n = v.length() > 1 ? v.substring(0, v.length() - 1) : v;
        try {
            if (FLOAT.matcher(v).matches()) return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(n));
            if (BYTE.matcher(v).matches()) return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(n));
            if (LONG.matcher(v).matches()) return new NumericTag(Tag.TAG_LONG, Long.parseLong(n));
            if (SHORT.matcher(v).matches()) return new NumericTag(Tag.TAG_SHORT, Short.parseShort(n));
            if (INT.matcher(v).matches()) return new NumericTag(Tag.TAG_INT, Integer.parseInt(v));
            if (DOUBLE_SUFFIX.matcher(v).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(n));
            if (DOUBLE.matcher(v).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(v));
        } catch (NumberFormatException ignored) {
            return new StringTag(v);
        }
        if (v.equalsIgnoreCase("true")) return new NumericTag(Tag.TAG_BYTE, 1);
        if (v.equalsIgnoreCase("false")) return new NumericTag(Tag.TAG_BYTE, 0);
        return new StringTag(v);
    }

    private Tag list() {
        expect('[');
        int arrayType = 0;
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';') {
            char t = s.charAt(pos);
            arrayType = t == 'B' ? Tag.TAG_BYTE_ARRAY : t == 'I' ? Tag.TAG_INT_ARRAY : t == 'L' ? Tag.TAG_LONG_ARRAY : -1;
            if (arrayType < 0) throw error("Invalid array type '" + t + "'");
            pos += 2;
        }
        List<Tag> items = new ArrayList<>();
        while (!peek(']')) {
            int at = pos;
            Tag t = value();
            if (!items.isEmpty() && t.getId() != items.get(0).getId()) { pos = at; throw error("Can't insert tag of type " + t.getId() + " into list of type " + items.get(0).getId()); }
            items.add(t);
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        if (arrayType == 0) {
            ListTag l = new ListTag();
            l.addAll(items);
            return l;
        }
        int want = arrayType == Tag.TAG_BYTE_ARRAY ? Tag.TAG_BYTE : arrayType == Tag.TAG_INT_ARRAY ? Tag.TAG_INT : Tag.TAG_LONG;
        long[] vals = new long[items.size()];
        for (int i = 0; i < vals.length; i++) {
            if (items.get(i).getId() != want) throw error("Array element of type " + items.get(i).getId() + " does not fit array type " + arrayType);
            vals[i] = ((NumericTag) items.get(i)).value().longValue();
        }
        return new ArrayTag(arrayType, vals);
    }
}
