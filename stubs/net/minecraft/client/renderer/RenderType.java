// Stand-in for Minecraft's RenderType: how drawn vertices are treated; only a colour-only type is needed.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType COLOUR_ONLY = new RenderType();

    public static RenderType m_110502_() { return COLOUR_ONLY; }
}
