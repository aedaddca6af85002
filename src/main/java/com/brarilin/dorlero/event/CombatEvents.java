/*
 * Applies a bonded weapon's overflow effects when a primed player lands a hit, on the server.
 * There are two entry points: the melee attack event, and the hurt event, which also catches
 * projectiles and entities whose persistent data names a player owner. Both require the main-hand
 * stack to carry a payload or charge and the prime capability to be bonded to its UUID, then call
 * applyOverflowProc. That method applies effects, marks CE sources on player victims, may reward
 * CE, drains durability and consumes the prime. Because it clears the prime, whichever handler
 * runs first for a hit stops the other from applying again.
 */
package com.brarilin.dorlero.event;

import com.brarilin.dorlero.AbilityPrimeHandlers;
import com.brarilin.dorlero.PrimeCapability;
import com.brarilin.dorlero.effect.EffectPayload;
import com.brarilin.dorlero.infusion.InfusionUtil;
import com.brarilin.dorlero.init.ModEffects;
import com.brarilin.dorlero.integration.JjkCommandBridge;
import com.brarilin.dorlero.util.EffectLookup;
import com.brarilin.dorlero.util.NbtKeys;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatEvents {
    private static final String WEAPON_UUID_KEY = "cwe_weapon_uuid";
    /**
     * Fraction of max durability removed per proc, rounded up with a floor of 1: a max of 1561
     * gives ceil(156.1) = 157.
     */
    private static final double IMBUE_DURABILITY_DRAIN_PERCENT = 0.10;

    // Persistent-data key recording which player applied a CE effect to the victim.
    private static final String CE_SOURCE_KEY = "au_ce_source";
    /**
     * Granted once per proc when a CE effect lands on a non-player target, however many such
     * effects there were.
     */
    private static final int MOB_CE_REWARD = 150;

    // Owner UUID keys checked in order on an entity's persistent data.
    private static final String[] OWNER_UUID_KEYS = new String[] {
            "OWNER_UUID", "OwnerUUID", "owner_uuid", "ownerUUID", "owner"
    };

    private CombatEvents() {}

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent e) {
        // Applies overflow when a primed player hits a living entity with the bonded weapon.

        if (!(e.getTarget() instanceof LivingEntity target)) return;
        Player p = e.getEntity();

        // Returns on the client side, so all changes happen on the server.
        if (p.m_9236_().f_46443_) return;

        // ===== OVERFLOW =====
        ItemStack weapon = p.m_21205_();
        
        boolean hasPayload = NbtKeys.hasPayload(weapon);
        boolean hasCharge = InfusionUtil.hasCharge(weapon);

        if (!hasPayload && !hasCharge) return;

        // Must be primed for the overflow proc
        var capOpt = p.getCapability(PrimeCapability.PRIME_CAP);
        // An absent capability maps to false; isPrimedWithThisWeapon checks both the primed state
        // and the bond.
        var allowApply = capOpt
                .map(cap -> isPrimedWithThisWeapon(cap, weapon))
                .orElse(false);
        if (!allowApply) return;

        applyOverflowProc(p, target, weapon, capOpt);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Applies overflow for hits by the player, their projectiles, or entities recording them as owner.

        LivingEntity target = event.getEntity();
        if (target == null) return;

        DamageSource src = event.getSource();
        if (src == null) return;

        // Server-only
        if (target.m_9236_().f_46443_) return;
        // Excluded damage types return before any attacker lookup.
        if (isExcludedDamageSource(src)) return;

        // Null when no player can be tied to the hit, which ends the handler.
        Player attacker = resolveAttackerPlayer(target, src);
        if (attacker == null) return;

        // ===== OVERFLOW =====
        ItemStack weapon = attacker.m_21205_();

        // The weapon is always the attacker's current main-hand stack, even when the hit came from
        // a projectile or an owned entity.
        boolean hasPayload = NbtKeys.hasPayload(weapon);
        boolean hasCharge = InfusionUtil.hasCharge(weapon);

        if (!hasPayload && !hasCharge) return;

        // Must be primed for the overflow proc
        LazyOptional<PrimeCapability.IPrimeData> capOpt = attacker.getCapability(PrimeCapability.PRIME_CAP);
        boolean allow = capOpt
            .map(cap -> {
                if (!cap.primed()) return false;
                return isPrimedWithThisWeapon(cap, weapon);
            })
            .orElse(false);
        if (!allow) return;

        // Runs through the same proc as melee, so a melee hit whose attack event already consumed
        // the prime fails the primed check above.
        applyOverflowProc(attacker, target, weapon, capOpt);
    }

    /**
     * Try to resolve the "attacker player" for a hit that may be indirect:
     *  - direct player
     *  - projectile owned by player
     *  - entity with a stored owner UUID in its persistent data
     */
    private static Player resolveAttackerPlayer(LivingEntity victim, DamageSource src) {
        // The direct entity is what touched the victim, such as a projectile; the second is the
        // entity credited with causing the damage.
        Entity direct = src.m_7640_();
        Entity entity = src.m_7639_();

        // - Player as the damage source entity.
        // - Direct projectile with a Player owner.
        // - Direct entity whose persistent data names an online owner.
        if (entity instanceof Player p) return p;
        // With no direct entity there is nothing left to inspect.
        if (direct == null) return null;

        if (direct instanceof Projectile proj) {
            Entity owner = proj.m_19749_();
            // A projectile with a non-player owner falls through to the persistent-data check on
            // the projectile itself.
            if (owner instanceof Player pp) return pp;
        }

        CompoundTag pd = direct.getPersistentData();
        UUID ownerId = readOwnerUuid(pd);
        if (ownerId == null) return null;

        if (victim.m_9236_() instanceof ServerLevel sl) {
            // Looks the owner up among online players; the result is null when that player is not
            // connected.
            return sl.m_7654_().m_6846_().m_11259_(ownerId);
        }
        return null;
    }

    private static UUID readOwnerUuid(CompoundTag pd) {
        if (pd == null) return null;
        // Keys are tried in OWNER_UUID_KEYS order, and the first one holding a readable UUID wins.
        for (String key : OWNER_UUID_KEYS) {
            try {
                // 1) stored as UUID directly
                if (pd.m_128403_(key)) {
                    // Matches a UUID stored in the tag's native UUID form.
                    return pd.m_128342_(key);
                }
                // 2) stored as String UUID
                if (pd.m_128425_(key, Tag.TAG_STRING)) {
                    String s = pd.m_128461_(key);
                    // An empty string skips to the next key; a malformed one is caught below and
                    // also moves on to the next key.
                    if (s == null || s.isEmpty()) continue;
                    try {
                        return UUID.fromString(s);
                    } catch (IllegalArgumentException ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        // Null when no key holds a readable UUID, for example when only "owner" is set to "abc".
        return null;
    }

    private static boolean isPrimedWithThisWeapon(PrimeCapability.IPrimeData cap, ItemStack weapon) {
        if (cap == null) return false;
        if (!cap.primed()) return false;

        var required = cap.primedWeaponUUID();

        CompoundTag tag = weapon.m_41783_();
        // Reads the tag without creating it; a missing tag, a missing bond key or an unset primed
        // UUID each refuse the proc.
        if (required == null || tag == null || !tag.m_128403_(WEAPON_UUID_KEY)) return false;

        return required.equals(tag.m_128342_(WEAPON_UUID_KEY));
    }

    private static boolean isExcludedDamageSource(DamageSource src) {
        // Damage types that never trigger overflow.
        try {
            // A match on any one of these eleven damage types excludes the hit.
            if (src.m_276093_(DamageTypes.f_268440_)) return true;
            if (src.m_276093_(DamageTypes.f_268671_)) return true;
            if (src.m_276093_(DamageTypes.f_268631_)) return true;
            if (src.m_276093_(DamageTypes.f_268468_)) return true;
            if (src.m_276093_(DamageTypes.f_268546_)) return true;
            if (src.m_276093_(DamageTypes.f_268722_)) return true;
            if (src.m_276093_(DamageTypes.f_268441_)) return true;
            if (src.m_276093_(DamageTypes.f_268444_)) return true;
            if (src.m_276093_(DamageTypes.f_268585_)) return true;
            if (src.m_276093_(DamageTypes.f_268469_)) return true;
            if (src.m_276093_(DamageTypes.f_268612_)) return true;
            return false;
        } catch (Throwable ignored) {
            // If a check throws, the hit is treated as not excluded.
            return false;
        }
    }

    // =========================================
    // Overflow application
    // =========================================

    private static void applyOverflowProc(
        Player player,
        LivingEntity target,
        ItemStack weapon,
        LazyOptional<PrimeCapability.IPrimeData> capOpt
    ) {
        // Any living entity that is not a player counts as a mob for the CE reward.
        boolean targetIsMob = !(target instanceof Player);
        boolean shouldGiveMobCE = false;

        boolean hasCharge = InfusionUtil.hasCharge(weapon);
        if (hasCharge) {
            List<MobEffectInstance> charged = InfusionUtil.readChargeEffects(weapon);
            String mode = InfusionUtil.getApplyMode(weapon);
            // An apply mode of "self", in any letter case, targets the attacker; anything else
            // targets the hit entity.
            LivingEntity recv = "self".equalsIgnoreCase(mode) ? player : target;
            for (MobEffectInstance eff : charged) {
                recv.m_7292_(new MobEffectInstance(eff.m_19544_(), eff.m_19557_(), eff.m_19564_()));

                // Record the source player of CE effects on player victims.
                if (recv instanceof ServerPlayer spVictim && recv != player && isCeRefundEffect(eff.m_19544_())) {
                    spVictim.getPersistentData().m_128362_(CE_SOURCE_KEY, player.m_20148_());
                }

                // Mob CE only granted if charge is applied to ENEMY (target), not SELF
                if (targetIsMob && recv == target && isCeRefundEffect(eff.m_19544_())) {
                    // The flag is only ever set, never cleared, so one qualifying effect is enough
                    // for the reward.
                    shouldGiveMobCE = true;
                }
            }
            // The charge is one-shot and is cleared before the payload is read.
            InfusionUtil.clearCharge(weapon);
        }

        CompoundTag root = NbtKeys.root(weapon);
        List<EffectPayload> effects = EffectPayload.readAll(root);
        long now = player.m_9236_().m_46467_();

        boolean dirty = false;
        // True whenever the payload list is non-empty, even if none of its ids resolve;
        // drainImbueDurability then checks for permanent effects itself.
        boolean hadPermanentEffects = !effects.isEmpty();
        for (EffectPayload ep : effects) {
            MobEffect eff = EffectLookup.byId(ep.id);
            if (eff == null) continue;

            LivingEntity recv = "self".equalsIgnoreCase(ep.applyTo) ? player : target;
            // Duration is clamped to at least 1 tick and level to at least 0, so a duration of 0
            // and a level of -2 become 1 and 0.
            recv.m_7292_(new MobEffectInstance(eff, Math.max(1, ep.duration), Math.max(0, ep.level)));

            // Record the source player of CE effects on player victims.
            if (recv instanceof ServerPlayer spVictim && recv != player && isCeRefundEffect(eff)) {
                spVictim.getPersistentData().m_128362_(CE_SOURCE_KEY, player.m_20148_());
            }

            // Mob CE only granted if payload is applied to ENEMY (target), not SELF
            if (targetIsMob && recv == target && isCeRefundEffect(eff)) {
                shouldGiveMobCE = true;
            }

            // Only entries with their own cooldown get a last-proc stamp, which marks the payload
            // for rewriting.
            if (ep.cd > 0) {
                ep.lastProc = now;
                dirty = true;
            }
        }

        if (dirty) {
            EffectPayload.writeAll(root, effects);
            // The written root is stored back under "cwe", so the stamped last-proc values persist
            // on the stack.
            weapon.m_41784_().m_128365_("cwe", root);
        }

        // The CE bridge call needs a server player; the reward message goes to chat, not the
        // action bar.
        if (shouldGiveMobCE && player instanceof ServerPlayer sp) {
            JjkCommandBridge.addCE(sp, MOB_CE_REWARD);
            player.m_5661_(Component.m_237113_("+" + MOB_CE_REWARD + " CE")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }

        if (hadPermanentEffects) {
            drainImbueDurability(player, weapon);
        }

        // Consume prime
        capOpt.ifPresent(cap -> {
            cap.setPrimed(false);
            cap.setPrimedWeaponUUID(null);
            // Example: at tick 1000 with a computed cooldown of 80, the cooldown ends at 1080.
            long cdEnds = now + AbilityPrimeHandlers.computeOverflowCooldownTicks(weapon);
            // Weapon masters arm against the cooldown stored on the weapon, so theirs is stored there.
            if (player.m_19880_().contains("title_weapon_master")) weapon.m_41784_().m_128356_("cwe_overflow_cd_end", cdEnds);
            else cap.setCooldownEnds(cdEnds);
            cap.setPrimeExpiresAt(0L);
            // Also closes the capability's any-damage window along with the prime.
            cap.setAnyDamageWindowUntil(0L);
        });

        // Feedback
        player.m_5661_(Component.m_237113_("Overflow applied!").m_130940_(ChatFormatting.GOLD), true);
    }

    private static boolean isCeRefundEffect(MobEffect effect) {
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
        // Must have permanent effects to consume durability
        if (!NbtKeys.hasPermanentEffects(stack)) {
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
        int drain = Math.max(1, (int) Math.ceil(maxDamage * IMBUE_DURABILITY_DRAIN_PERCENT));
        int newDamage = currentDamage + drain;

        // Example: damage 1500 plus a drain of 157 is 1657, which is at or over 1561, so the stack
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
