/*
 * Runs the PvP "ghost" death flow: a lethal player-on-player hit moves the victim's inventory into
 * a LootSession, places a gravestone, and lets the killer loot it for a limited time while the
 * victim respawns as a ghost at the grave. All state lives in static in-memory maps keyed by
 * player UUID: sessions by victim and by killer, pending deaths between the damage and the
 * respawn, revive channels, and expiry overrides for revive or escort pauses. Forge events drive
 * each stage in order: lethal damage starts the session, drops are cleared, respawn applies the
 * ghost state, and each server tick shows timers, expires sessions and advances revives. Every
 * ending passes through finalizeSession, which restores the victim, returns or drops the loot, may
 * award the killer a head depending on the region policy and end reason, and removes the
 * gravestone and map entries.
 */
package com.brarilin.dorlero.loot;

import com.brarilin.dorlero.bridge.BountyApiBridge;
import com.brarilin.dorlero.capture.CaptureEscortManager;
import com.brarilin.dorlero.gui.LootContainerMenu;
import com.brarilin.dorlero.lives.LifeSystemData;
import com.brarilin.dorlero.registry.ModBlocks;
import com.brarilin.apyik.dorlero.loot.LootSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every handler is static and registered on the Forge bus, so the maps below are shared by all
 * events in the server process.
 */
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LootSessionManager {

    /**
     * The same LootSession object is put into both maps; byKiller holds one session per killer, so
     * a later put for the same killer replaces the earlier mapping.
     */
    private static final Map<UUID, LootSession> byVictim = new HashMap<>(); // victimId -> session
    private static final Map<UUID, LootSession> byKiller = new HashMap<>(); // killerId -> session

    /**
     * Scoreboard team that ghosts are moved onto; applyGhostState creates it on first use.
     */
    private static final String GHOST_TEAM_ID = "al_ghost";

    /**
     * Persistent-data flag that makes BountyApiBridge.onElimination fire at most once until
     * finalizeSession clears it.
     */
    private static final String ELIM_FLAG = "cd_bounty_elim_fired";
    /**
     * Stores the tick of the last head award for a victim, so giveHeadTo and giveHeadImmediate
     * give at most one head within the same tick.
     */
    private static final String HEAD_GUARD_TICK = "cd_bounty_head_tick";

    /**
     * Set by onLethalPvpDamage and consumed by onDeath or onRespawn; it suppresses ghost mode for
     * one death.
     */
    private static final String SKIP_GHOST_ONCE = "al_skip_ghost_once";

    /**
     * Only EXPIRE warps the victim to the respawn point and can grant a head in finalizeSession;
     * the other two reasons just restore the victim in place.
     */
    private enum EndReason { EXPIRE, ALLY_REVIVE, ADMIN_RELEASE }

    // PvP lethal-damage bridge
    private static final class PendingPvpDeath {
        /**
         * Links a lethal hit to the later respawn; onRespawn applies ghost mode only if this entry
         * and a session both exist.
         */
        final UUID killerId;
        final long tick;
        PendingPvpDeath(UUID killerId, long tick) { this.killerId = killerId; this.tick = tick; }
    }
    private static final Map<UUID, PendingPvpDeath> PENDING_PVP_DEATH = new HashMap<>();
    /**
     * 200 ticks, about 10 seconds; older entries are dropped by the server tick sweep.
     */
    private static final long PENDING_MAX_AGE_TICKS = 20L * 10L;

    // Gravestone lifetime
    private static final int SESSION_DURATION_TICKS = 20 * 15; // 15 seconds

    // Revive (10 seconds)
    private static final int REVIVE_DURATION_TICKS = 20 * 10;
    /**
     * A channel that started at tick 1000 with 200 required ticks is canceled once the tick passes
     * 1300.
     */
    private static final int REVIVE_TIMEOUT_EXTRA = 20 * 5;              // cancel if stalled too long past expected finish
    /**
     * Used both as a block distance from the anchor and squared (6.25) for the reviver-to-victim
     * distance check.
     */
    private static final double REVIVE_RADIUS = 2.5;

    @SuppressWarnings("unused")
    private static final boolean REVIVE_GRANTS_HEAD = false;

    /**
     * One in-progress revive; the victim's ghost timer stays frozen while it sits in
     * ACTIVE_REVIVES.
     */
    private static final class ReviveChannel {
        final UUID victimId;
        final UUID reviverId;
        final long startedTick;
        final long requiredTicks;
        final ResourceKey<Level> anchorDim;
        final BlockPos anchor; // fixed spot the revive is "anchored" at
        /**
         * Restored by resumeGhostTimerAndNotify when the channel is canceled instead of completed.
         */
        final long pausedGhostRemaining; // remaining ghost time captured when revive starts

        ReviveChannel(UUID v, UUID r, long start, long req, ResourceKey<Level> dim, BlockPos pos, long remaining) {
            this.victimId = v; this.reviverId = r; this.startedTick = start; this.requiredTicks = req;
            this.anchorDim = dim; this.anchor = pos.m_7949_(); this.pausedGhostRemaining = remaining;
        }
    }
    /**
     * Keyed by victim; REVIVER_TO_VICTIM below is the reverse index, and every removal here is
     * paired with one there, with cleanupReviveMaps dropping any pair that falls out of step.
     */
    private static final Map<UUID, ReviveChannel> ACTIVE_REVIVES = new HashMap<>();
    private static final Map<UUID, UUID> REVIVER_TO_VICTIM = new HashMap<>();

    // victimId -> overridden expiry tick (Long.MAX_VALUE while paused)
    private static final Map<UUID, Long> EXPIRY_OVERRIDE = new HashMap<>();

    /**
     * Killer UUID to the tick of the last tryOpen attempt, used as a 5-tick throttle.
     */
    private static final Map<UUID, Long> lastOpenAttemptTick = new HashMap<>();

    // victimId -> remaining ghost ticks while the escort pauses the timer
    private static final Map<UUID, Long> ESCORT_PAUSED_REMAINING = new HashMap<>();

    // === Ghost-effects config (jackpot handled locally) ===
    private static final ResourceLocation EFFECT_CD_TIME = new ResourceLocation("jujutsucraft", "cooldown_time");
    /**
     * Effects from the other mod are referenced only by id and resolved through the registry, so
     * they do nothing when that mod's effects are not registered.
     */
    private static final ResourceLocation EFFECT_CD_COMBAT = new ResourceLocation("jujutsucraft", "cooldown_time_combat");
    private static final ResourceLocation EFFECT_UNSTABLE = new ResourceLocation("jujutsucraft", "unstable");
    /**
     * This effect is never applied here; ghosts have it stripped each tick and when ghost state is
     * applied.
     */
    private static final ResourceLocation EFFECT_JACKPOT = new ResourceLocation("jujutsucraft", "jackpot");
    private static final ResourceLocation EFFECT_COMEDIAN = new ResourceLocation("jujutsucraft", "comedian");
    private static final ResourceLocation EFFECT_CANCEL_CT = new ResourceLocation("jujutsucraft", "cancel_cursed_technique");

    /**
     * Technique ids are read as doubles, so matches use a 0.0001 tolerance instead of equality.
     */
    private static final double TECH_TAKABA = 17.0;
    private static final double TECH_HAKARI = 29.0;

    // Cache
    private static final Map<ResourceLocation, MobEffect> EFFECT_CACHE = new HashMap<>();

    /**
     * Registry id of the item that starts an escort in place of a revive.
     */
    private static final ResourceLocation CAPTURE_ITEM_ID = new ResourceLocation("dorlero", "capture_tether");

    /**
     * Returns null when the id is not in the effect registry; callers check for that.
     */
    private static MobEffect effect(ResourceLocation id) {
        return EFFECT_CACHE.computeIfAbsent(id, k -> ForgeRegistries.MOB_EFFECTS.getValue(k));
    }

    /**
     * False both when the effect is unregistered and when the player lacks it.
     */
    private static boolean hasEffect(ServerPlayer p, ResourceLocation id) {
        MobEffect ef = effect(id);
        return (ef != null) && p.m_21023_(ef);
    }

    /**
     * Does nothing when the effect id is not registered.
     */
    private static void removeEffectSafe(ServerPlayer p, ResourceLocation id) {
        MobEffect ef = effect(id);
        if (ef != null) p.m_21195_(ef);
    }

    // === Region policy helpers ===
    private static boolean isLootEnabledAt(ServerPlayer p) {
        // Loot is on only in FULL or LOOT_ONLY regions, judged at the player's current dimension
        // and block position.
        var policy = NoLootRegionData
                .get(p.f_8924_)
                .policyAt(p.m_9236_().m_46472_(), p.m_20183_());
        return policy == LootPolicy.FULL
                || policy == LootPolicy.LOOT_ONLY;
    }

    /**
     * True for VANILLA and HEAD_ONLY; onLethalPvpDamage uses this together with isLootEnabledAt,
     * so only FULL and LOOT_ONLY pass there.
     */
    private static boolean isVanillaAt(ServerPlayer p) {
        var policy = NoLootRegionData
                .get(p.f_8924_)
                .policyAt(p.m_9236_().m_46472_(), p.m_20183_());
        return policy == LootPolicy.VANILLA
                || policy == LootPolicy.HEAD_ONLY;
    }

    @Nullable
    private static ServerPlayer attackingPlayer(DamageSource src) {
        // Resolves the responsible player in order: the causing entity, a projectile's owner, then
        // the owner of a tamed or owned causing or direct entity; anything else yields null.
        Entity attacker = src.m_7639_();
        if (attacker instanceof ServerPlayer sp) return sp;

        Entity direct = src.m_7640_();
        if (direct instanceof Projectile proj && proj.m_19749_() instanceof ServerPlayer sp2) return sp2;

        if (attacker instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer sp3) return sp3;
        if (direct instanceof OwnableEntity ownable2 && ownable2.m_269323_() instanceof ServerPlayer sp4) return sp4;

        return null;
    }

    private static boolean headAlreadyGivenThisTick(ServerPlayer victim, long nowTick) {
        // A head counts as already given only when the stored tick equals nowTick exactly, so the
        // guard lasts one tick.
        return victim.getPersistentData().m_128454_(HEAD_GUARD_TICK) == nowTick;
    }

    private static void markHeadGivenThisTick(ServerPlayer victim, long nowTick) {
        victim.getPersistentData().m_128356_(HEAD_GUARD_TICK, nowTick);
    }

    private LootSessionManager() {}

    // --------- JJK integration helpers (capability-based, via reflection)

    @Nullable
    private static Double readJjkTechniqueId(ServerPlayer p) {
        // Reads the technique through the other mod's player capability by reflection; any
        // failure, such as a missing class or field, lands in the catch and yields null.
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");

            // grab the public static Capability instance:
            Field capField = vars.getField("PLAYER_VARIABLES_CAPABILITY");
            Object capObj = capField.get(null);
            // A field value that is not a Capability means the layout differs, so the lookup gives
            // up.
            if (!(capObj instanceof Capability<?> cap)) return null;

            @SuppressWarnings("unchecked")
            Capability<Object> typedCap =
                    (Capability<Object>) cap;

            // read PlayerCurseTechnique from cap instance
            Object playerVars = p.getCapability(typedCap, null).orElse(null);
            if (playerVars == null) return null;

            // The field is looked up on the runtime class of the capability value, so only a
            // public field with this name is found.
            Field techField = playerVars.getClass().getField("PlayerCurseTechnique");
            Object val = techField.get(playerVars);
            if (val instanceof Double d) return d;
            // Other Number types are widened; a non-numeric value falls through to null.
            if (val instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) { }
        return null;
    }

    private static boolean isTakaba(ServerPlayer p) {
        // The technique id decides first; when it is missing or different, the player's m_19880_
        // set is checked for any of three names.
        Double id = readJjkTechniqueId(p);
        if (id != null && Math.abs(id - TECH_TAKABA) < 0.0001) return true;
        return p.m_19880_().contains("tech_takaba") || p.m_19880_().contains("tech_tanaka") || p.m_19880_().contains("tech_takaba_k");
    }

    // --------- Public helper for admin release ---------

    public static boolean forceEndSessionNow(MinecraftServer server, UUID victimId) {
        // Ends the victim's session as ADMIN_RELEASE: loot is returned and the victim revived in
        // place, but no head is granted and no warp happens; false when there is no session.
        if (server == null || victimId == null) return false;
        LootSession s = byVictim.get(victimId);
        if (s == null) return false;

        finalizeSession(server, s, EndReason.ADMIN_RELEASE);
        return true;
    }

    // --------- PvP death hooks (defer until VANILLA death clears) ---------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLethalPvpDamage(LivingDamageEvent e) {
        // HIGHEST priority so the session is set up before other listeners handle this damage
        // event.
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        if (victim.m_9236_().f_46443_) return;

        ServerPlayer killer = attackingPlayer(e.getSource());
        // Self-inflicted hits and non-player sources never start a loot session.
        if (killer == null || killer.m_20148_().equals(victim.m_20148_())) return;

        // only where the region allows looting
        if (isVanillaAt(victim) || !isLootEnabledAt(victim)) return;

        // Example: health 6 and damage 8 gives -2, lethal; damage 6 gives exactly 0, also lethal;
        // damage 5 leaves 1 and returns.
        float wouldBe = victim.m_21223_() - e.getAmount();
        if (wouldBe > 0.0f) return; // not lethal

        long nowTick = victim.f_8924_.m_129921_();

        // Takaba with Comedian active skips ghost mode once
        if (hasEffect(victim, EFFECT_COMEDIAN) && isTakaba(victim)) {
            victim.getPersistentData().m_128379_(SKIP_GHOST_ONCE, true);
            return;
        }

        // Further lethal hits in the same death, or a player already a ghost, must not start a
        // second session.
        if (PENDING_PVP_DEATH.containsKey(victim.m_20148_()) || byVictim.containsKey(victim.m_20148_())) return;

        // Start gravestone now; finish after vanilla death.
        startLootSessionPendingDeath(victim, killer, nowTick);
        PENDING_PVP_DEATH.put(victim.m_20148_(), new PendingPvpDeath(killer.m_20148_(), nowTick));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Runs after onLethalPvpDamage for the same death; it grants heads where loot is off and
        // drops pending entries that will not become ghosts.
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;

        // Respect one-shot skip flag from onLethalPvpDamage
        if (victim.getPersistentData().m_128471_(SKIP_GHOST_ONCE)) {
            // With the flag set, onLethalPvpDamage returned before creating a session, so only the
            // flag and any pending entry need clearing.
            victim.getPersistentData().m_128473_(SKIP_GHOST_ONCE);
            PENDING_PVP_DEATH.remove(victim.m_20148_());
            return;
        }

        var server = victim.f_8924_;
        var policy = NoLootRegionData
                .get(server).policyAt(victim.m_9236_().m_46472_(), victim.m_20183_());
        // Policy at the death spot: FULL enables both loot and head, LOOT_ONLY only loot,
        // HEAD_ONLY only the head.
        boolean lootEnabled = (policy == LootPolicy.FULL
                || policy == LootPolicy.LOOT_ONLY);
        boolean headEnabled = (policy == LootPolicy.FULL
                || policy == LootPolicy.HEAD_ONLY);

        if (!lootEnabled) {
            ServerPlayer killer = attackingPlayer(e.getSource());
            // Example: in a HEAD_ONLY region loot is off and heads are on, so a player killer gets
            // the head now, since no session exists to grant it later.
            if (headEnabled && killer != null && !killer.m_20148_().equals(victim.m_20148_())) {
                giveHeadImmediate(killer, victim);
            }
            PENDING_PVP_DEATH.remove(victim.m_20148_());
            return;
        }

        var level = victim.m_9236_();
        // Reads the keep-inventory game rule; isPvP checks only the causing entity, not projectile
        // or pet owners.
        boolean keepInv = level.m_46469_().m_46207_(GameRules.f_46133_);
        boolean isPvP = e.getSource().m_7639_() instanceof ServerPlayer;

        // The pending entry stays for onRespawn unless keep-inventory is on and the death was not
        // from a player.
        if (!(keepInv && !isPvP)) {
            // Wait for onRespawn for vanilla tick
        } else {
            PENDING_PVP_DEATH.remove(victim.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        // Only a player who holds a session as killer can open loot by clicking its gravestone.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        LootSession s = byKiller.get(sp.m_20148_());
        if (s == null) return;

        // The click must hit the gravestone block exactly; canceling stops the block's own
        // interaction from also running.
        if (s.gravestonePos() != null && e.getPos().equals(s.gravestonePos())) {
            // The menu works on the session itself, and the victim's name is written to the buffer
            // so the client can build its screen.
            NetworkHooks.openScreen(
                    sp,
                    new SimpleMenuProvider(
                            (windowId, inv, p) -> new LootContainerMenu(windowId, inv, s),
                            Component.m_237113_("Loot " + s.victimName())
                    ),
                    buf -> buf.m_130070_(s.victimName())
            );
            e.setCanceled(true);
        }
    }

    // ===== ESCORT/REVIVE hooks =====
    // Handle SHIFT + right-click (ghost) for revive/escort. Normal menu path stays as-is.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShiftRightClickGhost(PlayerInteractEvent.EntityInteract e) {
        // LOWEST priority so earlier listeners run first; this only claims sneaking main-hand
        // interactions on a ghost.
        if (!(e.getEntity() instanceof ServerPlayer actor)) return;
        if (!(e.getTarget() instanceof ServerPlayer victim)) return;
        if (e.getHand() != InteractionHand.MAIN_HAND) return;   // main hand only
        // Ignores client-side levels so revive and escort state change only on the server.
        if (actor.m_9236_().f_46443_) return;                  // ensure server logic
        if (!actor.m_6144_()) return;                          // require SHIFT (held)
        var s = byVictim.get(victim.m_20148_());
        if (s == null) return;

        long nowTick = actor.f_8924_.m_129921_();

        // If the actor holds a Capture Tether item, start escorting
        if (hasCaptureItem(actor)) {
            // A tether is consumed only when the escort actually starts; if it fails, the revive
            // path below still runs.
            boolean started = CaptureEscortManager.startEscort(actor, victim);
            if (started) {
                consumeCaptureItem(actor);
                e.setCanceled(true); // swallow interaction
                return;
            }
        }

        // Otherwise attempt to begin a REVIVE channel
        if (tryStartRevive(actor, victim, nowTick)) {
            e.setCanceled(true); // swallow interaction
        }
        // else: do nothing -> other handlers still run
    }

    // Right-clicking with an item near the death spot opens the loot.
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        // Any item right-click tries to open the killer's loot; tryOpen returns quietly when there
        // is no session or the player is out of range.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        tryOpen(sp, sp.f_8924_.m_129921_());
    }

    private static void tryOpen(ServerPlayer killer, long nowTick) {
        LootSession s = byKiller.get(killer.m_20148_());
        if (s == null) return;

        // The death dimension must match before any distance check, since positions from other
        // dimensions are not comparable.
        if (!killer.m_9236_().m_46472_().equals(s.dimension())) return;

        Long last = lastOpenAttemptTick.get(killer.m_20148_());
        // Example: a last attempt at tick 100 ignores tick 103 and allows tick 105; the tick is
        // recorded before the range check, so out-of-range attempts also restart the window.
        if (last != null && nowTick - last < 5) return;
        lastOpenAttemptTick.put(killer.m_20148_(), nowTick);

        // Measured from the death position, not the gravestone, within 5 blocks.
        if (!killer.m_20183_().m_123314_(s.pos(), 5.0)) return;

        NetworkHooks.openScreen(
                killer,
                new SimpleMenuProvider(
                        (windowId, inv, p) -> new LootContainerMenu(windowId, inv, s),
                        Component.m_237113_("Loot " + s.victimName())
                ),
                buf -> buf.m_130070_(s.victimName())
        );
    }

    /**
     * Used for click-based opening; returns true only when the screen was opened.
     */
    public static boolean openLootAt(ServerPlayer killer, BlockPos clicked) {
        LootSession s = byKiller.get(killer.m_20148_());
        if (s == null) return false;
        if (!killer.m_9236_().m_46472_().equals(s.dimension())) return false;

        // With a gravestone the clicked block must lie within 1.5 of it; without one the killer
        // must stand within 5 of the death position.
        if (s.gravestonePos() != null) {
            if (!s.gravestonePos().m_123314_(clicked, 1.5)) return false;
        } else {
            if (!killer.m_20183_().m_123314_(s.pos(), 5.0)) return false;
        }

        NetworkHooks.openScreen(
                killer,
                new SimpleMenuProvider(
                        (windowId, inv, p) -> new LootContainerMenu(windowId, inv, s),
                        Component.m_237113_("Loot " + s.victimName())
                ),
                buf -> buf.m_130070_(s.victimName())
        );

        return true;
    }

    /**
     * Writes a separate container's slots back into the session container; the shared instance
     * needs no copying.
     */
    public static void finishOpen(ServerPlayer killer, SimpleContainer openedContainer) {
        LootSession s = byKiller.get(killer.m_20148_());
        if (s == null) return;

        if (openedContainer != s.container()) {
            // Copies up to the smaller size; session slots past the opened container's size are
            // left as they were.
            for (int i = 0; i < Math.min(s.container().m_6643_(), openedContainer.m_6643_()); i++) {
                s.container().m_6836_(i, openedContainer.m_8020_(i));
            }
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        // The victim's inventory already went into the session at lethal damage, so vanilla drops
        // are cleared to avoid a second copy.
        if (byVictim.containsKey(victim.m_20148_())) e.getDrops().clear();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;

        // If lethal damage was ignored (e.g., Takaba Comedian), do NOT enter LootSession/ghost mode for this life
        if (victim.getPersistentData().m_128471_(SKIP_GHOST_ONCE)) {
            victim.getPersistentData().m_128473_(SKIP_GHOST_ONCE);
            LootSession s = byVictim.get(victim.m_20148_());
            if (s != null) finalizeSession(victim.f_8924_, s, EndReason.ADMIN_RELEASE);
            PENDING_PVP_DEATH.remove(victim.m_20148_());
            return;
        }

        // The pending entry is removed in every case; ghost mode needs both it and a live session.
        var pending = PENDING_PVP_DEATH.remove(victim.m_20148_());
        var s = byVictim.get(victim.m_20148_());
        if (pending == null || s == null) return;

        // Fills the respawn target from where the player stands now only if
        // startLootSessionPendingDeath left it unset.
        if (s.respawnDimension() == null || s.respawnPos() == null) {
            s.setRespawnLocation(victim.m_9236_().m_46472_(), victim.m_20183_());
        }

        // Applied once per session; the teleport puts the ghost at the block centre, slightly
        // above the gravestone or, if none, the death position.
        if (!s.isGhostApplied()) {
            applyGhostState(victim, s);
            var deathLevel = victim.f_8924_.m_129880_(s.dimension());
            if (deathLevel != null) {
                BlockPos base = (s.gravestonePos() != null) ? s.gravestonePos() : s.pos();
                victim.m_8999_(deathLevel, base.m_123341_()+0.5, base.m_123342_()+1.05, base.m_123343_()+0.5, victim.m_146908_(), victim.m_146909_());
            }
            s.markGhostApplied();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // With no session, ghost effects, team and adventure mode from an earlier session are
        // cleared on login.
        var s = byVictim.get(sp.m_20148_());
        if (s == null) {
            clearGhostState(sp, null);
            return;
        }

        long nowTick = sp.f_8924_.m_129921_();
        long effective = getEffectiveExpiryTick(s.victimId(), s);
        // Before expiry the ghost state is reapplied if it is still missing; past expiry the
        // session ends now as EXPIRE.
        if (nowTick < effective) {
            if (!s.isGhostApplied()) {
                applyGhostState(sp, s);
                var deathLevel = sp.f_8924_.m_129880_(s.dimension());
                if (deathLevel != null) {
                    BlockPos base = (s.gravestonePos() != null) ? s.gravestonePos() : s.pos();
                    sp.m_8999_(deathLevel, base.m_123341_()+0.5, base.m_123342_()+1.05, base.m_123343_()+0.5, sp.m_146908_(), sp.m_146909_());
                }
                s.markGhostApplied();
            }
        } else {
            finalizeSession(sp.f_8924_, s, EndReason.EXPIRE);
        }
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        var s = byVictim.get(sp.m_20148_());
        if (s == null) return;

        long nowTick = sp.f_8924_.m_129921_();
        // A paused timer reads as Long.MAX_VALUE, so ghosts under revive or escort can never pick
        // items up.
        if (nowTick < getEffectiveExpiryTick(s.victimId(), s)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        // Ghosts take no damage for as long as their session exists.
        if (e.getEntity() instanceof ServerPlayer sp && byVictim.containsKey(sp.m_20148_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // END phase only, so each tick runs once, after the game's own updates.
        if (e.phase != TickEvent.Phase.END) return;
        var server = e.getServer();
        long nowTick = server.m_129921_();

        // 0) sweep stale pending pvp deaths so they don't poison future lives
        if (!PENDING_PVP_DEATH.isEmpty()) {
            var it0 = PENDING_PVP_DEATH.entrySet().iterator();
            while (it0.hasNext()) {
                var ent = it0.next();
                if (nowTick - ent.getValue().tick > PENDING_MAX_AGE_TICKS) it0.remove();
            }
        }

        // 1) Killer HUD hint
        for (LootSession s : new ArrayList<>(byKiller.values())) {
            var lvl = server.m_129880_(s.dimension());
            if (lvl == null) continue;

            ServerPlayer killer = server.m_6846_().m_11259_(s.killerId());
            if (killer != null && killer.m_9236_().m_46472_().equals(s.dimension())) {
                // The hint is sent at most once every 20 ticks while the killer is within 14
                // blocks of the death spot.
                if (killer.m_20183_().m_123314_(s.pos(), 14.0) && (nowTick % 20 == 0))
                    killer.m_5661_(Component.m_237113_("Right-click here to loot " + s.victimName()), true);
            }
        }

        // 2) Ghost maintenance / expiry (only for sessions not in revive)
        for (LootSession s : new ArrayList<>(byVictim.values())) {
            UUID vid = s.victimId();
            if (vid == null) continue;
            // Revive channels freeze the timer; cleanupReviveMaps and the revive loop handle these
            // sessions.
            if (ACTIVE_REVIVES.containsKey(vid)) continue; // frozen during revive

            long effective = getEffectiveExpiryTick(vid, s);
            ServerPlayer victim = server.m_6846_().m_11259_(vid);
            // A victim still on the death screen is finalized once respawned, so the loot reaches
            // the player that lives on instead of the discarded dead one.
            if (nowTick >= effective && (victim == null || victim.m_6084_())) {
                finalizeSession(server, s, EndReason.EXPIRE);
                continue;
            }

            // Offline ghosts and ghosts still on the death screen get no effects or countdown this
            // tick.
            if (victim == null || !victim.m_6084_()) {
                continue;
            }

            // Strip jackpot if any
            stripForbiddenEffects(victim);

            // Integer division floors the seconds: 299 remaining ticks shows 14s. An escort shows
            // the seconds left when it began.
            Long escortRemaining = ESCORT_PAUSED_REMAINING.get(vid);
            long secs = Math.max(0, (escortRemaining != null ? escortRemaining : effective - nowTick) / 20);
            victim.m_5661_(Component.m_237113_("You are a ghost... " + secs + "s")
                    .m_130938_(st -> st.m_131140_(ChatFormatting.GRAY)
                            .m_131155_(true)), true);
        }

        // 2.5) Revive sweep before ticking channels (handles phantom reviver immediately)
        cleanupReviveMaps(server, nowTick);


        // 3) Tick active revives
        List<LootSession> success = new ArrayList<>();
        var it = ACTIVE_REVIVES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ReviveChannel ch = entry.getValue();

            ServerPlayer victim = server.m_6846_().m_11259_(ch.victimId);
            ServerPlayer reviver = server.m_6846_().m_11259_(ch.reviverId);
            var s = byVictim.get(ch.victimId);
            // The session ended elsewhere, so the channel is dropped without restoring a timer.
            if (s == null) {
                // session gone
                it.remove();
                REVIVER_TO_VICTIM.remove(ch.reviverId);
                EXPIRY_OVERRIDE.remove(ch.victimId);
                continue;
            }
            // Same hard limit as cleanupReviveMaps: required ticks plus 100 past the start.
            if (nowTick - ch.startedTick > ch.requiredTicks + REVIVE_TIMEOUT_EXTRA) {
                it.remove(); REVIVER_TO_VICTIM.remove(ch.reviverId);
                resumeGhostTimerAndNotify(server, ch, "Revive canceled (timed out).");
                continue;
            }
            // Any break cancels: a player offline or dead, the reviver not sneaking, either player
            // in another dimension, the reviver more than 2.5 from the anchor, or the two more
            // than 2.5 apart.
            if (reviver == null || victim == null || !reviver.m_6084_() || !victim.m_6084_()
                    || !reviver.m_6144_()
                    || !reviver.m_9236_().m_46472_().equals(ch.anchorDim)
                    || !victim.m_9236_().m_46472_().equals(ch.anchorDim)
                    || !reviver.m_20183_().m_123314_(ch.anchor, REVIVE_RADIUS)
                    || reviver.m_20280_(victim) > (REVIVE_RADIUS * REVIVE_RADIUS)) { // use squared distance too
                it.remove(); REVIVER_TO_VICTIM.remove(ch.reviverId);
                resumeGhostTimerAndNotify(server, ch, "Revive canceled.");
                continue;
            }

            long elapsed = nowTick - ch.startedTick;
            // The override is removed, so finalizeSession runs with ALLY_REVIVE and the victim is
            // restored in place without a head grant.
            if (elapsed >= ch.requiredTicks) {
                // DONE: complete
                it.remove();
                REVIVER_TO_VICTIM.remove(ch.reviverId);
                EXPIRY_OVERRIDE.remove(ch.victimId);
                success.add(s);
                continue;
            }

            // Progress is sent every 5 ticks; example: 150 of 200 ticks elapsed shows (200 - 150)
            // / 20 = 2.5s.
            if (nowTick % 5 == 0) {
                double remain = (ch.requiredTicks - elapsed) / 20.0;
                reviver.m_5661_(Component.m_237113_(String.format("Reviving %s… %.1fs", s.victimName(), remain)), true);
                victim.m_5661_(Component.m_237113_(String.format("Being revived… %.1fs", remain)), true);
            }
        }

        // 4) After ticking channels, do successful revivals
        for (LootSession s : success) finalizeSession(server, s, EndReason.ALLY_REVIVE);
    }

    /**
     * Keeps ACTIVE_REVIVES and REVIVER_TO_VICTIM consistent and cancels channels that can no
     * longer finish.
     */
    private static void cleanupReviveMaps(MinecraftServer server, long nowTick) {
        // 1) Orphan REVIVER_TO_VICTIM entries (channel missing or reviver mismatch)
        if (!REVIVER_TO_VICTIM.isEmpty()) {
            var iter = REVIVER_TO_VICTIM.entrySet().iterator();
            while (iter.hasNext()) {
                var ent = iter.next();
                UUID reviverId = ent.getKey();
                UUID victimId  = ent.getValue();

                ReviveChannel ch = ACTIVE_REVIVES.get(victimId);
                // A reverse entry is kept only if its victim's channel exists and names the same
                // reviver.
                if (ch == null || !ch.reviverId.equals(reviverId)) {
                    iter.remove();
                }
            }
        }

        // 2) Validate every channel: endpoints valid, sessions present, timeout
        if (!ACTIVE_REVIVES.isEmpty()) {
            var iter = ACTIVE_REVIVES.entrySet().iterator();
            while (iter.hasNext()) {
                var ent = iter.next();
                ReviveChannel ch = ent.getValue();

                // The session is gone, so the channel is dropped without restoring any timer.
                if (!byVictim.containsKey(ch.victimId)) {
                    iter.remove();
                    REVIVER_TO_VICTIM.remove(ch.reviverId);
                    EXPIRY_OVERRIDE.remove(ch.victimId);
                    continue;
                }

                ServerPlayer victim   = server.m_6846_().m_11259_(ch.victimId);
                ServerPlayer reviver  = server.m_6846_().m_11259_(ch.reviverId);

                // An offline participant cancels the channel and restores the saved ghost time.
                if (victim == null || reviver == null) {
                    iter.remove();
                    REVIVER_TO_VICTIM.remove(ch.reviverId);
                    resumeGhostTimerAndNotify(server, ch, "Revive canceled.");
                    continue;
                }

                // Hard timeout (same as normal tick, but enforced even if the tick loop is bypassed)
                if (nowTick - ch.startedTick > ch.requiredTicks + REVIVE_TIMEOUT_EXTRA) {
                    iter.remove();
                    REVIVER_TO_VICTIM.remove(ch.reviverId);
                    resumeGhostTimerAndNotify(server, ch, "Revive canceled (timed out).");
                }
            }
        }
    }

    // ===== Helpers =====

    private static void finalizeSession(MinecraftServer server, LootSession s, EndReason reason) {
        // clear any active revive & expiry override
        UUID vid = s.victimId();
        // Clears revive, escort, pending and override state first, then restores the victim,
        // returns or drops the loot, handles the head, removes the gravestone and finally drops
        // the session from both maps.
        ReviveChannel ch = vid != null ? ACTIVE_REVIVES.remove(vid) : null;
        if (ch != null) {
            REVIVER_TO_VICTIM.remove(ch.reviverId);
            EXPIRY_OVERRIDE.remove(vid);
        }
        // Removed even without a revive channel, so a finished session leaves no escort pause or
        // override behind.
        if (vid != null) {
            ESCORT_PAUSED_REMAINING.remove(vid);
            EXPIRY_OVERRIDE.remove(vid);
            PENDING_PVP_DEATH.remove(vid);
        }

        ServerPlayer victim = (vid != null) ? server.m_6846_().m_11259_(vid) : null;
        if (victim != null) {
            // If we are naturally expiring, finalize respawn data now
            if (reason == EndReason.EXPIRE && (s.respawnDimension() == null || s.respawnPos() == null)) {
                BlockPos bed = victim.m_8961_();
                ResourceKey<Level> bedDim = victim.m_8963_();
                if (bed != null && bedDim != null) {
                    s.setRespawnLocation(bedDim, bed);
                } else {
                    ServerLevel ow = server.m_129783_();
                    s.setRespawnLocation(Level.f_46428_, ow.m_220360_());
                }
            }

            // reviveVictim returns early if the session is already marked revived, so a second
            // finalize does not heal again.
            reviveVictim(victim, s); // removes ghost FX, restores mode

            // after restore, ensure player reference is still valid
            victim = (vid != null) ? server.m_6846_().m_11259_(vid) : null;

            // After the player is actually respawned, warp them
            if (victim != null && reason == EndReason.EXPIRE) {
                var respawnLevel = server.m_129880_(s.respawnDimension());
                if (respawnLevel != null) {
                    BlockPos p = s.respawnPos();
                    victim.m_8999_(respawnLevel, p.m_123341_()+0.5, p.m_123342_()+0.1, p.m_123343_()+0.5, victim.m_146908_(), victim.m_146909_());
                }
            }

            // Each non-empty slot is offered to the victim's inventory; if that add reports
            // failure the stack goes through m_36176_ instead.
            if (victim != null) {
                for (int i = 0; i < s.container().m_6643_(); i++) {
                    ItemStack st = s.container().m_8020_(i);
                    if (st.m_41619_()) continue;
                    if (victim.m_150109_().m_36054_(st.m_41777_())) continue;
                    victim.m_36176_(st.m_41777_(), false);
                }
            }
        } else {
            // With the victim offline, the loot is spawned as item entities at the death position,
            // 0.8 above the block.
            var lvl = server.m_129880_(s.dimension());
            if (lvl != null) {
                for (int i = 0; i < s.container().m_6643_(); i++) {
                    ItemStack st = s.container().m_8020_(i);
                    if (st.m_41619_()) continue;
                    var ie = new ItemEntity(lvl,
                            s.pos().m_123341_() + 0.5, s.pos().m_123342_() + 0.8, s.pos().m_123343_() + 0.5, st.m_41777_());
                    lvl.m_7967_(ie);
                }
            }
        }

        ServerPlayer killer = server.m_6846_().m_11259_(s.killerId());

        // Region-aware head grant
        var policy = NoLootRegionData
                .get(server).policyAt(s.dimension(), s.pos());
        boolean headEnabled = (policy == LootPolicy.FULL)
                || (policy == LootPolicy.HEAD_ONLY);

        // Only a natural expiry grants the head
        boolean grantHead = headEnabled && reason == EndReason.EXPIRE;

        if (killer != null) {
            // m_6915_ runs on the killer, the same call applyGhostState makes for an open menu,
            // before any head is given.
            killer.m_6915_();
            if (grantHead) {
                giveHeadTo(killer, s);
            }
        } else {
            // With the killer offline, the named head is dropped at the death spot once, guarded
            // by isHeadGiven.
            if (grantHead && !s.isHeadGiven()) {
                var lvl = server.m_129880_(s.dimension());
                if (lvl != null) {
                    ItemStack head = new ItemStack(Items.f_42680_);
                    head.m_41714_(Component.m_237113_(s.victimName() + "'s Head"));
                    head.m_41784_().m_128365_("SkullOwner", NbtUtils.m_129230_(new CompoundTag(), s.victimProfile()));
                    var ie = new ItemEntity(lvl,
                            s.pos().m_123341_() + 0.5, s.pos().m_123342_() + 1.0, s.pos().m_123343_() + 0.5, head);
                    lvl.m_7967_(ie);
                    s.markHeadGiven();
                }
            }
        }

        if (s.gravestonePos() != null) {
            var lvl = server.m_129880_(s.dimension());
            // The block is removed only if it is still a gravestone, so a block placed there since
            // is left alone.
            if (lvl != null && lvl.m_8055_(s.gravestonePos()).m_60713_(ModBlocks.GRAVESTONE.get())) {
                lvl.m_7731_(s.gravestonePos(), Blocks.f_50016_.m_49966_(), 3);
            }
            s.setGravestonePos(null);
        }

        if (vid != null) byVictim.remove(vid);
        // Removal is by the session's killer id, so it clears whatever session is currently stored
        // for that killer.
        byKiller.remove(s.killerId());

        if (victim != null) {
            // Clearing both flags lets a later death fire the elimination hook again and start a
            // fresh session.
            victim.getPersistentData().m_128473_(ELIM_FLAG);
            victim.getPersistentData().m_128473_(SKIP_GHOST_ONCE);
        }
    }

    /**
     * Runs inside the lethal damage event, before the player has actually died.
     */
    private static void startLootSessionPendingDeath(ServerPlayer victim, ServerPlayer killer, long nowTick) {
        MinecraftServer server = victim.f_8924_;

        // Cleanup any previous session for this victim
        LootSession existing = byVictim.remove(victim.m_20148_());
        // A leftover session for this victim is ended as EXPIRE first, so its loot and gravestone
        // are dealt with before the new one replaces it.
        if (existing != null) {
            byKiller.remove(existing.killerId());
            finalizeSession(server, existing, EndReason.EXPIRE);
        }

        // The session takes the victim's inventory, profile, killer, death dimension and position,
        // and expires SESSION_DURATION_TICKS (300) after now.
        LootSession s = new LootSession(
                victim.m_150109_(),
                victim.m_36316_(),
                killer.m_20148_(),
                victim.m_9236_().m_46472_(),
                victim.m_20183_(),
                nowTick + SESSION_DURATION_TICKS
        );

        // The respawn target is fixed now from the bed data; any exception falls back to the same
        // default level spawn.
        try {
            BlockPos bed = victim.m_8961_();
            ResourceKey<Level> bedDim = victim.m_8963_();
            if (bed != null && bedDim != null) {
                s.setRespawnLocation(bedDim, bed);
            } else {
                ServerLevel ow = server.m_129783_();
                s.setRespawnLocation(Level.f_46428_, ow.m_220360_());
            }
        } catch (Throwable ignored) {
            ServerLevel ow = server.m_129783_();
            s.setRespawnLocation(Level.f_46428_, ow.m_220360_());
        }

        // Runs after the session is built from the inventory, which then leaves the victim with
        // nothing for vanilla drops or keep-inventory to use.
        victim.m_150109_().m_6211_();

        // Both entries are in place before the gravestone and elimination steps, so handlers
        // triggered from here can already see the session.
        byVictim.put(victim.m_20148_(), s);
        byKiller.put(killer.m_20148_(), s);

        ServerLevel level = server.m_129880_(s.dimension());
        if (level != null) {
            BlockPos base = s.pos();
            // Without a suitable spot no gravestone is placed; tryOpen and openLootAt then use the
            // death position.
            BlockPos place = findPlacementSpot(level, base);
            if (place != null) {
                nukeLootBlocksAround(level, place);
                level.m_7731_(place, ModBlocks.GRAVESTONE.get().m_49966_(), 3);
                s.setGravestonePos(place);
            }
        }

        CompoundTag pData = victim.getPersistentData();
        // Fires the bounty elimination once per session; finalizeSession clears the flag.
        if (!pData.m_128471_(ELIM_FLAG)) {
            pData.m_128379_(ELIM_FLAG, true);
            BountyApiBridge.onElimination(killer, victim);
        }

        // The 15 seconds in the text matches SESSION_DURATION_TICKS.
        killer.m_5661_(Component.m_237113_("You can loot " + s.victimName() + " for 15s at the gravestone."), true);
    }

    @Nullable
    private static BlockPos findPlacementSpot(ServerLevel level, BlockPos deathFloor) {
        // Starts at the heightmap surface above the death column and tries that block and the two
        // above it, returning the first that is air or replaceable; null means all three are
        // blocked.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, deathFloor);
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos p = top.m_6630_(dy);
            var bs = level.m_8055_(p);
            if (bs.m_60795_() || bs.m_247087_()) return p;
        }
        return null;
    }

    private static void nukeLootBlocksAround(ServerLevel level, BlockPos center) {
        // Covers a 3x3 area on the gravestone's level and one below, 18 positions, clearing blocks
        // of type Blocks.f_50087_ and any block with a chest entity.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 0; dy++) {
            BlockPos p = center.m_7918_(dx, dy, dz);
            var bs = level.m_8055_(p);

            if (bs.m_60734_() == Blocks.f_50087_) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            } else if (level.m_7702_(p) instanceof ChestBlockEntity) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        BlockPos below = center.m_7495_();
        // An empty block under the gravestone is filled with Blocks.f_50493_ so the gravestone has
        // a block beneath it.
        if (level.m_8055_(below).m_60795_())
            level.m_7731_(below, Blocks.f_50493_.m_49966_(), 3);
    }

    private static void applyGhostJjkEffects(ServerPlayer p) {
        // Integer.MAX_VALUE duration makes these last as long as the ghost state;
        // clearGhostJjkEffects removes them when it ends.
        final int inf = Integer.MAX_VALUE; // effectively infinite while in ghost

        MobEffect cdTime = effect(EFFECT_CD_TIME);
        if (cdTime != null) {
            // The boolean arguments true, false, false make the effect ambient with no particles
            // and no icon.
            p.m_7292_(new MobEffectInstance(cdTime, inf, 0, true, false, false));
        }

        MobEffect cdCombat = effect(EFFECT_CD_COMBAT);
        if (cdCombat != null) {
            // Amplifier 1, level II, for the combat cooldown; the others use 0.
            p.m_7292_(new MobEffectInstance(cdCombat, inf, 1, true, false, false));
        }

        MobEffect unstable = effect(EFFECT_UNSTABLE);
        if (unstable != null) {
            p.m_7292_(new MobEffectInstance(unstable, inf, 0, true, false, false));
        }

        MobEffect cancel = effect(EFFECT_CANCEL_CT);
        if (cancel != null) {
            p.m_7292_(new MobEffectInstance(cancel, inf, 0, true, false, false));
        }
    }

    private static void clearGhostJjkEffects(ServerPlayer p) {
        // only clear ours
        removeEffectSafe(p, EFFECT_CD_TIME);
        removeEffectSafe(p, EFFECT_CD_COMBAT);
        removeEffectSafe(p, EFFECT_UNSTABLE);
        removeEffectSafe(p, EFFECT_CANCEL_CT);
    }

    private static void stripForbiddenEffects(ServerPlayer p) {
        // Only the jackpot effect counts as forbidden; removal is skipped when it is unregistered
        // or absent.
        if (hasEffect(p, EFFECT_JACKPOT)) removeEffectSafe(p, EFFECT_JACKPOT);
    }

    private static boolean hasCaptureItem(ServerPlayer p) {
        // Only the main-hand stack counts, matched by registry id against CAPTURE_ITEM_ID.
        ItemStack st = p.m_21205_(); // main hand
        if (st.m_41619_()) return false;
        var key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        return key != null && CAPTURE_ITEM_ID.equals(key);
    }

    private static void consumeCaptureItem(ServerPlayer p) {
        // Re-checks the main-hand item before shrinking it by one.
        if (p.m_7500_()) return; // creative: don't consume
        ItemStack st = p.m_21205_();
        if (st.m_41619_()) return;
        var key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        if (key != null && CAPTURE_ITEM_ID.equals(key)) st.m_41774_(1);
    }

    public static boolean isBeingRevived(ServerPlayer victim) {
        // True only while a channel for this victim is in ACTIVE_REVIVES.
        return victim != null && ACTIVE_REVIVES.containsKey(victim.m_20148_());
    }

    public static void pauseGhostTimerForEscort(ServerPlayer victim) {
        if (victim == null) { return; }
        UUID vid = victim.m_20148_();
        LootSession s = byVictim.get(vid);
        if (s == null) { return; }
        // A second pause call keeps the first stored remainder, so nested escort starts do not
        // shrink it.
        if (ESCORT_PAUSED_REMAINING.containsKey(vid)) { return; } // already paused by escort
        long now = victim.f_8924_.m_129921_();
        // A Long.MAX_VALUE override means already paused, so the session's own expiry is used
        // then; example: expiry 2000 at tick 1800 stores 200 remaining.
        long effective = (EXPIRY_OVERRIDE.get(vid) != null && EXPIRY_OVERRIDE.get(vid) != Long.MAX_VALUE)
                ? EXPIRY_OVERRIDE.get(vid) : s.expiresAtServerTick();
        long remaining = Math.max(0, effective - now);
        ESCORT_PAUSED_REMAINING.put(vid, remaining);
        // Ghost timer should not tick while escorted
        EXPIRY_OVERRIDE.put(vid, Long.MAX_VALUE);
    }

    /** Resume ghost timer after an escort ends. */
    public static void resumeGhostTimerAfterEscort(MinecraftServer server, UUID victimId) {
        if (server == null || victimId == null) { return; }
        // Example: 200 stored ticks resumed at tick 5000 give a new expiry of 5200.
        Long remaining = ESCORT_PAUSED_REMAINING.remove(victimId);
        if (remaining == null) { return; } // was not paused by escort
        long now = server.m_129921_();
        EXPIRY_OVERRIDE.put(victimId, now + remaining);
    }

    /** Infinite while being revived; effectively infinite if paused by escort; otherwise the override or session's end. */
    private static long getEffectiveExpiryTick(UUID victimId, LootSession s) {
        // Checked in order: a revive or escort pause wins, then an override, then the session's
        // own expiry.
        if (ACTIVE_REVIVES.containsKey(victimId)) return Long.MAX_VALUE;
        if (ESCORT_PAUSED_REMAINING.containsKey(victimId)) return Long.MAX_VALUE;
        Long override = EXPIRY_OVERRIDE.get(victimId);
        return (override != null) ? override : s.expiresAtServerTick();
    }


    /** Tries to start a revive; returns false if the interaction was not handled. */
    private static boolean tryStartRevive(ServerPlayer reviver, ServerPlayer victim, long nowTick) {
        // Only if victim is a known ghost
        var s = byVictim.get(victim.m_20148_());
        // Returning true consumes the interaction, including refusals shown to the reviver; false
        // lets other handlers run.
        if (s == null) return false;

        // Sneak required for revive
        if (!reviver.m_6144_()) return false;

        // No self-revive; also, killer cannot revive
        if (reviver.m_20148_().equals(victim.m_20148_())) return false;
        // The killer is refused with a message, and the interaction still counts as handled.
        if (reviver.m_20148_().equals(s.killerId())) {
            reviver.m_5661_(Component.m_237113_("You cannot revive someone you downed.")
                    .m_130938_(st -> st.m_131140_(ChatFormatting.RED)), true);
            return true; // we handled the interact (blocked it)
        }

        // Disallow revive while the victim is captured
        if (CaptureEscortManager.isCaptured(victim)) {
            // A captured victim cannot be revived; the escort flow owns that state.
            reviver.m_5661_(Component.m_237113_("They are being captured. Attempt a rescue instead.")
                    .m_130938_(st -> st.m_131140_(ChatFormatting.GRAY)), true);
            return true;
        }

        // Disallow starting revive while reviver is already captured/jailed
        if (CaptureEscortManager.isCaptured(reviver)
                || CaptureEscortManager.isJailed(reviver)) return true;

        // Already someone reviving this victim?
        if (ACTIVE_REVIVES.containsKey(victim.m_20148_())) {
            // One reviver per victim, and below, one victim per reviver, matching the two maps.
            reviver.m_5661_(Component.m_237113_("Someone is already reviving them.")
                    .m_130938_(st -> st.m_131140_(ChatFormatting.GRAY)), true);
            return true;
        }

        // Reviver already reviving someone?
        if (REVIVER_TO_VICTIM.containsKey(reviver.m_20148_())) {
            reviver.m_5661_(Component.m_237113_("You are already reviving someone.")
                    .m_130938_(st -> st.m_131140_(ChatFormatting.GRAY)), true);
            return true;
        }

        // Same dimension & within range
        if (!reviver.m_9236_().m_46472_().equals(victim.m_9236_().m_46472_())) return false;
        // Squared distance, so the limit is 2.5 blocks, the same as the tick checks.
        if (reviver.m_20280_(victim) > (REVIVE_RADIUS * REVIVE_RADIUS)) return false;

        // Capture current remaining ghost time so we can resume later
        Long escortRemaining = ESCORT_PAUSED_REMAINING.get(victim.m_20148_());
        final long remaining;
        // Under escort the frozen remainder is used, since the effective expiry then reads
        // Long.MAX_VALUE.
        if (escortRemaining != null) {
            remaining = escortRemaining;
        } else {
            long effective = getEffectiveExpiryTick(victim.m_20148_(), s);
            remaining = Math.max(0L, effective - nowTick);
        }

        // Start revive: freeze expiry, anchor channel
        var ch = new ReviveChannel(victim.m_20148_(), reviver.m_20148_(), nowTick, REVIVE_DURATION_TICKS,
                reviver.m_9236_().m_46472_(), victim.m_20183_(), remaining);
        // The channel anchors at the victim's position in the reviver's dimension; once stored,
        // getEffectiveExpiryTick returns Long.MAX_VALUE for the victim.
        ACTIVE_REVIVES.put(victim.m_20148_(), ch);
        REVIVER_TO_VICTIM.put(reviver.m_20148_(), victim.m_20148_());

        // Notify both players
        reviver.m_5661_(Component.m_237113_("Hold sneak and stay close to revive ")
                .m_7220_(Component.m_237113_(s.victimName()).m_130938_(st -> st.m_131140_(ChatFormatting.GOLD).m_131136_(true)))
                .m_7220_(Component.m_237113_(" (10s)")).m_130938_(st -> st.m_131140_(ChatFormatting.YELLOW)), true);
        victim.m_5661_(Component.m_237113_(reviver.m_36316_().getName() + " is reviving you...")
                .m_130938_(st -> st.m_131140_(ChatFormatting.GREEN)), true);
        return true;
    }

    /**
     * Restores a canceled channel's saved ghost time, as an escort pause if the victim is captured
     * now, or else as a fresh expiry from now.
     */
    private static void resumeGhostTimerAndNotify(MinecraftServer server, ReviveChannel ch, String msg) {
        long now = server.m_129921_();
        ServerPlayer victim = server.m_6846_().m_11259_(ch.victimId);
        boolean escorted = (victim != null) && CaptureEscortManager.isCaptured(victim);
        if (escorted) {
            // Hand off to escort pause so escort resumes when captured ends
            ESCORT_PAUSED_REMAINING.putIfAbsent(ch.victimId, ch.pausedGhostRemaining);
            EXPIRY_OVERRIDE.put(ch.victimId, Long.MAX_VALUE);
        } else {
            // Normal resume
            EXPIRY_OVERRIDE.put(ch.victimId, now + ch.pausedGhostRemaining);
        }
        ServerPlayer reviver = server.m_6846_().m_11259_(ch.reviverId);
        if (reviver != null) reviver.m_5661_(Component.m_237113_(msg), true);
        if (victim != null)  victim.m_5661_(Component.m_237113_("Revive canceled."), true);
    }

    @SubscribeEvent
    public static void onReviverHurt(LivingHurtEvent e) {
        // Any hurt event on an active reviver cancels the revive and restores the victim's timer.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        // The reviver is getting hurt (interrupt)
        UUID victimId = REVIVER_TO_VICTIM.get(sp.m_20148_());
        if (victimId == null) return;

        ReviveChannel ch = ACTIVE_REVIVES.remove(victimId);
        if (ch == null) return;
        REVIVER_TO_VICTIM.remove(ch.reviverId);
        resumeGhostTimerAndNotify(sp.f_8924_, ch, "Revive canceled (you took damage).");
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        // If this player was the REVIVER, cancel
        UUID victimId = REVIVER_TO_VICTIM.get(sp.m_20148_());
        if (victimId != null) {
            ReviveChannel ch = ACTIVE_REVIVES.remove(victimId);
            if (ch != null) {
                REVIVER_TO_VICTIM.remove(ch.reviverId);
                resumeGhostTimerAndNotify(sp.f_8924_, ch, "Revive canceled (reviver left).");
            }
            return;
        }

        // If this player was the VICTIM under revive, cancel
        ReviveChannel ch = ACTIVE_REVIVES.remove(sp.m_20148_());
        if (ch != null) {
            REVIVER_TO_VICTIM.remove(ch.reviverId);
            resumeGhostTimerAndNotify(sp.f_8924_, ch, "Revive canceled (victim left).");
        }
    }

    private static void applyGhostState(ServerPlayer victim, LootSession s) {
        // Adventure mode stops the ghost from breaking or placing blocks; clearGhostState switches
        // it back to survival.
        victim.f_8941_.m_143473_(GameType.ADVENTURE);

        // 400 ticks outlasts the 300-tick session; the effects are re-applied only when ghost
        // state is applied again, as on login.
        int dur = 400;
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, dur, 0, true, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 5, true, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1, true, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, dur, 0, true, false, false));

        // f_35934_ in the abilities is set, and m_6885_ sends the updated abilities to the client.
        victim.m_150110_().f_35934_ = true;
        victim.m_6885_();

        Scoreboard sb = victim.m_9236_().m_6188_();
        PlayerTeam ghostTeam = sb.m_83489_(GHOST_TEAM_ID);
        if (ghostTeam == null) {
            ghostTeam = sb.m_83492_(GHOST_TEAM_ID);
            ghostTeam.m_83351_(ChatFormatting.WHITE);
            ghostTeam.m_83360_(Component.m_237113_("Ghost of "));
        }
        // The previous team is saved unless it is already the ghost team, so a second apply keeps
        // the real original team.
        PlayerTeam prev = sb.m_83500_(victim.m_6302_());
        if (prev != null && !GHOST_TEAM_ID.equals(prev.m_5758_())) {
            s.setPrevTeamName(prev.m_5758_());
        }
        sb.m_6546_(victim.m_6302_(), ghostTeam);

        AbstractContainerMenu menu = victim.f_36096_;
        // An open container menu, such as a chest, is closed through m_6915_.
        if (menu != null) victim.m_6915_();

        // Jackpot is stripped after the other effects are added, in case it is already present.
        applyGhostJjkEffects(victim);
        stripForbiddenEffects(victim);
    }

    private static void clearGhostState(ServerPlayer victim, @Nullable LootSession s) {
        // Safe to call with no session, as onLogin does; the team is then only left, not restored.
        clearGhostJjkEffects(victim);

        victim.m_21195_(MobEffects.f_19610_);
        victim.m_21195_(MobEffects.f_19597_);
        victim.m_21195_(MobEffects.f_19613_);
        victim.m_21195_(MobEffects.f_19619_);

        victim.m_150110_().f_35934_ = false;
        victim.m_6885_();

        Scoreboard sb = victim.m_9236_().m_6188_();
        PlayerTeam currentTeam = sb.m_83500_(victim.m_6302_());
        // Leaves the current team only if it is the ghost team, so a team joined meanwhile is
        // kept.
        if (currentTeam != null && GHOST_TEAM_ID.equals(currentTeam.m_5758_())) {
            sb.m_83495_(victim.m_6302_());
        }
        if (s != null) {
            String prevName = s.prevTeamName();
            // The saved team is rejoined only if it still exists on the scoreboard.
            if (prevName != null && !prevName.isEmpty()) {
                PlayerTeam prev = sb.m_83489_(prevName);
                if (prev != null) sb.m_6546_(victim.m_6302_(), prev);
            }
            s.setPrevTeamName(null);
        }

        victim.refreshDisplayName();

        // Only adventure mode is switched back, so creative or spectator players keep their mode.
        if (victim.f_8941_.m_9290_() == GameType.ADVENTURE) {
            victim.f_8941_.m_143473_(GameType.SURVIVAL);
        }
    }

    private static void reviveVictim(ServerPlayer victim, LootSession s) {
        // isRevived makes this run once per session, so healing and food are not applied twice.
        if (s.isRevived()) return;

        victim.f_8941_.m_143473_(GameType.SURVIVAL);
        clearGhostState(victim, s);

        // Example: max health 20 restores 10; max health 1 still restores 1 because of the floor.
        float half = Math.max(1.0f, victim.m_21233_() * 0.5f);
        victim.m_21153_(half);

        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, true, false, false));

        // Food data is set to 16 and 3.0 so the revived player does not start starving.
        victim.m_36324_().m_38705_(16);
        victim.m_36324_().m_38717_(3.0f);

        s.markRevived();
    }

    private static void giveHeadTo(ServerPlayer killer, LootSession s) {
        // Returns early once the session already has its head, so callers need not check.
        if (s.isHeadGiven()) return;

        final long nowTick = killer.f_8924_.m_129921_();

        ServerPlayer victim = (s.victimId() != null)
                ? killer.f_8924_.m_6846_().m_11259_(s.victimId())
                : null;

        // If the same victim already got a head award this tick, the session is marked so no
        // second one is made.
        if (victim != null && headAlreadyGivenThisTick(victim, nowTick)) {
            s.markHeadGiven();
            return;
        }

        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41714_(Component.m_237113_(s.victimName() + "'s Head"));
        // The head shows the victim through the stored profile in its SkullOwner tag, and its name
        // is set to the victim's name.
        head.m_41784_().m_128365_("SkullOwner", NbtUtils.m_129230_(new CompoundTag(), s.victimProfile()));
        ItemHandlerHelper.giveItemToPlayer(killer, head);
        // The victim may be offline here, and null is then passed to both callbacks.
        BountyApiBridge.onHeadAwarded(killer, victim, head.m_41777_());

        LifeSystemData.get(killer.f_8924_).onHeadTaken(killer, victim);

        if (victim != null) {
            markHeadGivenThisTick(victim, nowTick);
        }

        s.markHeadGiven();
    }

    private static void giveHeadImmediate(ServerPlayer killer, ServerPlayer victim) {
        final long nowTick = killer.f_8924_.m_129921_();
        // Used only outside loot regions, where no session exists; the tick guard is the only
        // protection against a double award.
        if (headAlreadyGivenThisTick(victim, nowTick)) return;

        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41714_(Component.m_237113_(victim.m_36316_().getName() + "'s Head"));
        head.m_41784_().m_128365_("SkullOwner", NbtUtils.m_129230_(new CompoundTag(), victim.m_36316_()));

        ItemHandlerHelper.giveItemToPlayer(killer, head);
        BountyApiBridge.onHeadAwarded(killer, victim, head.m_41777_());

        LifeSystemData.get(killer.f_8924_).onHeadTaken(killer, victim);

        markHeadGivenThisTick(victim, nowTick);
    }

    // --------- Utility/query helpers ---------

    public static boolean isGhost(@Nullable ServerPlayer p) {
        // Ghost status lasts exactly as long as the session exists in byVictim.
        return p != null && byVictim.containsKey(p.m_20148_());
    }

    @Nullable
    public static ServerPlayer getKillerOf(ServerPlayer victim) {
        LootSession s = byVictim.get(victim.m_20148_());
        if (s == null) return null;
        // Null when there is no session or the killer is offline.
        return victim.f_8924_.m_6846_().m_11259_(s.killerId());
    }

    public static boolean isHeadAlreadyGiven(ServerPlayer victim) {
        LootSession s = byVictim.get(victim.m_20148_());
        // False when the player is not a ghost.
        return s != null && s.isHeadGiven();
    }

    public static boolean isLootEnabledHere(ServerPlayer p) {
        // Public access to the same FULL or LOOT_ONLY check used internally.
        return isLootEnabledAt(p);
    }

    public static Optional<ResourceKey<Level>> sessionDim(ServerPlayer victim) {
        LootSession s = byVictim.get(victim.m_20148_());
        // Dimension where the session started, not where the ghost is now.
        return (s == null) ? Optional.empty() : Optional.of(s.dimension());
    }

    public static Optional<BlockPos> sessionPos(ServerPlayer victim) {
        LootSession s = byVictim.get(victim.m_20148_());
        // Death position, which can differ from the gravestone position.
        return (s == null) ? Optional.empty() : Optional.of(s.pos());
    }

    public static boolean captureCompleteAndEnd(ServerPlayer captor, ServerPlayer victim) {
        // Ends a capture by awarding the head per region policy and then finalizing as EXPIRE;
        // false when the victim has no session.
        LootSession s = byVictim.get(victim.m_20148_());
        if (s == null) return false;

        // Policy
        LootPolicy policy = NoLootRegionData
                .get(captor.f_8924_).policyAt(s.dimension(), s.pos());

        ServerPlayer realKiller = captor.f_8924_.m_6846_().m_11259_(s.killerId());

        // LOOT_ONLY + FULL grant head on capture.
        // HEAD_ONLY does *not* grant a head via capture.
        boolean shouldGrantHeadOnCapture = (policy == LootPolicy.LOOT_ONLY
                || policy == LootPolicy.FULL);

        ServerPlayer headReceiver;
        if (policy == LootPolicy.LOOT_ONLY) {
            headReceiver = captor; // loot-only: head to captor
        } else {
            headReceiver = (realKiller != null) ? realKiller : captor; // otherwise: head to real killer if online
        }

        if (shouldGrantHeadOnCapture && !s.isHeadGiven()) {
            // The head is marked given here, so the EXPIRE finalize below will not award a second
            // one.
            giveHeadTo(headReceiver, s);
        }

        // Tear down session (loot back to victim + cleanup)
        finalizeSession(captor.f_8924_, s, EndReason.EXPIRE);
        return true;
    }

}
