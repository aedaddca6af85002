// Stand-in for Mojang's Brigadier StringReader: a cursor over the command text with number/word readers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) && peek() < 128 || "_-.+".indexOf(peek()) >= 0)) skip();
        return string.substring(start, cursor);
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) skip();
        if (cursor == start) throw new CommandSyntaxException("Expected " + kind);
        return string.substring(start, cursor);
    }

    /**
     * On an invalid value this and the other readers leave the cursor past it; Brigadier's reader
     * moves it back to the value's start first.
     */
    public int readInt() throws CommandSyntaxException {
        String s = readNumber("integer");
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + s + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        String s = readNumber("double");
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid double '" + s + "'"); }
    }

    /**
     * Unquoted only; Brigadier's readBoolean also takes a quoted string.
     */
    public boolean readBoolean() throws CommandSyntaxException {
        String s = readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Expected boolean");
        if (s.equals("true") || s.equals("false")) return s.equals("true");
        throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + s + "'");
    }
}
