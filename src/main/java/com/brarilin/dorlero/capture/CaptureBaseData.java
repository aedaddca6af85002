/*
 * Saved world data holding the capture bases, keyed by an ever-growing id, plus the escort
 * settings: leash range, escort timeout, whether and to whom captures are announced, whether the
 * tether is used up, and jail length. load rebuilds it from NBT and m_7176_ writes back the same
 * keys. Each setter, addBase, and a removeBase that finds its id call m_77762_ so the storage
 * saves the change. The escort manager reads the bases through all() and the settings through the
 * getters.
 */
package com.brarilin.dorlero.capture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Faction bases that complete a capture escort, and the escort settings. get() always stores it
 * in the overworld's data storage, so every level shares one instance.
 */
public final class CaptureBaseData extends SavedData {
    /**
     * The name the data storage files this under; a different name makes get() start from fresh
     * defaults instead of the saved data.
     */
    private static final String DATA_NAME = "al_capture_bases";

    /**
     * Who hears a capture announcement; it is saved by its name().
     */
    public enum Audience { ALL, RIVAL_ONLY }

    /**
     * A plain mutable record; toTag and fromTag use the same short keys and store the dimension as
     * its id string.
     */
    public static final class Base {
        public int id;
        public String factionKey;
        public ResourceKey<Level> dim;
        public BlockPos center;
        public int radius;
        public String name;

        public CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", id);
            t.m_128359_("faction", factionKey);
            t.m_128359_("dim", dim.m_135782_().toString());
            t.m_128405_("x", center.m_123341_());
            t.m_128405_("y", center.m_123342_());
            t.m_128405_("z", center.m_123343_());
            t.m_128405_("r", radius);
            t.m_128359_("name", name);
            return t;
        }

        public static Base fromTag(CompoundTag t) {
            Base b = new Base();
            b.id = t.m_128451_("id");
            b.factionKey = t.m_128461_("faction");
            b.dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(t.m_128461_("dim")));
            b.center = new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"));
            b.radius = t.m_128451_("r");
            b.name = t.m_128461_("name");
            return b;
        }
    }

    // id -> base; a TreeMap keeps all() in id order
    private final Map<Integer, Base> bases = new TreeMap<>();
    /**
     * The id the next base gets. It only grows, so a removed base's id is never reused.
     */
    private int nextId = 1;

    private double leashRange = 10.0;
    private int maxEscortSeconds = 120; // 0: no timeout
    private boolean announceEnabled = true;
    private Audience announceAudience = Audience.ALL;
    private boolean consumeItemOnSuccess = true;
    private int jailSeconds = 300; // 0: no jail

    public static CaptureBaseData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129880_(Level.f_46428_);
        if (overworld == null) overworld = level.m_7654_().m_129783_();
        // Loads the saved copy when one exists; otherwise it creates one with all defaults and no
        // bases.
        return overworld.m_8895_().m_164861_(CaptureBaseData::load, CaptureBaseData::new, DATA_NAME);
    }

    /**
     * Settings missing from the tag keep their defaults.
     */
    public static CaptureBaseData load(CompoundTag tag) {
        CaptureBaseData d = new CaptureBaseData();
        ListTag list = tag.m_128437_("bases", Tag.TAG_COMPOUND);
        for (Tag el : list) {
            Base b = Base.fromTag((CompoundTag) el);
            d.bases.put(b.id, b);
            // Keeps nextId above the highest loaded id; bases 3 and 7 leave it at least 8, even
            // without a stored counter.
            d.nextId = Math.max(d.nextId, b.id + 1);
        }
        // Taken as a maximum, not assigned, so a stored counter lower than a loaded id cannot make
        // addBase reuse that id.
        if (tag.m_128441_("nextId")) d.nextId = Math.max(d.nextId, tag.m_128451_("nextId"));
        if (tag.m_128441_("leash")) d.leashRange = tag.m_128459_("leash");
        if (tag.m_128441_("maxEscortSeconds")) d.maxEscortSeconds = tag.m_128451_("maxEscortSeconds");
        if (tag.m_128441_("announce")) d.announceEnabled = tag.m_128471_("announce");
        if (tag.m_128441_("audience")) {
            // Any stored audience other than exactly RIVAL_ONLY reads as ALL.
            d.announceAudience = "RIVAL_ONLY".equals(tag.m_128461_("audience")) ? Audience.RIVAL_ONLY : Audience.ALL;
        }
        if (tag.m_128441_("consume")) d.consumeItemOnSuccess = tag.m_128471_("consume");
        if (tag.m_128441_("jailSeconds")) d.jailSeconds = tag.m_128451_("jailSeconds");
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Base b : bases.values()) list.add(b.toTag());
        tag.m_128365_("bases", list);
        tag.m_128405_("nextId", nextId);
        tag.m_128347_("leash", leashRange);
        tag.m_128405_("maxEscortSeconds", maxEscortSeconds);
        tag.m_128379_("announce", announceEnabled);
        tag.m_128359_("audience", announceAudience.name());
        tag.m_128379_("consume", consumeItemOnSuccess);
        tag.m_128405_("jailSeconds", jailSeconds);
        return tag;
    }

    public Base addBase(String factionKey, ResourceKey<Level> dim, BlockPos center, int radius, String name) {
        Base b = new Base();
        // Post-increment: on fresh data the first base gets id 1 and nextId becomes 2.
        b.id = nextId++;
        b.factionKey = factionKey;
        b.dim = dim;
        b.center = center.m_7949_();
        b.radius = radius;
        b.name = name;
        bases.put(b.id, b);
        m_77762_();
        return b;
    }

    public boolean removeBase(int id) {
        // Returns false, and leaves the data unmarked, when no base has this id.
        if (bases.remove(id) == null) return false;
        m_77762_();
        return true;
    }

    public List<Base> all() {
        // A new list in id order, so callers may iterate it while bases are added or removed; the
        // Base objects in it are the stored ones.
        return new ArrayList<>(bases.values());
    }

    public double getLeashRange() { return leashRange; }
    /**
     * No range check in any setter here; each value is stored and saved as given.
     */
    public void setLeashRange(double r) { leashRange = r; m_77762_(); }

    public int getMaxEscortSeconds() { return maxEscortSeconds; }
    public void setMaxEscortSeconds(int s) { maxEscortSeconds = s; m_77762_(); }

    public boolean isAnnounceEnabled() { return announceEnabled; }
    public void setAnnounceEnabled(boolean on) { announceEnabled = on; m_77762_(); }

    public Audience getAnnounceAudience() { return announceAudience; }
    public void setAnnounceAudience(Audience a) { announceAudience = a; m_77762_(); }

    public boolean isConsumeItemOnSuccess() { return consumeItemOnSuccess; }
    public void setConsumeItemOnSuccess(boolean on) { consumeItemOnSuccess = on; m_77762_(); }

    public int getJailSeconds() { return jailSeconds; }
    public void setJailSeconds(int s) { jailSeconds = s; m_77762_(); }
}
