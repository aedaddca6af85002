// Stand-in for Minecraft's PotionUtils: a stack's potion effects, from its Potion id (a few vanilla potions) and CustomPotionEffects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class PotionUtils {
    /**
     * Only these ten vanilla potions are known, and any other Potion id adds no base effect.
     */
    private static final Map<String, String> POTIONS = Map.of("poison", "poison 900 0", "long_poison", "poison 1800 0", "strong_poison", "poison 432 1",
            "regeneration", "regeneration 900 0", "strong_regeneration", "regeneration 450 1", "swiftness", "speed 3600 0", "strong_swiftness", "speed 1800 1",
            "weakness", "weakness 1800 0", "healing", "instant_health 1 0", "harming", "instant_damage 1 0");

    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return out;
        ResourceLocation potion = ResourceLocation.m_135820_(tag.m_128461_("Potion"));
        // Potions outside the minecraft namespace add nothing here, whereas Minecraft looks every
        // id up in the potion registry.
        String p = potion != null && potion.getNamespace().equals("minecraft") ? POTIONS.get(potion.m_135815_()) : null;
        if (p != null) {
            String[] w = p.split(" ");
            out.add(new MobEffectInstance(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(w[0])), Integer.parseInt(w[1]), Integer.parseInt(w[2])));
        }
        for (Tag t : tag.m_128437_("CustomPotionEffects", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            MobEffect e = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(c.m_128461_("forge:id")));
            if (e != null) out.add(new MobEffectInstance(e, c.m_128451_("Duration"), c.m_128451_("Amplifier")));
        }
        return out;
    }
}
