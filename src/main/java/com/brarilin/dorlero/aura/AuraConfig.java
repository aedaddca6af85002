package com.brarilin.dorlero.aura;

import com.brarilin.dorlero.util.NbtKeys;

import net.minecraft.nbt.CompoundTag;

/**
 * An item's aura settings, read from the aura compound under the cwe root. A missing number takes
 * a default that keeps the aura visible: one particle every tick, always passing the chance roll.
 * A missing mode or style is empty, which the renderer reads as breathing and ground_halo.
 */
public final class AuraConfig {
    public final String particle;
    public final int count;
    public final double radius;
    public final double jitter;
    public final int period;
    public final String mode;
    public final String style;
    public final double speed;
    public final double chance;

    private AuraConfig(CompoundTag aura) {
        particle = aura.m_128461_(NbtKeys.AURA_PARTICLE);
        count = (int) num(aura, NbtKeys.AURA_COUNT, 1);
        radius = num(aura, NbtKeys.AURA_RADIUS, 0.8);
        jitter = num(aura, NbtKeys.AURA_JITTER, 0.0);
        period = (int) num(aura, NbtKeys.AURA_PERIOD, 1);
        mode = aura.m_128461_(NbtKeys.AURA_MODE);
        style = aura.m_128461_(NbtKeys.AURA_STYLE);
        speed = num(aura, NbtKeys.AURA_SPEED, 1.0);
        chance = num(aura, NbtKeys.AURA_CHANCE, 1.0);
    }

    public static AuraConfig from(CompoundTag root) {
        return new AuraConfig(root.m_128469_(NbtKeys.AURA));
    }

    private static double num(CompoundTag aura, String key, double fallback) {
        return aura.m_128441_(key) ? aura.m_128459_(key) : fallback;
    }
}
