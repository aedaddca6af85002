// Stand-in for Minecraft's ItemRenderer: keeps a record of each item drawn in the frame, with its display context and pose.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

public class ItemRenderer {
    public record Drawn(ItemStack stack, ItemDisplayContext context, Matrix4f pose) {}
    public final List<Drawn> drawn = new ArrayList<>();

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack ps, MultiBufferSource buffers, Level level, int seed) {
        drawn.add(new Drawn(stack, context, new Matrix4f(ps.m_85850_().m_252922_())));
    }
}
