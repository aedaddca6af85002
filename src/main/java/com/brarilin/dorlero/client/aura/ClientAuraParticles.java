package com.brarilin.dorlero.client.aura;

import com.brarilin.dorlero.util.NbtKeys;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Builds the particle an aura compound names.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientAuraParticles {
    private static final ResourceLocation DUST = new ResourceLocation("minecraft", "dust");

    private ClientAuraParticles() {}

    /**
     * A simple particle type by registry id, or minecraft:dust coloured by dust_r, dust_g and dust_b
     * (the keys the weapon glow reads; a missing one is 1). Null when the id is missing or unknown.
     */
    public static ParticleOptions buildOptions(CompoundTag aura) {
        ResourceLocation id = ResourceLocation.m_135820_(aura.m_128461_(NbtKeys.AURA_PARTICLE));
        if (id == null) {
            return null;
        }
        if (id.equals(DUST)) {
            return new DustParticleOptions(new Vector3f(colour(aura, "dust_r"), colour(aura, "dust_g"), colour(aura, "dust_b")), 1.0f);
        }
        return ForgeRegistries.PARTICLE_TYPES.getValue(id) instanceof SimpleParticleType simple ? simple : null;
    }

    private static float colour(CompoundTag aura, String key) {
        return aura.m_128441_(key) ? aura.m_128457_(key) : 1.0f;
    }
}
