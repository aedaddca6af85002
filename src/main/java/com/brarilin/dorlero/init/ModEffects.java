/*
 * Registers two harmful mob effects with no behaviour of their own through one deferred register
 * under the dorlero namespace; they differ only in id and color value.
 */
package com.brarilin.dorlero.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's effects. Landing CE_DRAIN or CE_MANIP through an overflow proc grants CE (see CombatEvents).
 */
public final class ModEffects {
    private ModEffects() {}

    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dorlero");

    /**
     * The supplier runs only when the register fires, so get() on these objects works only after
     * registration.
     */
    public static final RegistryObject<MobEffect> CE_DRAIN = EFFECTS.register("ce_drain", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x5B2C83) {});
    public static final RegistryObject<MobEffect> CE_MANIP = EFFECTS.register("ce_manip", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x2C5B83) {});
}
