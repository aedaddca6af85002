// Stand-in for Minecraft's ParticleTypes: a few vanilla simple particle kinds and dust, in the registry.
package net.minecraft.core.particles;

import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only these few kinds, while Minecraft's ParticleTypes registers many more vanilla
 * particles.
 */
public class ParticleTypes {
    public static final SimpleParticleType f_123745_ = reg("smoke");
    public static final SimpleParticleType f_123809_ = reg("enchant");
    public static final SimpleParticleType f_123810_ = reg("crit");
    public static final ParticleType<DustParticleOptions> DUST = ForgeRegistries.PARTICLE_TYPES.register("minecraft:dust", new ParticleType<>());

    static { for (String s : new String[] { "flame", "soul_fire_flame", "end_rod", "portal", "heart", "witch", "snowflake", "electric_spark" }) reg(s); }

    private static SimpleParticleType reg(String name) { return ForgeRegistries.PARTICLE_TYPES.register("minecraft:" + name, new SimpleParticleType()); }
}
