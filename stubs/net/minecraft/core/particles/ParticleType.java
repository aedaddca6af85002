// Stand-in for Minecraft's ParticleType: a registered particle kind.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleType<T extends ParticleOptions> {
    @Override public String toString() { ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(this); return id == null ? "unregistered particle" : id.toString(); }
}
