// Stand-in for Minecraft's MutableComponent: a literal text component that can be appended to and styled.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = Objects.requireNonNull(text); }
    @Override public String getContents() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    public MutableComponent m_7220_(Component c) { siblings.add(Objects.requireNonNull(c)); return this; }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { style = op.apply(style); return this; }
    public MutableComponent m_130940_(ChatFormatting f) {
        style = f == ChatFormatting.RESET ? Style.EMPTY : f.isColor() ? style.m_131140_(f)
            : f == ChatFormatting.BOLD ? style.m_131136_(true) : f == ChatFormatting.ITALIC ? style.m_131155_(true) : style;
        return this;
    }
    @Override public String toString() { return getString(); }
}
