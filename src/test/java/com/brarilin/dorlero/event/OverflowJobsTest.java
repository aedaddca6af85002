/*
 * Drives the Overflow features end to end through Game, and checks them against the exact lines
 * captured in Out, the prime capability and the weapon's tags. Each test starts in the fresh world
 * that OverflowTestBase makes, and most arm a weapon with armed first. They then tick, attack,
 * hurt or use items in the order the feature needs. shown counts whole matching lines, so each
 * expected message must appear exactly as often as asserted. The cases cover arming, the countdown
 * and fade, offhand infusion, apply-mode toggling, melee, arrow and owned-mob procs, CE rewards,
 * anvil repair, the per-tick guard and keeping state through respawn.
 */
package com.brarilin.dorlero.event;

import static net.minecraft.world.InteractionHand.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brarilin.dorlero.infusion.InfusionUtil;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Out;

class OverflowJobsTest extends OverflowTestBase {
    @Test void useArmsTheWeaponAndAnswersTheCooldown() {
        ServerPlayer alice = armed("alice", POISON_SWORD);
        // The logged sound and particle lines fix the position, volume and pitch text exactly, so
        // any change to them must be mirrored here.
        assertEquals(1, shown("[alice actionbar] Overflow armed — next hit applies effects"));
        assertEquals(1, shown("[sound] minecraft:ui.button.click at BlockPos{x=0, y=64, z=0} PLAYERS 0.60 1.20"));
        assertEquals(1, shown("[particles] minecraft:crit x8 at 0.5 65.2 0.5 in overworld"));
        // The prime is bonded to this one stack: the UUID stored under cwe_weapon_uuid on the held
        // weapon must equal the one the capability records.
        assertEquals(alice.m_21205_().m_41783_().m_128342_("cwe_weapon_uuid"), prime("alice").primedWeaponUUID());
        // Arming at tick 0 stores an expiry of tick 100, which the fade test below runs up to.
        assertEquals(100, prime("alice").primeExpiresAt());
        Game.spawn("zed", null);
        Game.attack("alice", "zed", 1);
        // With the prime already spent by the hit, use only reports the cooldown: POISON_SWORD has
        // cd:60, and 60 ticks at 20 ticks per second reads as 3.0s.
        Game.use("alice");
        assertEquals(1, shown("[alice actionbar] Overflow cooldown: 3.0s"));
        assertFalse(prime("alice").primed());
    }

    @Test void countdownThenFadeAndTechniqueChangeOpensWindow() {
        armed("alice", POISON_SWORD);
        // Running the 100 ticks up to the expiry gives nine countdown lines, the last one showing
        // 0.5s, then one fade message that clears both the flag and the bonded UUID.
        Game.tick(100);
        assertEquals(9, Out.lines().stream().filter(l -> l.startsWith("[alice actionbar] Overflow: ")).count());
        assertEquals(1, shown("[alice actionbar] Overflow: 0.5s"));
        assertEquals(1, shown("[alice actionbar] Overflow faded"));
        assertFalse(prime("alice").primed());
        assertNull(prime("alice").primedWeaponUUID());
        // After re-arming, a PlayerTechniqueUsedNumber change seen on the next tick opens an
        // any-damage window ending 30 ticks after the current game time.
        Game.use("alice");
        Game.jjk("alice", "PlayerTechniqueUsedNumber", 4);
        Game.tick(1);
        assertEquals(now() + 30, prime("alice").anyDamageWindowUntil());
    }

    @Test void sneakInfusesFromTheOffhandPotion() {
        Game.join("alice");
        Game.sneak("alice", true);
        // Two strong poison potions go in the offhand; with an empty main hand the sneak-use
        // refuses and uses up nothing.
        Game.hold("alice", OFF_HAND, "minecraft:potion{Potion:\"minecraft:strong_poison\"}", 2);
        Game.use("alice");
        assertEquals(1, shown("[alice actionbar] Hold a weapon in main hand to infuse"));
        Game.hold("alice", MAIN_HAND, "minecraft:stone_sword", 1);
        Game.use("alice");
        // Vanilla strong poison lasts 432 ticks at amplifier 1: 432 / 20 = 21.6 seconds, shown as
        // 21s, and the offhand check after it expects 1 where 2 were held.
        assertEquals(1, shown("[alice actionbar] Infused Stone Sword with Strong Poison (21s)"));
        assertEquals(1, Game.player("alice").m_21206_().m_41613_());
        assertEquals("[minecraft:poison 432t amp 1]", InfusionUtil.readChargeEffects(held("alice")).toString());
        // Without sneaking, a sword that has no charge and no effects does not arm, and use only
        // prints the sneak hint.
        Game.sneak("alice", false);
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword", 1);
        Game.use("alice");
        assertEquals(1, shown("[alice actionbar] Sneak + Right-Click to infuse"));
        assertFalse(prime("alice").primed());
    }

    @Test void sneakWithEmptyOffhandTogglesApplyMode() {
        Game.join("alice");
        Game.sneak("alice", true);
        Game.hold("alice", MAIN_HAND, "minecraft:stone_sword", 1);
        Game.use("alice");
        // A sneak-use with an empty offhand on an uncharged sword only asks for a vial.
        assertEquals(1, shown("[alice actionbar] Infuse a HIGH vial first"));
        // Once a swiftness vial charge is written straight onto the sword, the same sneak-use
        // toggles the apply mode instead: the first press gives self, the second gives target, and
        // each is announced once.
        InfusionUtil.writeCharge(held("alice"), InfusionUtil.readVial(Game.item("minecraft:potion{Potion:\"minecraft:swiftness\"}", 1)), "vial");
        Game.use("alice");
        assertEquals("self", InfusionUtil.getApplyMode(held("alice")));
        Game.use("alice");
        assertEquals(1, shown("[alice actionbar] Overflow Apply: Self"));
        assertEquals(1, shown("[alice actionbar] Overflow Apply: Target"));
        assertEquals("target", InfusionUtil.getApplyMode(held("alice")));
    }

    @Test void meleeHitAppliesOncePerPrime() {
        // Ticking to 5 first sets the hit tick apart from zero, so the entry's last_proc reads 5
        // and the player cooldown ends at 5 + 60 = 65.
        Game.tick(5);
        LivingEntity zed = Game.spawn("zed", null);
        armed("alice", POISON_SWORD);
        Game.attack("alice", "zed", 1);
        // The second swing finds the prime already spent, so only one applied message and one
        // poison follow; the poison copies the sword's duration:100 and level:1.
        Game.attack("alice", "zed", 1);
        assertEquals(1, shown("[alice actionbar] Overflow applied!"));
        assertEquals("minecraft:poison 100t amp 1", effect(zed, "minecraft:poison").toString());
        CompoundTag tag = held("alice").m_41783_();
        assertEquals(5, tag.m_128469_("cwe").m_128437_("effects", 10).getCompound(0).m_128454_("last_proc"));
        assertEquals(157, tag.m_128451_("Damage"));
        assertEquals(65, prime("alice").cooldownEnds());
        assertFalse(prime("alice").primed());
    }

    @Test void arrowsAndOwnedMobsApplyButThornsNever() {
        Game.spawn("zed", null);
        Game.join("alice");
        Game.spawn("wolf", "alice");
        armed("alice", POISON_SWORD);
        // Thorns damage credited to the player leaves the prime unspent, while an arrow the player
        // shoots spends it.
        Game.hurt("zed", 1, "thorns", "alice");
        assertTrue(prime("alice").primed());
        Game.shoot("alice", "zed", 2);
        assertEquals(1, shown("[alice actionbar] Overflow applied!"));
        // After the 60-tick cooldown and a re-arm, a hit from the player's wolf also counts and
        // gives the second applied message.
        Game.tick(60);
        Game.use("alice");
        Game.hurt("zed", 1, "mob_attack", "wolf");
        assertEquals(2, shown("[alice actionbar] Overflow applied!"));
    }

    @Test void ceEffectsRewardOnMobsAndRecordTheSourceOnPlayers() {
        // This ce_drain payload has no cd, so the default 80-tick cooldown applies, and tick(80)
        // below waits it out before re-arming.
        String drain = "minecraft:iron_sword{cwe:{effects:[{effect_id:\"dorlero:ce_drain\",duration:40,level:0}]}}";
        Game.spawn("zed", null);
        ServerPlayer alice = armed("alice", drain);
        Game.attack("alice", "zed", 1);
        // Hitting a mob pays the attacker 150 CE, seen both as a chat line and in
        // PlayerCurseVarChange's counterpart PlayerCurseVarChange is not used; the value read is
        // PlayerCursePowerChange on the jujutsucraft capability.
        assertEquals(1, shown("[alice] +150 CE"));
        assertEquals(150.0, alice.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null).PlayerCursePowerChange);
        ServerPlayer bob = Game.join("bob");
        Game.tick(80);
        armed("alice", drain);
        // Hitting another player instead writes the attacker's UUID under au_ce_source on the
        // target and pays nothing, so the +150 CE line still appears only once.
        Game.attack("alice", "bob", 1);
        assertEquals(alice.m_20148_(), bob.getPersistentData().m_128342_("au_ce_source"));
        assertEquals(1, shown("[alice] +150 CE"));
    }

    @Test void anvilRepairsWithShardOrLevels() {
        Game.join("alice");
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{Damage:100,cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}", 1);
        // A crystal shard takes Damage from 100 to 50 for 1 level and uses one shard.
        AnvilUpdateEvent shard = Game.anvil("alice", "dorlero:crystal_shard");
        assertEquals(50, shard.getOutput().m_41773_());
        assertEquals(1, shard.getCost(), "the anvil gives no result for 0 levels");
        assertEquals(1, shard.getMaterialCost());
        // With no second item the repair is paid in levels: Damage 100 goes to 75 for 2 levels and
        // no material.
        AnvilUpdateEvent xp = Game.anvil("alice", null);
        assertEquals(75, xp.getOutput().m_41773_());
        assertEquals(2, xp.getCost());
        assertEquals(0, xp.getMaterialCost());
        // Any other material gives an empty output and leaves the held sword at 100.
        assertTrue(Game.anvil("alice", "minecraft:iron_ingot").getOutput().m_41619_());
        assertEquals(100, held("alice").m_41773_());
        // The three vanilla fallthrough lines come from the iron ingot try, an undamaged cwe sword
        // and a damaged sword without cwe data.
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}", 1);
        Game.anvil("alice", null);
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{Damage:100}", 1);
        Game.anvil("alice", "dorlero:crystal_shard");
        assertEquals(3, shown("[alice anvil] no listener set an output: the vanilla anvil handles it"));
    }

    @Test void attackEntityCallAppliesOncePerTickAndStoresMastersCooldownOnTheWeapon() {
        Game.tick(1); // the per-tick guard reads a missing stamp as tick 0
        LivingEntity zed = Game.spawn("zed", null);
        ServerPlayer alice = armed("alice", POISON_SWORD);
        Game.tag("alice", "title_weapon_master");
        // Calling the handler directly lands two attack events in the same tick; re-priming
        // between them shows that the per-tick guard, not a spent prime, blocks the second.
        AbilityDamageEvents.onAttackEntity(new AttackEntityEvent(alice, zed));
        prime("alice").setPrimed(true);
        prime("alice").setPrimedWeaponUUID(held("alice").m_41783_().m_128342_("cwe_weapon_uuid"));
        AbilityDamageEvents.onAttackEntity(new AttackEntityEvent(alice, zed));
        assertEquals(1, shown("[alice actionbar] Overflow applied!"));
        assertNotNull(effect(zed, "minecraft:poison"));
        // With title_weapon_master the cooldown goes onto the weapon as cwe_overflow_cd_end = 1 +
        // 60 = 61, and the player's cooldownEnds stays 0.
        assertEquals(79, held("alice").m_41773_());
        assertEquals(61, held("alice").m_41783_().m_128454_("cwe_overflow_cd_end"));
        assertEquals(0, prime("alice").cooldownEnds());
    }

    @Test void primeStateStaysThroughRespawn() {
        Game.spawn("zed", null);
        ServerPlayer alice = armed("alice", POISON_SWORD);
        // The hit at tick 0 sets cooldownEnds to 60; waiting it out and using again re-arms, so
        // both the flag and the cooldown are set before death.
        Game.attack("alice", "zed", 1);
        Game.tick(60);
        Game.use("alice");
        CompoundTag before = new CompoundTag();
        // The capability is saved before death and again from the new player object after respawn,
        // and the two tags must be equal.
        prime("alice").save(before);
        Game.hurt("alice", 30, "generic", null);
        assertNotSame(alice, Game.respawn("alice"));
        CompoundTag after = new CompoundTag();
        prime("alice").save(after);
        assertEquals(before, after);
        assertTrue(prime("alice").primed());
        assertEquals(60, prime("alice").cooldownEnds());
    }
}
