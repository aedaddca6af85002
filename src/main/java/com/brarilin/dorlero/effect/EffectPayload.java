package com.brarilin.dorlero.effect;

import com.brarilin.dorlero.util.NbtKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One overflow effect stored on a weapon under the ROOT compound: an entry of the effects list,
 * or the root itself when it holds an effect_id and no list.
 */
public final class EffectPayload {
    public String id;
    public int duration;
    public int level;
    public String applyTo;
    public int cd;
    public long lastProc;

    // The list entry this payload was read from, so writeAll keeps keys it does not know.
    private CompoundTag source;

    /**
     * The effects list wins over a single payload held at the root. A null root, or one with
     * neither, gives an empty list.
     */
    public static List<EffectPayload> readAll(CompoundTag root) {
        List<EffectPayload> out = new ArrayList<>();
        if (root == null) return out;
        if (root.m_128425_(NbtKeys.EFFECTS, Tag.TAG_LIST)) {
            for (Tag el : root.m_128437_(NbtKeys.EFFECTS, Tag.TAG_COMPOUND)) {
                EffectPayload p = read((CompoundTag) el);
                p.source = (CompoundTag) el;
                out.add(p);
            }
        } else if (root.m_128441_(NbtKeys.EFFECT_ID)) {
            out.add(read(root));
        }
        return out;
    }

    /**
     * Writes the payloads as the root's effects list. A single payload that was held at the root
     * moves into the list, so the root keeps one form.
     */
    public static void writeAll(CompoundTag root, List<EffectPayload> effects) {
        ListTag list = new ListTag();
        for (EffectPayload p : effects) {
            CompoundTag t = p.source != null ? p.source.copy() : new CompoundTag();
            t.m_128359_(NbtKeys.EFFECT_ID, p.id == null ? "" : p.id);
            t.m_128405_(NbtKeys.DURATION, p.duration);
            t.m_128405_(NbtKeys.LEVEL, p.level);
            t.m_128359_(NbtKeys.APPLY_TO, p.applyTo == null ? "target" : p.applyTo);
            t.m_128405_(NbtKeys.COOLDOWN_TICKS, p.cd);
            t.m_128356_(NbtKeys.LAST_PROC_GT, p.lastProc);
            list.add(t);
        }
        if (!root.m_128425_(NbtKeys.EFFECTS, Tag.TAG_LIST) && root.m_128441_(NbtKeys.EFFECT_ID)) {
            for (String k : new String[] { NbtKeys.EFFECT_ID, NbtKeys.DURATION, NbtKeys.LEVEL, NbtKeys.APPLY_TO, NbtKeys.COOLDOWN_TICKS, NbtKeys.LAST_PROC_GT }) {
                root.m_128473_(k);
            }
        }
        root.m_128365_(NbtKeys.EFFECTS, list);
    }

    private static EffectPayload read(CompoundTag t) {
        EffectPayload p = new EffectPayload();
        p.id = t.m_128461_(NbtKeys.EFFECT_ID);
        p.duration = t.m_128451_(NbtKeys.DURATION);
        p.level = t.m_128451_(NbtKeys.LEVEL);
        p.applyTo = t.m_128441_(NbtKeys.APPLY_TO) ? t.m_128461_(NbtKeys.APPLY_TO) : "target";
        p.cd = t.m_128451_(NbtKeys.COOLDOWN_TICKS);
        p.lastProc = t.m_128454_(NbtKeys.LAST_PROC_GT);
        return p;
    }
}
