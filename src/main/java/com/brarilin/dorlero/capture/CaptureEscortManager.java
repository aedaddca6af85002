/*
 * Tracks active escorts in two static maps and drives them from the server tick. startEscort
 * registers a captor-victim pair and pauses the victim's ghost timer. Each tick, every escort ends
 * if a player is offline or the victim is no longer a ghost, and it also ends once it times out.
 * Otherwise a straying victim is pulled back to the captor, and the escort completes when the
 * captor stands in one of his faction's bases. Completion passes the victim to LootSessionManager
 * and, with jail on, to CaptureJailData. The same tick handler also advances the jail.
 */
package com.brarilin.dorlero.capture;

import com.brarilin.dorlero.init.ModItems;
import com.brarilin.dorlero.loot.LootSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Capture escorts: a captor leads a ghost to a base of his faction (his scoreboard team's name is
 * the base's faction key). Escorts live only in memory; the jail they end in is CaptureJailData.
 */
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaptureEscortManager {
    private CaptureEscortManager() {}

    // The sigil keys CaptureReleaseEvents reads.
    private static final String KEY_VICTIM = "al_key_victim";
    private static final String KEY_CAPTOR = "al_key_captor";

    /**
     * Immutable; startedTick is the server tick count at the start, measured against the same
     * counter for the timeout.
     */
    private static final class Escort {
        final UUID captorId;
        final UUID victimId;
        final long startedTick;
        final boolean tetherTaken; // LootSessionManager keeps the tether of a creative captor

        Escort(UUID captorId, UUID victimId, long startedTick, boolean tetherTaken) {
            this.captorId = captorId; this.victimId = victimId; this.startedTick = startedTick; this.tetherTaken = tetherTaken;
        }
    }

    /**
     * Mirror maps: a victim has at most one captor and a captor at most one victim. Every removal
     * updates both.
     */
    private static final Map<UUID, Escort> BY_VICTIM = new HashMap<>();
    /**
     * Lets startEscort turn away a captor who already leads someone with one lookup.
     */
    private static final Map<UUID, UUID> CAPTOR_TO_VICTIM = new HashMap<>();

    public static boolean isCaptured(@Nullable ServerPlayer p) {
        return p != null && BY_VICTIM.containsKey(p.m_20148_());
    }

    public static boolean isJailed(@Nullable ServerPlayer p) {
        // Unlike isCaptured, asks CaptureJailData rather than the in-memory maps.
        return p != null && CaptureJailData.get(p.f_8924_).isJailed(p);
    }

    /**
     * Returns false, telling nobody, when the victim is not a free ghost or the captor is busy, so
     * the caller can go on to a revive.
     */
    public static boolean startEscort(ServerPlayer captor, ServerPlayer victim) {
        // The revive check keeps a capture from starting on a ghost whose revive is already under
        // way.
        if (!LootSessionManager.isGhost(victim) || isCaptured(victim) || LootSessionManager.isBeingRevived(victim)) return false;
        // A captor who is himself being escorted or is jailed cannot lead an escort.
        if (CAPTOR_TO_VICTIM.containsKey(captor.m_20148_()) || isCaptured(captor) || isJailed(captor)) return false;

        // tetherTaken is true only for a captor not in creative mode (m_7500_), and only then can
        // completion give a tether back.
        Escort esc = new Escort(captor.m_20148_(), victim.m_20148_(), captor.f_8924_.m_129921_(), !captor.m_7500_());
        BY_VICTIM.put(esc.victimId, esc);
        CAPTOR_TO_VICTIM.put(esc.captorId, esc.victimId);
        // The timer stays paused until endEscort resumes it or completion hands the session to
        // captureCompleteAndEnd.
        LootSessionManager.pauseGhostTimerForEscort(victim);

        captor.m_5661_(Component.m_237113_("You are escorting " + victim.m_36316_().getName() + ". Bring them to a base of your faction.")
                .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD)), false);
        victim.m_5661_(Component.m_237113_("You are being escorted by " + captor.m_36316_().getName() + ".")
                .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), false);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase runs, so each escort and the jail advance once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        long nowTick = server.m_129921_();

        // Iterates a copy because tickEscort may remove the escort it is handling from BY_VICTIM.
        for (Escort esc : new ArrayList<>(BY_VICTIM.values())) {
            tickEscort(server, esc, nowTick);
        }

        // Jail times use the overworld's game time, the same clock completeCapture uses to set the
        // release tick.
        long gameTime = server.m_129783_().m_46467_();
        CaptureJailData jail = CaptureJailData.get(server);
        jail.tick(server, gameTime);
        // Jail times go out once every 20 game ticks, once a second at the normal tick rate.
        if (gameTime % 20L == 0L) jail.broadcastJailTimes(server, gameTime);
    }

    private static void tickEscort(MinecraftServer server, Escort esc, long nowTick) {
        ServerPlayer captor = server.m_6846_().m_11259_(esc.captorId);
        ServerPlayer victim = server.m_6846_().m_11259_(esc.victimId);
        // Either player missing ends the escort at once; endEscort resumes the ghost timer by id,
        // so an offline victim is covered too.
        if (captor == null || victim == null || !LootSessionManager.isGhost(victim)) {
            endEscort(server, esc, "The escort has ended.");
            return;
        }

        // Settings are read again on every tick, so a change made by command applies to escorts
        // already running.
        CaptureBaseData data = CaptureBaseData.get(captor.m_284548_());
        // 0 seconds means no timeout.
        int maxSeconds = data.getMaxEscortSeconds();
        // With 120 seconds the limit is 2400 ticks; an escort started at tick 1000 ends on the
        // first check at tick 3400 or later.
        if (maxSeconds > 0 && nowTick - esc.startedTick >= maxSeconds * 20L) {
            endEscort(server, esc, "The escort timed out.");
            return;
        }

        // Leash: a victim too far away, or in another dimension, is brought to the captor.
        double leash = data.getLeashRange();
        // Compares squared distance with the squared leash: with a leash of 10, a victim more than
        // 10 blocks away (over 100 squared) is pulled in.
        if (!victim.m_9236_().m_46472_().equals(captor.m_9236_().m_46472_()) || victim.m_20280_(captor) > leash * leash) {
            // Moves the victim into the captor's level at the captor's position, keeping the
            // victim's own facing.
            victim.m_8999_(captor.m_284548_(), captor.m_20185_(), captor.m_20186_(), captor.m_20189_(), victim.m_146908_(), victim.m_146909_());
        }

        CaptureBaseData.Base base = factionBaseAt(captor, data);
        // The base check comes after the leash step, so a completing capture has the victim near
        // the captor.
        if (base != null) completeCapture(server, esc, captor, victim, base, data);
    }

    /** The first base of the captor's faction that he stands inside, or null. */
    @Nullable
    private static CaptureBaseData.Base factionBaseAt(ServerPlayer captor, CaptureBaseData data) {
        Team team = captor.m_5647_();
        if (team == null) return null;
        for (CaptureBaseData.Base b : data.all()) {
            // The team name must equal the faction key exactly; bases are tried in id order, so
            // where bases overlap the lowest id wins.
            if (!b.factionKey.equals(team.m_5758_())) continue;
            if (!b.dim.equals(captor.m_9236_().m_46472_())) continue;
            if (captor.m_20183_().m_123314_(b.center, b.radius)) return b;
        }
        return null;
    }

    private static void completeCapture(MinecraftServer server, Escort esc, ServerPlayer captor, ServerPlayer victim,
                                        CaptureBaseData.Base base, CaptureBaseData data) {
        // Both maps are cleared, but unlike endEscort the ghost timer is not resumed;
        // captureCompleteAndEnd takes the session from here.
        BY_VICTIM.remove(esc.victimId);
        CAPTOR_TO_VICTIM.remove(esc.captorId);
        String captorName = captor.m_36316_().getName();
        String victimName = victim.m_36316_().getName();

        // The head and the loot go back as at a natural expiry.
        LootSessionManager.captureCompleteAndEnd(captor, victim);

        captor.m_5661_(Component.m_237113_("You captured " + victimName + " at " + base.name + ".")
                .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD)), false);
        victim.m_5661_(Component.m_237113_("You were captured by " + captorName + ".")
                .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), false);

        int jailSeconds = data.getJailSeconds();
        if (jailSeconds > 0) {
            long gameTime = server.m_129783_().m_46467_();
            // Release tick is game time plus seconds times 20; 300 seconds at game time 5000 gives
            // 11000.
            CaptureJailData.get(server).jailPlayer(victim.m_20148_(), base.dim, base.center, base.radius, gameTime + jailSeconds * 20L);

            // The sigil that frees the victim answers only to this captor.
            ItemStack sigil = new ItemStack(Items.f_42656_);
            sigil.m_41784_().m_128362_(KEY_VICTIM, victim.m_20148_());
            sigil.m_41784_().m_128362_(KEY_CAPTOR, captor.m_20148_());
            ItemHandlerHelper.giveItemToPlayer(captor, sigil);

            victim.m_5661_(Component.m_237113_("You are jailed at " + base.name + " for " + jailSeconds + "s.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), false);
        }

        // The tether comes back only when the setting keeps it and one was taken, so a creative
        // captor never gets one.
        if (!data.isConsumeItemOnSuccess() && esc.tetherTaken) {
            ItemHandlerHelper.giveItemToPlayer(captor, new ItemStack(ModItems.CAPTURE_TETHER.get()));
        }

        if (data.isAnnounceEnabled()) {
            Component msg = Component.m_237113_(victimName + " was captured by " + captorName + " and taken to " + base.name + ".")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.YELLOW));
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // RIVAL_ONLY: only players of another team hear it.
                if (data.getAnnounceAudience() == CaptureBaseData.Audience.RIVAL_ONLY) {
                    Team t = p.m_5647_();
                    // Under RIVAL_ONLY a player with no team is skipped as well.
                    if (t == null || t.m_5758_().equals(base.factionKey)) continue;
                }
                p.m_5661_(msg, false);
            }
        }
    }

    private static void endEscort(MinecraftServer server, Escort esc, String msg) {
        // Used for a lost or timed-out escort; captor and victim are looked up again, so only the
        // ones still online get the message.
        BY_VICTIM.remove(esc.victimId);
        CAPTOR_TO_VICTIM.remove(esc.captorId);
        LootSessionManager.resumeGhostTimerAfterEscort(server, esc.victimId);

        ServerPlayer captor = server.m_6846_().m_11259_(esc.captorId);
        ServerPlayer victim = server.m_6846_().m_11259_(esc.victimId);
        if (captor != null) captor.m_5661_(Component.m_237113_(msg).m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)), false);
        if (victim != null) victim.m_5661_(Component.m_237113_(msg).m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)), false);
    }
}
