// Stand-in for Minecraft's Style: an immutable colour, bold and italic setting of a text component.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);
    /**
     * Only colour, bold and italic are kept, and the colour is a ChatFormatting, not Minecraft's
     * TextColor.
     */
    private final ChatFormatting color;
    private final Boolean bold, italic;

    private Style(ChatFormatting color, Boolean bold, Boolean italic) { this.color = color; this.bold = bold; this.italic = italic; }
    public ChatFormatting getColor() { return color; }
    public Boolean getBold() { return bold; }
    public Boolean getItalic() { return italic; }
    public boolean isEmpty() { return color == null && bold == null && italic == null; }
    public Style m_131140_(ChatFormatting c) { return new Style(c != null && c.isColor() ? c : null, bold, italic); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic); }
    public Style m_131155_(Boolean i) { return new Style(color, bold, i); }
    @Override public boolean equals(Object o) { return o instanceof Style s && s.color == color && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic); }
    @Override public int hashCode() { return Objects.hash(color, bold, italic); }
}
