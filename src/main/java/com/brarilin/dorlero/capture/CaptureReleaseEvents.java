/*
 * Lets a captor free a jailed player by right-clicking them with a bound sigil item. At highest
 * priority it checks the held item, that the actor is neither captured nor jailed, that the target
 * is not under escort and is jailed, and that the sigil's stored ids match target and actor. Each
 * failed check messages the actor and leaves the event uncancelled; success releases the target
 * through CaptureJailData, messages both players, uses up one sigil outside creative mode and
 * cancels the event.
 */
package com.brarilin.dorlero.capture;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the mod id "dorlero".
 */
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaptureReleaseEvents {
    private CaptureReleaseEvents() {}

    /**
     * Tag keys on the sigil that hold the bound victim and captor UUIDs; both must be present for
     * the sigil to work.
     */
    private static final String KEY_VICTIM = "al_key_victim";
    private static final String KEY_CAPTOR = "al_key_captor";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getTarget() instanceof ServerPlayer target)) return;
        if (!(e.getEntity() instanceof ServerPlayer actor)) return;

        ItemStack held = actor.m_21120_(e.getHand());
        if (held.m_41619_() || !held.m_150930_(Items.f_42656_)) return; // sigil item only

        // prevent misuse while busy
        if (CaptureEscortManager.isCaptured(actor) || CaptureEscortManager.isJailed(actor)) {
            actor.m_5661_(Component.m_237113_("You can't use a sigil while captured or jailed.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), true);
            return;
        }

        // sigils can't be used on a player under active escort
        if (CaptureEscortManager.isCaptured(target)) {
            actor.m_5661_(Component.m_237113_("You can't use a sigil during an active escort.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), true);
            return;
        }

        MinecraftServer server = actor.f_8924_;
        // Jail state comes from the server-wide saved data, so this handler and the tick loop see
        // the same entries.
        CaptureJailData jailData = CaptureJailData.get(server);

        if (!jailData.isJailed(target)) {
            actor.m_5661_(Component.m_237113_("This player is not currently jailed.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)), true);
            return;
        }

        CompoundTag t = held.m_41783_();
        if (t == null || !t.m_128403_(KEY_VICTIM) || !t.m_128403_(KEY_CAPTOR)) {
            actor.m_5661_(Component.m_237113_("This sigil is not bound to anyone.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), true);
            return;
        }

        UUID boundVictim = t.m_128342_(KEY_VICTIM);
        UUID boundCaptor = t.m_128342_(KEY_CAPTOR);

        if (!boundCaptor.equals(actor.m_20148_())) {
            actor.m_5661_(Component.m_237113_("This sigil doesn't respond to you.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), true);
            return;
        }

        if (!boundVictim.equals(target.m_20148_())) {
            actor.m_5661_(Component.m_237113_("This sigil is for someone else.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.RED)), true);
            return;
        }

        // The release also ends the target's loot session and sends the target a release notice;
        // false means no entry was found.
        boolean ok = jailData.releaseAndSendHome(server, target.m_20148_(), /*endGhostSession*/ true, true);
        if (!ok) {
            actor.m_5661_(Component.m_237113_("That player is not jailed.")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)), true);
            return;
        }

        actor.m_5661_(Component.m_237113_("You freed ")
                .m_7220_(Component.m_237113_(target.m_36316_().getName()).m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131136_(true)))
                .m_7220_(Component.m_237113_(" from captivity."))
                .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)), false);

        // The target gets this message in addition to the release notice sent by
        // releaseAndSendHome.
        target.m_5661_(Component.m_237113_("You have been freed from captivity by ")
                .m_7220_(Component.m_237113_(actor.m_36316_().getName()).m_130938_(s -> s.m_131140_(ChatFormatting.AQUA).m_131136_(true)))
                .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN)), false);

        // consume one sigil unless in creative mode
        if (!actor.m_7500_()) {
            // Consumed only after a successful release, so a failed attempt keeps the sigil.
            held.m_41774_(1);
        }

        // Cancelled only on success, so later handlers still receive failed attempts.
        e.setCanceled(true);
    }
}
