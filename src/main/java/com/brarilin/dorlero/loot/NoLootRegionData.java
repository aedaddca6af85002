/*
 * Holds an ordered list of boxes, each tied to one dimension and a LootPolicy, and answers which
 * policy applies at a position. Regions are loaded from and saved to an NBT list of flat
 * compounds, and Region.toTag and Region.fromTag handle each entry. Entries whose policy name does
 * not parse are dropped on load. policyAt walks the list in order and returns the policy of the
 * first region that contains the position, or FULL.
 */
package com.brarilin.dorlero.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Regions with their own loot policy, kept in the overworld's data storage. A position outside
 * every region is FULL; where regions overlap, the first listed wins.
 */
public final class NoLootRegionData extends SavedData {
    private static final String DATA_NAME = "al_noloot_regions";

    /**
     * A mutable axis-aligned box; fromTag keeps min at or below max on every axis, and contains
     * depends on that.
     */
    public static final class Region {
        public ResourceKey<Level> dim;
        public BlockPos min;
        public BlockPos max;
        public LootPolicy policy;

        /** Both corners count as inside. */
        public boolean contains(ResourceKey<Level> d, BlockPos p) {
            // Bounds are inclusive: with min x 0 and max x 5, x 5 is inside and x 6 is not. A
            // position in another dimension is never inside.
            return dim.equals(d)
                    && p.m_123341_() >= min.m_123341_() && p.m_123341_() <= max.m_123341_()
                    && p.m_123342_() >= min.m_123342_() && p.m_123342_() <= max.m_123342_()
                    && p.m_123343_() >= min.m_123343_() && p.m_123343_() <= max.m_123343_();
        }

        public CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("dim", dim.m_135782_().toString());
            t.m_128405_("x1", min.m_123341_());
            t.m_128405_("y1", min.m_123342_());
            t.m_128405_("z1", min.m_123343_());
            t.m_128405_("x2", max.m_123341_());
            t.m_128405_("y2", max.m_123342_());
            t.m_128405_("z2", max.m_123343_());
            t.m_128359_("policy", policy.name());
            return t;
        }

        /**
         * The corners may be given in any order. Returns null for a policy name that is not one of
         * LootPolicy's.
         */
        public static Region fromTag(CompoundTag t) {
            Region r = new Region();
            // An unknown policy name makes valueOf throw, and the whole region is skipped instead
            // of getting a default policy.
            try {
                r.policy = LootPolicy.valueOf(t.m_128461_("policy"));
            } catch (IllegalArgumentException e) {
                return null;
            }
            r.dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(t.m_128461_("dim")));
            int x1 = t.m_128451_("x1"), y1 = t.m_128451_("y1"), z1 = t.m_128451_("z1");
            int x2 = t.m_128451_("x2"), y2 = t.m_128451_("y2"), z2 = t.m_128451_("z2");
            // Taking the min and max per axis lets the corners come in any order: x1 8 and x2 3
            // give min x 3 and max x 8.
            r.min = new BlockPos(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
            r.max = new BlockPos(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
            return r;
        }
    }

    private final List<Region> regions = new ArrayList<>();

    public static NoLootRegionData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(NoLootRegionData::load, NoLootRegionData::new, DATA_NAME);
    }

    public static NoLootRegionData load(CompoundTag tag) {
        NoLootRegionData d = new NoLootRegionData();
        ListTag list = tag.m_128437_("regions", Tag.TAG_COMPOUND);
        for (Tag el : list) {
            Region r = Region.fromTag((CompoundTag) el);
            // A null from fromTag drops the entry, and a later save does not write it back.
            if (r != null) d.regions.add(r);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Region r : regions) list.add(r.toTag());
        tag.m_128365_("regions", list);
        return tag;
    }

    public LootPolicy policyAt(ResourceKey<Level> dim, BlockPos pos) {
        for (Region r : regions) {
            // Returns at the first region that contains the position; with no regions, or none
            // that contain it, the loop ends and FULL applies.
            if (r.contains(dim, pos)) return r.policy;
        }
        return LootPolicy.FULL;
    }
}
