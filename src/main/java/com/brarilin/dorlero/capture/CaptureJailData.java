/*
 * Keeps a per-server record of jailed players, saved with the world under DATA_NAME, and enforces
 * it on each tick. jailPlayer and release edit the byPlayer map. tick walks a copy of that map and
 * pulls online prisoners back into a horizontal circle around the jail center. It renews status
 * effects every 40 ticks and a tab-list countdown every 20 ticks, and calls releaseAndSendHome
 * once overworld game time reaches releaseAtGameTime. Release removes the effects and the tab
 * suffix, then moves the player to their respawn point or to the world spawn, with all times kept
 * in ticks of overworld game time.
 */
package com.brarilin.dorlero.capture;

import dorlero.net.Net;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

public final class CaptureJailData extends SavedData {
    /**
     * Storage key; get uses it to find the one instance kept in the overworld's data storage.
     */
    private static final String DATA_NAME = "al_capture_jails";
    
    // JJK effect ids
    private static final ResourceLocation EFFECT_CD_TIME =
            new ResourceLocation("jujutsucraft", "cooldown_time");
    private static final ResourceLocation EFFECT_CD_COMBAT =
            new ResourceLocation("jujutsucraft", "cooldown_time_combat");
    private static final ResourceLocation EFFECT_UNSTABLE =
            new ResourceLocation("jujutsucraft", "unstable");

    // cached lookups
    private static final Map<ResourceLocation, MobEffect> EFFECT_CACHE = new HashMap<>();

    /**
     * Looks up a registry effect once and reuses it. HashMap.computeIfAbsent stores nothing when
     * the lookup returns null, so an effect missing from the registry is looked up again on every
     * call, and callers must handle null.
     */
    private static MobEffect effect(ResourceLocation id) {
        return EFFECT_CACHE.computeIfAbsent(id, k -> ForgeRegistries.MOB_EFFECTS.getValue(k));
    }

    /**
     * Called every 40 ticks from tick. A duration of Integer.MAX_VALUE keeps the three
     * jujutsucraft effects running until clearJailJjkEffects removes them. cooldown_time_combat
     * uses amplifier 1 and the others use 0, and any effect the registry lacks is skipped.
     */
    private static void applyJailJjkEffects(ServerPlayer p) {
        p.m_21195_(MobEffects.f_19610_);
        int inf = Integer.MAX_VALUE;

        MobEffect cdTime = effect(EFFECT_CD_TIME);
        if (cdTime != null) p.m_7292_(new MobEffectInstance(cdTime, inf, 0, true, false, false));

        MobEffect cdCombat = effect(EFFECT_CD_COMBAT);
        if (cdCombat != null) p.m_7292_(new MobEffectInstance(cdCombat, inf, 1, true, false, false));

        MobEffect unstable = effect(EFFECT_UNSTABLE);
        if (unstable != null) p.m_7292_(new MobEffectInstance(unstable, inf, 0, true, false, false));
    }

    /**
     * Counterpart of applyJailJjkEffects, used on release; each lookup may be null, so each
     * removal is guarded.
     */
    private static void clearJailJjkEffects(ServerPlayer p) {
        MobEffect cdTime = effect(EFFECT_CD_TIME);
        if (cdTime != null) p.m_21195_(cdTime);

        MobEffect cdCombat = effect(EFFECT_CD_COMBAT);
        if (cdCombat != null) p.m_21195_(cdCombat);

        MobEffect unstable = effect(EFFECT_UNSTABLE);
        if (unstable != null) p.m_21195_(unstable);

        p.m_21195_(MobEffects.f_19610_);
    }

    /**
     * Renders seconds as minutes plus zero-padded seconds: 125 gives 2 and 5, so "2:05", and 59
     * gives "0:59". The only caller clamps the input to zero or more first.
     */
    private static String formatMmSs(int sec) {
        int m = sec / 60;
        int s = sec % 60;
        return m + ":" + (s < 10 ? "0" + s : "" + s);
    }

    /**
     * Persistent-data key that holds the tab name as it was before the first timer update. It
     * stays until clearTabTimer deletes it, so later updates append the suffix to this saved base
     * rather than stacking suffixes.
     */
    private static final String TAB_BASE_JSON_KEY = "al_jail_tab_base_json";

    /**
     * Adds/updates a suffix after the player's name in the TAB list: "<name> [m:ss]".
     * We store the original display component in player.getPersistentData() so we can restore it.
     *
     * The tab name accessors are looked up by reflection:
     * - Try getTabListDisplayName/setTabListDisplayName
     * - Fallback getPlayerListName/setPlayerListName
     */
    private static void updateTabTimer(ServerPlayer p, int remainingSeconds) {
        if (p == null) return;
        CompoundTag pd = p.getPersistentData();

        // Capture "base" name once (JSON)
        if (!pd.m_128441_(TAB_BASE_JSON_KEY)) {
            // Read only while no base is stored. A stored empty string marks that no name could be
            // read, and the code below then falls back to the profile name.
            Component base = getCurrentTabNameBestEffort(p);
            if (base != null) {
                try {
                    pd.m_128359_(TAB_BASE_JSON_KEY, Component.Serializer.m_130703_(base));
                } catch (Throwable ignored) {
                    // If serialize fails, we'll just not store it (still function)
                }
            } else {
                // Can't read current name; store empty and rebuild from profile name below
                pd.m_128359_(TAB_BASE_JSON_KEY, "");
            }
        }

        Component baseName = null;
        try {
            String json = pd.m_128461_(TAB_BASE_JSON_KEY);
            if (json != null && !json.isEmpty()) {
                baseName = Component.Serializer.m_130701_(json);
            }
        } catch (Throwable ignored) { }

        // Covers an empty marker, a missing key and a parse failure alike by using the bare
        // profile name.
        if (baseName == null) {
            baseName = Component.m_237113_(p.m_36316_().getName());
        }

        // Build: <baseName> [m:ss]
        Component newName = Component.m_237119_()
                .m_7220_(baseName)
                .m_7220_(Component.m_237113_(" [" + formatMmSs(Math.max(0, remainingSeconds)) + "]")
                        .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)));

        setTabNameBestEffort(p, newName);
    }

    /**
     * Restores the saved base name and deletes the key, so a later jailing captures a fresh base.
     * Without a usable saved name, it passes null to the setter.
     */
    private static void clearTabTimer(ServerPlayer p) {
        if (p == null) return;
        CompoundTag pd = p.getPersistentData();

        Component restore = null;
        try {
            if (pd.m_128441_(TAB_BASE_JSON_KEY)) {
                String json = pd.m_128461_(TAB_BASE_JSON_KEY);
                if (json != null && !json.isEmpty()) {
                    restore = Component.Serializer.m_130701_(json);
                }
            }
        } catch (Throwable ignored) { }

        // Removed before restoring, so the key is gone even when no setter is found.
        pd.m_128473_(TAB_BASE_JSON_KEY);

        if (restore != null) {
            setTabNameBestEffort(p, restore);
        } else {
            // If we can't restore, set null to let Minecraft use default (skin/team coloring)
            setTabNameBestEffort(p, null);
        }
    }

    /**
     * getMethod sees public methods of the runtime class and its supertypes. Any failure, or a
     * result that is not a Component, moves on to the next name; null means neither attempt
     * worked.
     */
    private static Component getCurrentTabNameBestEffort(ServerPlayer p) {
        // Try getTabListDisplayName first, then getPlayerListName.
        try {
            Method m = p.getClass().getMethod("getTabListDisplayName");
            Object out = m.invoke(p);
            if (out instanceof Component c) return c;
        } catch (Throwable ignored) { }

        try {
            Method m = p.getClass().getMethod("getPlayerListName");
            Object out = m.invoke(p);
            if (out instanceof Component c) return c;
        } catch (Throwable ignored) { }

        return null;
    }

    /**
     * Stops after the first setter that runs without throwing; if both fail, the tab name stays as
     * it was.
     */
    private static void setTabNameBestEffort(ServerPlayer p, Component name) {
        // Try setTabListDisplayName(Component), then fallback setPlayerListName(Component).
        try {
            Method m = p.getClass().getMethod("setTabListDisplayName", Component.class);
            m.invoke(p, name); // name may be null
            return;
        } catch (Throwable ignored) { }

        try {
            Method m = p.getClass().getMethod("setPlayerListName", Component.class);
            m.invoke(p, name); // name may be null
            return;
        } catch (Throwable ignored) { }
        // If neither method exists, we silently do nothing (mod-safe behavior).
    }

    /**
     * One prisoner's record. toTag and fromTag use the same keys (player, dim, x, y, z, r,
     * release), so an entry round-trips through the saved list; releaseAtGameTime is compared with
     * overworld game time.
     */
    public static final class JailEntry {
        public UUID playerId;
        public ResourceKey<Level> dim;
        public BlockPos center;
        public int radius;
        public long releaseAtGameTime; // Level.getGameTime()

        public CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("player", playerId);
            t.m_128359_("dim", dim.m_135782_().toString());
            t.m_128405_("x", center.m_123341_());
            t.m_128405_("y", center.m_123342_());
            t.m_128405_("z", center.m_123343_());
            t.m_128405_("r", radius);
            t.m_128356_("release", releaseAtGameTime);
            return t;
        }

        public static JailEntry fromTag(CompoundTag t) {
            JailEntry j = new JailEntry();
            j.playerId = t.m_128342_("player");
            // The dimension is stored as its location string and rebuilt here as a level key.
            j.dim = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(t.m_128461_("dim")));
            j.center = new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"));
            j.radius = t.m_128451_("r");
            j.releaseAtGameTime = t.m_128454_("release");
            return j;
        }
    }

    /**
     * Live prisoners keyed by player UUID; a player has at most one entry, and jailing them again
     * replaces it.
     */
    private final Map<UUID, JailEntry> byPlayer = new HashMap<>();

    /**
     * Asks the overworld's data storage for DATA_NAME, passing load for saved data and the
     * constructor for a fresh instance, so all callers on a server share one object. If
     * Level.f_46428_ yields no level, m_129783_ supplies it instead.
     */
    public static CaptureJailData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(CaptureJailData::load, CaptureJailData::new, DATA_NAME);
    }

    public static CaptureJailData load(CompoundTag tag) {
        CaptureJailData d = new CaptureJailData();
        // Only compound elements are read.
        ListTag list = tag.m_128437_("jails", Tag.TAG_COMPOUND);
        // Entries are keyed by their stored player id; if two share an id, the later one wins.
        for (Tag el : list) {
            JailEntry j = JailEntry.fromTag((CompoundTag) el);
            d.byPlayer.put(j.playerId, j);
        }
        return d;
    }

    /**
     * Writes every entry as a compound under "jails", the list that load reads back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (JailEntry j : byPlayer.values()) list.add(j.toTag());
        tag.m_128365_("jails", list);
        return tag;
    }

    /**
     * Whole seconds left, rounded down. With release at 1000 and time 961, 39 ticks remain, giving
     * 1; a time at or past release gives 0.
     */
    public int getRemainingSeconds(JailEntry j, long overworldGameTime) {
        long remainingTicks = j.releaseAtGameTime - overworldGameTime;
        if (remainingTicks <= 0) return 0;
        return (int)(remainingTicks / 20L);
    }
    
    /**
     * Skips offline prisoners. A prisoner whose time is up gets the clear call instead of a count
     * of 0.
     */
    public void broadcastJailTimes(MinecraftServer server, long overworldGameTime) {
        if (byPlayer.isEmpty()) return;

        for (JailEntry j : byPlayer.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(j.playerId);
            if (p == null) continue;

            int sec = getRemainingSeconds(j, overworldGameTime);
            if (sec <= 0) {
                // should already be released, but just in case:
                Net.clearJailTime(p);
                continue;
            }
            Net.sendJailTime(p, sec);
        }
    }

    public boolean isJailed(UUID id) {
        return byPlayer.containsKey(id);
    }

    public boolean isJailed(ServerPlayer p) {
        return isJailed(p.m_20148_());
    }

    /**
     * Returns null for a player with no entry.
     */
    public JailEntry get(UUID id) {
        return byPlayer.get(id);
    }

    /**
     * Replaces any earlier entry for the id. The radius is raised to at least 1, so 0 or a
     * negative value becomes 1.
     */
    public void jailPlayer(UUID id, ResourceKey<Level> dim, BlockPos center, int radius, long releaseAtGameTime) {
        JailEntry j = new JailEntry();
        j.playerId = id;
        j.dim = dim;
        j.center = center.m_7949_();
        j.radius = Math.max(1, radius);
        j.releaseAtGameTime = releaseAtGameTime;
        byPlayer.put(id, j);
        m_77762_();
    }

    /**
     * Only a real removal flags the data; an unknown id changes nothing.
     */
    public void release(UUID id) {
        if (byPlayer.remove(id) != null) m_77762_();
    }

    /** Enforces the prison; meant to be called every server tick. */
    public void tick(MinecraftServer server, long overworldGameTime) {
        // With an empty map there is nothing to enforce; the method also returns if the overworld
        // is not loaded.
        if (byPlayer.isEmpty()) return;

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;

        // Iterate copy to allow removal
        Iterator<Map.Entry<UUID, JailEntry>> it =
                new HashMap<>(byPlayer).entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, JailEntry> entry = it.next();
            JailEntry j = entry.getValue();
            UUID id = entry.getKey();

            // Time expired -> release. An offline player stays listed until back online, so the
            // release clears their effects and sends them home.
            if (overworldGameTime >= j.releaseAtGameTime && server.m_6846_().m_11259_(id) != null) {
                releaseAndSendHome(server, id, /*endGhostSession=*/true, /*notify=*/true);
                continue;
            }

            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue; // offline: effects don't matter while offline

            // Every 20 ticks, so once per second, the tab suffix is refreshed from the same
            // remaining-seconds value the client timer uses.
            if ((overworldGameTime % 20L) == 0L) {
                int sec = getRemainingSeconds(j, overworldGameTime);
                updateTabTimer(p, sec);
            }

            // If the jail's dimension is not loaded, the overworld is used as the teleport target.
            ServerLevel jailLevel = server.m_129880_(j.dim);
            if (jailLevel == null) jailLevel = overworld;

            // Teleport back into prison if outside radius or wrong dimension
            double targetX = j.center.m_123341_() + 0.5;
            double targetY = j.center.m_123342_() + 1.0;
            double targetZ = j.center.m_123343_() + 0.5;

            // A prisoner in another dimension is moved, and the rest of this tick's steps are
            // skipped, so effects and particles wait for a later tick.
            if (!p.m_9236_().m_46472_().equals(j.dim)) {
                p.m_8999_(jailLevel, targetX, targetY, targetZ, p.m_146908_(), p.m_146909_());
                continue;
            }

            // The distance is horizontal only and compared squared. With radius 3 and the player 2
            // and 2.5 blocks off, 4 + 6.25 = 10.25 exceeds 9, so the player is pulled back to one
            // block above the center.
            double dx = p.m_20185_() - targetX;
            double dz = p.m_20189_() - targetZ;
            double dist2 = dx * dx + dz * dz;
            double maxDist = j.radius;
            if (dist2 > maxDist * maxDist) {
                p.m_8999_(jailLevel, targetX, targetY, targetZ, p.m_146908_(), p.m_146909_());
            }
            
            // Keep prisoner mostly immobile
            if ((overworldGameTime % 40L) == 0L) {
                // Every 40 ticks, effects lasting 200 ticks are reapplied, so they are renewed
                // well before they run out; amplifiers 4, 3 and 1 are one below the levels shown
                // in game.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, true, false, false)); // slowness
                p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 200, 3, true, false, false)); // mining fatigue
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 1, true, false, false)); // weakness
                applyJailJjkEffects(p);

                // The ring is drawn at the same 40-tick pace, once for each online prisoner.
                spawnJailParticles(jailLevel, j.center, j.radius);
            }
        }
    }

    /**
     * Release a jailed player and return them to their bed/respawn point if possible.
     * Returns false if the player was not jailed.
     */
    public boolean releaseAndSendHome(MinecraftServer server, UUID playerId, boolean endGhostSession, boolean notify) {
        // Removes the entry first and flags the data, so the release holds even when the player is
        // offline. The cleanup and teleport below run only for an online player.
        if (server == null || playerId == null) return false;

        JailEntry removed = byPlayer.remove(playerId);
        if (removed == null) return false;
        m_77762_();

        // Optionally end the player's loot session via reflection
        if (endGhostSession) {
            // The loot session class is found by name at runtime, and its static method is invoked
            // with a null receiver; any failure, including an absent class, is ignored.
            try {
                Class<?> cls = Class.forName("com.brarilin.dorlero.loot.LootSessionManager");
                Method m = cls.getMethod("forceEndSessionNow", MinecraftServer.class, UUID.class);
                m.invoke(null, server, playerId);
            } catch (Throwable ignored) { }
        }

        ServerPlayer p = server.m_6846_().m_11259_(playerId);
        if (p == null) return true; // released, but player offline

        // Undoes what tick applied: the tab suffix, the three vanilla effects, the jujutsucraft
        // effects and the client timer.
        clearTabTimer(p);
        
        p.m_21195_(MobEffects.f_19597_);
        p.m_21195_(MobEffects.f_19599_);
        p.m_21195_(MobEffects.f_19613_);

        // blindness
        p.m_21195_(MobEffects.f_19610_);
        clearJailJjkEffects(p);
        Net.clearJailTime(p);

        // Teleport home: respawn point (null if none)
        BlockPos bed = p.m_8961_();
        ResourceKey<Level> bedDim = p.m_8963_();

        ServerLevel dest;
        BlockPos destPos;
        // The respawn point is used only when both its position and its dimension are set and that
        // level is loaded; otherwise the player goes to the world spawn.
        if (bed != null && bedDim != null && server.m_129880_(bedDim) != null) {
            dest = server.m_129880_(bedDim);
            destPos = bed;
        } else {
            dest = server.m_129783_(); // overworld
            destPos = dest.m_220360_(); // world spawn
        }

        // Centers the player on the block and lifts them slightly above it.
        p.m_8999_(dest, destPos.m_123341_() + 0.5, destPos.m_123342_() + 0.1, destPos.m_123343_() + 0.5,
                p.m_146908_(), p.m_146909_());

        if (notify) {
            p.m_5661_(Component.m_237113_("You have been released from captivity.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131136_(true)), false);
        }
        return true;
    }
    
    /**
     * Spaces points evenly on a circle just outside the radius. Radius 1 gives max(16, 8) = 16
     * points, and radius 5 gives 40 points on a circle of 5.05 around the block center.
     */
    private static void spawnJailParticles(ServerLevel level, BlockPos center, int radius) {
        // Simple ring of particles around the perimeter
        double cx = center.m_123341_() + 0.5;
        double y  = center.m_123342_() + 0.1;
        double cz = center.m_123343_() + 0.5;

        int steps = Math.max(16, radius * 8);
        double r = radius + 0.05;

        for (int i = 0; i < steps; i++) {
            double angle = (Math.PI * 2.0 * i) / steps;
            double x = cx + r * Math.cos(angle);
            double z = cz + r * Math.sin(angle);

            // One particle per point, with zero spread and zero speed.
            level.m_8767_(ParticleTypes.f_123745_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
    
}
