package com.brarilin.dorlero.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves the effect ids stored on weapons.
 */
public final class EffectLookup {
    private EffectLookup() {}

    /**
     * Null when the id does not parse or no effect is registered under it.
     */
    public static MobEffect byId(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return null;
        return ForgeRegistries.MOB_EFFECTS.getValue(rl);
    }
}
