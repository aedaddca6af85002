// Stand-in for Minecraft's MobEffects: a few vanilla effects in the registry; those the mod names also as fields.
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19597_ = reg("slowness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19599_ = reg("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19610_ = reg("blindness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19613_ = reg("weakness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19619_ = reg("invisibility", MobEffectCategory.BENEFICIAL);

    static {
        for (String s : new String[] { "poison", "wither", "nausea", "hunger", "instant_damage" }) reg(s, MobEffectCategory.HARMFUL);
        for (String s : new String[] { "speed", "strength", "regeneration", "resistance", "fire_resistance", "instant_health" }) reg(s, MobEffectCategory.BENEFICIAL);
    }

    /**
     * Each effect gets color 0 here, while Minecraft gives each effect its own color.
     */
    private static MobEffect reg(String name, MobEffectCategory category) { return ForgeRegistries.MOB_EFFECTS.register("minecraft:" + name, new MobEffect(category, 0) {}); }
}
