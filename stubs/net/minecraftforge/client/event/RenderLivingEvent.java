// Stand-in for Forge's RenderLivingEvent: a living entity drawn in a frame, with the frame's pose stack and buffers (M, the model, is not modelled).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

public class RenderLivingEvent<T extends LivingEntity, M> extends LivingEvent {
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;

    public RenderLivingEvent(T entity, PoseStack poseStack, MultiBufferSource buffers) { super(entity); this.poseStack = poseStack; this.buffers = buffers; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return buffers; }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, PoseStack poseStack, MultiBufferSource buffers) { super(entity, poseStack, buffers); }
    }
}
