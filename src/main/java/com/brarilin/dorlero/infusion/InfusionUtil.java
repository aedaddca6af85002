package com.brarilin.dorlero.infusion;

import com.brarilin.dorlero.util.EffectLookup;
import com.brarilin.dorlero.util.NbtKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The one-shot charge a potion leaves on a weapon. It lives in the stack's CHARGE compound: the
 * effects, where they came from and the apply mode, which starts at "target" for each new charge.
 */
public final class InfusionUtil {
    private InfusionUtil() {}

    private static final String CHARGE = "cwe_overflow_charge";
    private static final String SOURCE = "source";
    private static final String APPLY_MODE = "apply_mode";

    public static boolean hasCharge(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128425_(CHARGE, Tag.TAG_COMPOUND);
    }

    /**
     * Replaces any earlier charge. Effects whose kind is not registered are left out.
     */
    public static void writeCharge(ItemStack weapon, List<MobEffectInstance> effects, String source) {
        ListTag list = new ListTag();
        for (MobEffectInstance eff : effects) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(eff.m_19544_());
            if (id == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_(NbtKeys.EFFECT_ID, id.toString());
            t.m_128405_(NbtKeys.DURATION, eff.m_19557_());
            t.m_128405_(NbtKeys.LEVEL, eff.m_19564_());
            list.add(t);
        }
        CompoundTag charge = new CompoundTag();
        charge.m_128365_(NbtKeys.EFFECTS, list);
        charge.m_128359_(SOURCE, source);
        charge.m_128359_(APPLY_MODE, "target");
        weapon.m_41784_().m_128365_(CHARGE, charge);
    }

    /**
     * Empty when there is no charge; ids that no longer resolve are skipped.
     */
    public static List<MobEffectInstance> readChargeEffects(ItemStack weapon) {
        List<MobEffectInstance> out = new ArrayList<>();
        if (!hasCharge(weapon)) return out;
        for (Tag el : weapon.m_41783_().m_128469_(CHARGE).m_128437_(NbtKeys.EFFECTS, Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) el;
            MobEffect eff = EffectLookup.byId(t.m_128461_(NbtKeys.EFFECT_ID));
            if (eff == null) continue;
            out.add(new MobEffectInstance(eff, t.m_128451_(NbtKeys.DURATION), t.m_128451_(NbtKeys.LEVEL)));
        }
        return out;
    }

    public static String getApplyMode(ItemStack weapon) {
        if (!hasCharge(weapon)) return "target";
        CompoundTag charge = weapon.m_41783_().m_128469_(CHARGE);
        return "self".equals(charge.m_128461_(APPLY_MODE)) ? "self" : "target";
    }

    /**
     * Flips target and self on the charge and returns the new mode.
     */
    public static String toggleApplyMode(ItemStack weapon) {
        String next = "self".equals(getApplyMode(weapon)) ? "target" : "self";
        if (hasCharge(weapon)) weapon.m_41783_().m_128469_(CHARGE).m_128359_(APPLY_MODE, next);
        return next;
    }

    public static void clearCharge(ItemStack weapon) {
        CompoundTag tag = weapon.m_41783_();
        if (tag != null) tag.m_128473_(CHARGE);
    }

    /**
     * A stack whose potion effects are not empty.
     */
    public static boolean isLoadedVial(ItemStack stack) {
        return stack != null && !stack.m_41619_() && !PotionUtils.m_43547_(stack).isEmpty();
    }

    public static boolean canInfuseFromPotion(ItemStack stack) {
        return isLoadedVial(stack);
    }

    public static List<MobEffectInstance> readVial(ItemStack stack) {
        return PotionUtils.m_43547_(stack);
    }

    /**
     * The potion id in words ("minecraft:strong_poison" reads "Strong Poison"); without one, the
     * first effect's id; without effects, the stack's name.
     */
    public static String potionName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        ResourceLocation id = tag != null && tag.m_128441_("Potion") ? ResourceLocation.m_135820_(tag.m_128461_("Potion")) : null;
        if (id == null) {
            List<MobEffectInstance> effects = readVial(stack);
            id = effects.isEmpty() ? null : ForgeRegistries.MOB_EFFECTS.getKey(effects.get(0).m_19544_());
        }
        if (id == null) return stack.m_41786_().getString();
        StringBuilder b = new StringBuilder();
        for (String w : id.m_135815_().split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
}
