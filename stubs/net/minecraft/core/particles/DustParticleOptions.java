// Stand-in for Minecraft's DustParticleOptions: a dust particle with an RGB colour (JOML) and a size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
    public ParticleType<?> getType() { return ParticleTypes.DUST; }
    @Override public String toString() { return String.format("%s(%.2f %.2f %.2f, %.1f)", getType(), color.x, color.y, color.z, scale); }
}
