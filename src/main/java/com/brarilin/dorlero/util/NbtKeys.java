/*
 * Holds NBT key names and helpers for the compound kept under ROOT in an item stack's tag. root
 * attaches that compound at once, while rootForEdit followed by commitRoot lets a caller build a
 * compound and store it in one step. clear removes it. hasPayload and hasPermanentEffects test
 * whether a stack carries effect data, either under ROOT or in list locations outside it.
 */
package com.brarilin.dorlero.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NbtKeys {
    private NbtKeys() {}

    /**
     * Key of the mod's compound inside a stack's tag; the helpers below read or write under it.
     */
    public static final String ROOT = "cwe";
    public static final String EFFECTS = "effects";
    public static final String EFFECT_ID = "effect_id";
    public static final String DURATION = "duration";
    public static final String LEVEL = "level";
    public static final String CHANCE = "chance";
    public static final String APPLY_TO = "apply_to";
    public static final String COOLDOWN_TICKS = "cd";
    public static final String LAST_PROC_GT = "last_proc";
    public static final String PLAYER_AURA_ENABLED = "AuraEnabled";
    public static final String PLAYER_AURA_FP_OFF = "AuraFirstPersonOff";
    public static final String AURA_PARTICLE_MODE = "aura_particle_mode";
    public static final String AURA_DUST_R = "aura_dust_r";
    public static final String AURA_DUST_G = "aura_dust_g";
    public static final String AURA_DUST_B = "aura_dust_b";
    public static final String AURA_DUST_SCALE = "aura_dust_scale";
    public static final String AURA_BLOCK_ID = "aura_block_id";
    public static final String AURA_ITEM_ID = "aura_item_id";

    /**
     * PARTICLE and AURA_PARTICLE hold the same string, so within any one compound they address the
     * same key.
     */
    public static final String PARTICLE = "particle";
    public static final String AURA = "aura";
    public static final String AURA_PARTICLE = "particle";
    public static final String AURA_COUNT = "count";
    public static final String AURA_RADIUS = "radius";
    public static final String AURA_Y = "y_offset";
    public static final String AURA_SPIN = "spin_speed";
    public static final String AURA_JITTER = "jitter";
    public static final String AURA_PERIOD = "period";
    public static final String AURA_MODE = "aura_mode";
    public static final String AURA_STYLE = "aura_style";
    public static final String AURA_SPEED = "aura_speed";
    public static final String AURA_CHANCE = "aura_chance";
    public static final String SCROLL_PRESETS = "scroll_presets";
    public static final String SCROLL_INDEX = "cwe_preset_idx";
    public static final String SCROLL_SEALED = "sealed";
    public static final String SCROLL_BLUEPRINT = "scroll_blueprint";
    public static final String AURA_LOCK = "aura_lock";

    public static final String SKILL_ID = "skill_id";
    public static final String SKILL_CD_TICKS = "skill_cd";
    public static final String SKILL_LAST_USED = "skill_last_used";

    public static final String PLAYER_SHOCK_PENDING = "shock_pending";
    public static final String PLAYER_SHOCK_STARTED_AT = "shock_started_at";

    /**
     * Uses m_41784_, so a stack without a tag gets one. The compound is put back under ROOT even
     * when it was just created, so even a read leaves an empty ROOT compound on the stack.
     */
    public static CompoundTag root(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag root = tag.m_128425_(ROOT, Tag.TAG_COMPOUND) ? tag.m_128469_(ROOT) : new CompoundTag();
        tag.m_128365_(ROOT, root);
        return root;
    }
    /**
     * Unlike root, a missing ROOT yields a new compound that is not stored. It reaches the stack
     * only when passed to commitRoot, so an edit that is never committed leaves the stack
     * unchanged.
     */
    public static CompoundTag rootForEdit(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128425_(ROOT, Tag.TAG_COMPOUND)) return tag.m_128469_(ROOT);
        return new CompoundTag();
    }
    public static void commitRoot(ItemStack stack, CompoundTag newRoot) {
        stack.m_41784_().m_128365_(ROOT, newRoot);
    }
    /**
     * m_41783_ may return null here, so a stack without a tag is left alone. Keys outside ROOT,
     * such as cwe_effects, stay in place.
     */
    public static void clear(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) tag.m_128473_(ROOT);
    }

    /**
     * Makes the same checks as hasPermanentEffects and also accepts an AURA compound under ROOT. A
     * stack whose ROOT holds only AURA returns true here but false there, so the anvil repair
     * skips it.
     */
    public static boolean hasPayload(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        if (tag.m_128425_(ROOT, Tag.TAG_COMPOUND)) {
            CompoundTag cwe = tag.m_128469_(ROOT);
            // Under ROOT any one key is enough and its value is not read. EFFECTS and AURA must
            // also have the checked tag type.
            if (cwe.m_128425_(EFFECTS, Tag.TAG_LIST)) return true;
            if (cwe.m_128441_(EFFECT_ID)) return true;
            if (cwe.m_128441_(LEVEL)) return true;
            if (cwe.m_128441_(DURATION)) return true;
            if (cwe.m_128441_(CHANCE)) return true;
            if (cwe.m_128441_(APPLY_TO)) return true;
            if (cwe.m_128441_(COOLDOWN_TICKS)) return true;
            if (cwe.m_128441_(LAST_PROC_GT)) return true;
            if (cwe.m_128425_(AURA, Tag.TAG_COMPOUND)) return true;
        }
        // Lists outside ROOT also count: cwe_effects, a top-level effects list, or an effects list
        // inside dorlero.
        if (tag.m_128425_("cwe_effects", Tag.TAG_LIST)) return true;
        if (tag.m_128425_("effects", Tag.TAG_LIST)) return true;
        if (tag.m_128425_("dorlero", Tag.TAG_COMPOUND)) {
            CompoundTag r = tag.m_128469_("dorlero");
            if (r.m_128425_("effects", Tag.TAG_LIST)) return true;
        }
        return false;
    }

    /**
     * Returns true at the first match, in this order: ROOT's keys, then cwe_effects, then a
     * top-level effects list, then dorlero's effects list. A null or m_41619_ stack, or one with
     * no tag, returns false.
     */
    public static boolean hasPermanentEffects(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        if (tag.m_128425_(ROOT, Tag.TAG_COMPOUND)) {
            CompoundTag cwe = tag.m_128469_(ROOT);
            if (cwe.m_128425_(EFFECTS, Tag.TAG_LIST)) return true;
            if (cwe.m_128441_(EFFECT_ID)) return true;
            if (cwe.m_128441_(LEVEL)) return true;
            if (cwe.m_128441_(DURATION)) return true;
            if (cwe.m_128441_(CHANCE)) return true;
            if (cwe.m_128441_(APPLY_TO)) return true;
            if (cwe.m_128441_(COOLDOWN_TICKS)) return true;
            if (cwe.m_128441_(LAST_PROC_GT)) return true;
        }
        if (tag.m_128425_("cwe_effects", Tag.TAG_LIST)) return true;
        if (tag.m_128425_("effects", Tag.TAG_LIST)) return true;
        if (tag.m_128425_("dorlero", Tag.TAG_COMPOUND)) {
            CompoundTag r = tag.m_128469_("dorlero");
            if (r.m_128425_("effects", Tag.TAG_LIST)) return true;
        }
        return false;
    }
}
