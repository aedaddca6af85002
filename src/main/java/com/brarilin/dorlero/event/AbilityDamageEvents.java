/*
 * Handles a player's attack on a living entity on the server. It acts when the main-hand stack
 * carries an overflow payload or a one-shot charge, and the player's prime capability is primed
 * and bonded to that stack's weapon UUID. In that case it applies the charged effects, then the
 * payload effects, drains durability from stacks with permanent effects, and consumes the prime
 * while starting a cooldown. A tick stamp in the stack's NBT allows at most one proc per game tick
 * per stack. Weapon-master players get the cooldown end stored on the weapon; everyone else gets
 * it on the capability.
 */
package com.brarilin.dorlero.event;

import com.brarilin.dorlero.AbilityPrimeHandlers;
import com.brarilin.dorlero.PrimeCapability;
import com.brarilin.dorlero.effect.EffectPayload;
import com.brarilin.dorlero.infusion.InfusionUtil;
import com.brarilin.dorlero.init.ModEffects;
import com.brarilin.dorlero.util.EffectLookup;
import com.brarilin.dorlero.util.NbtKeys;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies a primed weapon's overflow payload on attack (server-side),
 * at most once per tick for the same stack.
 */
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AbilityDamageEvents {
    /**
     * NBT key holding the weapon's bond UUID, which must equal the UUID the capability was primed
     * with.
     */
    private static final String WEAPON_UUID_KEY = "cwe_weapon_uuid";
    /**
     * Fallback cooldown, used only when the stack has no payload effects to compute one from: 80
     * ticks is 4 seconds at 20 ticks per second.
     */
    private static final int DEFAULT_COOLDOWN_TICKS = 80; // 4s

    private static final String TAG_WEAPON_MASTER = "title_weapon_master";
    /**
     * Game tick at which a weapon-stored cooldown ends, written for weapon masters instead of the
     * capability cooldown.
     */
    private static final String WEAPON_CD_END_KEY = "cwe_overflow_cd_end";
    /**
     * Fraction of max durability removed per proc, rounded up with a floor of 1: a max of 250
     * gives ceil(12.5) = 13.
     */
    private static final double IMBUE_DURABILITY_DRAIN_PERCENT = 0.05;

    // Persistent-data key recording which player applied a CE effect to the victim.
    private static final String CE_SOURCE_KEY = "au_ce_source";

    /**
     * Game tick of this stack's last proc; a hit in the same tick as the stored value is ignored.
     */
    private static final String LAST_PROC_TICK_KEY = "cwe_overflow_last_proc_tick";

    private AbilityDamageEvents() {
    }

    /** Whether the player carries the weapon master tag. */
    private static boolean isWeaponMaster(Player p) {
        // A null player counts as not a master; otherwise the tag is looked up in the entity's tag
        // set.
        return p != null && p.m_19880_().contains(TAG_WEAPON_MASTER);
    }

    private static void setWeaponCooldownEnds(ItemStack weapon, long endsTick) {
        // Null or empty stacks get nothing written, so no weapon cooldown is recorded for them.
        if (weapon == null || weapon.m_41619_()) return;
        weapon.m_41784_().m_128356_(WEAPON_CD_END_KEY, endsTick);
    }

    public static void onAttackEntity(AttackEntityEvent e) {
        Player p = e.getEntity();
        // Returns on the client side, so effects, NBT and capability changes happen only on the
        // server.
        if (p.m_9236_().f_46443_) return;

        // Only when targeting a living entity
        if (!(e.getTarget() instanceof LivingEntity le)) return;

        ItemStack stack = p.m_21205_();
        boolean hasPayload = NbtKeys.hasPayload(stack);
        boolean hasCharge = InfusionUtil.hasCharge(stack);
        // Either source is enough to continue; a stack with neither is never touched.
        if (!hasPayload && !hasCharge) return;

        // Per-tick apply guard
        long nowTick = p.m_9236_().m_46467_();
        CompoundTag st = stack.m_41784_();
        if (st.m_128454_(LAST_PROC_TICK_KEY) == nowTick) return;

        LazyOptional<PrimeCapability.IPrimeData> capOpt = p.getCapability(PrimeCapability.PRIME_CAP);
        var cap = capOpt.orElse(null);
        // Without the capability the player cannot be primed, so nothing is applied.
        if (cap == null) return;

        // Must be primed
        if (!cap.primed()) return;

        // Enforce weapon bond
        var required = cap.primedWeaponUUID();
        var tag = stack.m_41783_();
        // The tag is read without being created; a missing tag, a missing bond key or an unset
        // primed UUID each refuse the proc.
        if (required == null || tag == null || !tag.m_128403_(WEAPON_UUID_KEY)) return;
        if (!required.equals(tag.m_128342_(WEAPON_UUID_KEY))) return;

        // Stamped only after the prime and bond checks pass, so a refused hit never blocks a later
        // hit in the same tick.
        st.m_128356_(LAST_PROC_TICK_KEY, nowTick);

        // Apply charged effects first (one-shot), then normal overflow payload
        if (InfusionUtil.hasCharge(stack)) {
            var charged = InfusionUtil.readChargeEffects(stack);
            String mode = InfusionUtil.getApplyMode(stack);
            // An apply mode of "self", in any letter case, sends charged effects to the attacker;
            // any other value sends them to the target.
            var recv = "self".equalsIgnoreCase(mode) ? p : le;
            for (var eff : charged) {
                // Each charged effect is reapplied as a new instance with the same effect,
                // duration and amplifier.
                recv.m_7292_(new MobEffectInstance(eff.m_19544_(), eff.m_19557_(), eff.m_19564_()));

                // Record the source player of CE effects on player victims.
                MobEffect m = eff.m_19544_();
                if (recv != p && recv instanceof ServerPlayer spVictim && isCeRefundEffect(m)) {
                    spVictim.getPersistentData().m_128362_(CE_SOURCE_KEY, p.m_20148_());
                }
            }
            // The charge is one-shot: it is cleared after all its effects land, whether or not the
            // payload below has any entries.
            InfusionUtil.clearCharge(stack);
        }

        // Read the overflow payload from the stack.
        CompoundTag root = NbtKeys.root(stack);

        var effects = EffectPayload.readAll(root);
        // An empty list also covers a stack that carried only a charge, so such a hit still
        // consumes the prime.
        if (effects.isEmpty()) {
            // Even if there were no overflow payload effects, treat this as a successful trigger
            // so the "primed" state does not remain true.
            cap.setPrimed(false);
            cap.setPrimedWeaponUUID(null);
            // Example: at tick 1000 the cooldown ends at 1080.
            long cdEnds = nowTick + DEFAULT_COOLDOWN_TICKS;
            if (isWeaponMaster(p)) {
                setWeaponCooldownEnds(stack, cdEnds);
            } else {
                cap.setCooldownEnds(cdEnds);
            }
            cap.setPrimeExpiresAt(0L);
            return;
        }

        // Apply effects (ONLY if registry id resolves)
        boolean changed = false;
        for (EffectPayload ep : effects) {
            MobEffect eff = EffectLookup.byId(ep.id);
            // Entries whose id does not resolve to a registered effect are skipped; the rest still
            // apply.
            if (eff == null) continue;

            LivingEntity recv = "self".equalsIgnoreCase(ep.applyTo) ? p : le;
            // Duration is clamped to at least 1 tick and level to at least 0, so a duration of 0
            // and a level of -1 become 1 and 0.
            recv.m_7292_(new MobEffectInstance(eff, Math.max(1, ep.duration), Math.max(0, ep.level)));

            // Record the source player of CE effects on player victims.
            if (recv != p && recv instanceof ServerPlayer spVictim && isCeRefundEffect(eff)) {
                spVictim.getPersistentData().m_128362_(CE_SOURCE_KEY, p.m_20148_());
            }

            // Only entries with their own cooldown get a last-proc stamp; entries with cd 0 or
            // less leave the payload unchanged.
            if (ep.cd > 0) {
                ep.lastProc = nowTick;
                changed = true;
            }
        }
        if (changed) {
            EffectPayload.writeAll(root, effects);
        }

        // Drain durability from weapons carrying permanent effects.
        drainImbueDurability(p, stack);

        // Clear prime & set cooldown
        cap.setPrimed(false);
        cap.setPrimedWeaponUUID(null);
        // The cooldown length comes from the stack through AbilityPrimeHandlers and is added to
        // the current tick.
        long cdEnds = nowTick + AbilityPrimeHandlers.computeOverflowCooldownTicks(stack);
        if (isWeaponMaster(p)) {
            setWeaponCooldownEnds(stack, cdEnds);
        } else {
            cap.setCooldownEnds(cdEnds);
        }
        cap.setPrimeExpiresAt(0);

        // The true flag shows the message in the action bar rather than in chat.
        p.m_5661_(Component.m_237113_("Overflow applied!").m_130940_(ChatFormatting.GOLD), true);
    }

    private static boolean isCeRefundEffect(MobEffect effect) {
        // Compares identity against the registered CE_DRAIN and CE_MANIP instances.
        return effect == ModEffects.CE_DRAIN.get() || effect == ModEffects.CE_MANIP.get();
    }

    private static void drainImbueDurability(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return;
        }
        // Creative-mode players lose no durability.
        if (player.m_7500_()) {
            return;
        }
        boolean hasPermanent = NbtKeys.hasPermanentEffects(stack);
        if (!hasPermanent) {
            return;
        }
        // Stacks that cannot take damage are left alone.
        if (!stack.m_41763_()) {
            return;
        }

        int maxDamage = stack.m_41776_();
        if (maxDamage <= 0) {
            return;
        }

        // Unbreakable would block the drain, so it is removed from the stack.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128471_("Unbreakable")) {
            tag.m_128473_("Unbreakable");
        }

        int currentDamage = stack.m_41773_();
        // Example: a max of 10 gives ceil(0.5) = 1, and the floor of 1 also covers any result that
        // rounds to 0.
        int drain = Math.max(1, (int) Math.ceil(maxDamage * IMBUE_DURABILITY_DRAIN_PERCENT));
        int newDamage = currentDamage + drain;

        // Example: damage 240 plus a drain of 13 is 253, which is at or over 250, so the stack
        // breaks instead of being set to that value.
        boolean willBreak = newDamage >= maxDamage;
        if (willBreak) {
            stack.m_41721_(maxDamage);
            // The break event goes to the main hand, where this stack was read from, before the
            // stack shrinks by one.
            player.m_21190_(InteractionHand.MAIN_HAND);
            stack.m_41774_(1);

            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12018_, SoundSource.PLAYERS, 1.0f, 1.0f);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 1.0f, 0.85f);
            player.m_5661_(Component.m_237113_("Your cursed weapon shattered!").m_130940_(ChatFormatting.DARK_RED), false);
        } else {
            stack.m_41721_(newDamage);
        }

        // Pushes the changed stack to the client through the player's inventory menu.
        if (player instanceof ServerPlayer sp) {
            sp.f_36095_.m_38946_();
        }
    }
}
