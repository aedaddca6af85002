/*
 * Keeps a persisted count of lives lost per player UUID as SavedData. get fetches or creates the
 * shared instance from one level's data storage. load and m_7176_ turn it to and from an NBT list
 * of player and lost compounds. onHeadTaken adds one for the victim.
 */
package com.brarilin.dorlero.lives;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Counts, per victim UUID, the lives lost to a taken head. Stored in the overworld's data storage,
 * so every level shares it.
 */
public final class LifeSystemData extends SavedData {
    private static final String DATA_NAME = "al_life_system";

    private final Map<UUID, Integer> livesLost = new HashMap<>();

    public static LifeSystemData get(MinecraftServer server) {
        // Looks up the level under Level.f_46428_ and, if the server returns none for that key,
        // uses the level m_129783_ returns, so the data still has a storage.
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(LifeSystemData::load, LifeSystemData::new, DATA_NAME);
    }

    public static LifeSystemData load(CompoundTag tag) {
        LifeSystemData d = new LifeSystemData();
        // A missing lives list reads as empty, so a world without this file starts with no losses
        // recorded.
        ListTag list = tag.m_128437_("lives", Tag.TAG_COMPOUND);
        for (Tag el : list) {
            CompoundTag t = (CompoundTag) el;
            d.livesLost.put(t.m_128342_("player"), t.m_128451_("lost"));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Integer> e : livesLost.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("player", e.getKey());
            t.m_128405_("lost", e.getValue());
            list.add(t);
        }
        tag.m_128365_("lives", list);
        return tag;
    }

    /**
     * The victim loses one life. With no victim (offline when the head was given) nothing is
     * recorded.
     */
    public void onHeadTaken(ServerPlayer killer, @Nullable ServerPlayer victim) {
        if (victim == null) return;
        // merge starts an absent victim at 1 and otherwise adds 1; a victim at 2 becomes 3.
        livesLost.merge(victim.m_20148_(), 1, Integer::sum);
        m_77762_();
    }
}
