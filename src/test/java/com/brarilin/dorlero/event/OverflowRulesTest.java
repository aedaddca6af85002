/*
 * Pins the finer Overflow rules: how the cooldown length is picked, which weapons arm, which hits
 * spend a prime, how payload entries are rewritten or skipped, how one-shot charges act, weapon
 * wear and shattering, and the limits of anvil repair and the technique window. It uses
 * OverflowTestBase's fresh world and helpers for each test. Everything goes through Game except
 * the cooldown rule, which calls AbilityPrimeHandlers.computeOverflowCooldownTicks directly on
 * item stacks. The ticks in each test are chosen to clear the cooldown left by the previous arm
 * before arming again.
 */
package com.brarilin.dorlero.event;

import static net.minecraft.world.InteractionHand.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brarilin.dorlero.AbilityPrimeHandlers;
import com.brarilin.dorlero.infusion.InfusionUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Out;

class OverflowRulesTest extends OverflowTestBase {
    @Test void cooldownIsTheTagOverrideElseTheLargestPayloadCdElse80() {
        // cwe_overflow_cd on the stack wins over any payload cd: 30, not 120.
        assertEquals(30, AbilityPrimeHandlers.computeOverflowCooldownTicks(Game.item("minecraft:stick{cwe_overflow_cd:30,cwe:{effects:[{cd:120}]}}", 1)));
        // Without that override, the largest cd across the entries is used: max(40, 120) = 120.
        assertEquals(120, AbilityPrimeHandlers.computeOverflowCooldownTicks(Game.item("minecraft:stick{cwe:{effects:[{cd:40},{cd:120}]}}", 1)));
        // The single-effect form, with cd at the top level of cwe, is read as well.
        assertEquals(50, AbilityPrimeHandlers.computeOverflowCooldownTicks(Game.item("minecraft:stick{cwe:{effect_id:\"minecraft:poison\",cd:50}}", 1)));
        // A cd of 0 counts as absent and falls back to 80 ticks.
        assertEquals(80, AbilityPrimeHandlers.computeOverflowCooldownTicks(Game.item("minecraft:stick{cwe:{effects:[{cd:0}]}}", 1)));
    }

    @Test void onlyWeaponsWithEffectsArmAndMastersReadTheWeaponsCooldown() {
        Game.join("alice");
        // A sword with only a top-level effect_id and no cd arms nothing and prints nothing, so
        // Out stays empty after the clear.
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{cwe:{effect_id:\"minecraft:speed\"}}", 1);
        Out.clear();
        Game.use("alice");
        assertTrue(Out.lines().isEmpty());
        // A large player cooldown is planted to show that a weapon master ignores it and reads
        // cwe_overflow_cd_end from the weapon: 40 ticks left at tick 0 shows as 2.0s.
        prime("alice").setCooldownEnds(1000);
        Game.tag("alice", "title_weapon_master");
        armed("alice", "minecraft:iron_sword{cwe_overflow_cd_end:40L,cwe:{effects:[]}}");
        assertEquals(1, shown("[alice actionbar] Overflow cooldown: 2.0s"));
        // Once tick 40 arrives, the master can arm even this sword with an empty effects list.
        Game.tick(40);
        Game.use("alice");
        assertTrue(prime("alice").primed());
        Game.spawn("zed", null);
        Game.attack("alice", "zed", 1);
        // After the hit the next cooldown is the 80-tick default, because the list has no cd,
        // shown as 4.0s.
        Game.use("alice");
        assertFalse(prime("alice").primed());
        assertEquals(1, shown("[alice actionbar] Overflow cooldown: 4.0s"));
    }

    @Test void procNeedsTheBondedWeaponSkipsUnknownIdsAndSendsSelfEffectsToTheAttacker() {
        LivingEntity zed = Game.spawn("zed", null);
        String self = "minecraft:iron_sword{cwe_overflow_charge:{},cwe:{effect_id:\"minecraft:speed\",apply_to:\"self\",duration:40,cd:20,chance:5}}";
        ServerPlayer alice = armed("alice", self);
        // Swapping in a different poison sword after arming, and then an empty hand, gives no
        // proc: only the bonded stack can spend the prime.
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}", 1);
        Game.attack("alice", "zed", 1);
        Game.hold("alice", MAIN_HAND, "minecraft:air", 1);
        Game.attack("alice", "zed", 1);
        assertEquals(0, shown("[alice actionbar] Overflow applied!"));
        // One tick passes so that the re-armed hit is stamped at tick 1.
        Game.tick(1);
        armed("alice", self);
        Game.attack("alice", "zed", 1);
        // apply_to self gives speed to the attacker for its 40 ticks at level 0, and the target
        // gets nothing.
        assertEquals("minecraft:speed 40t amp 0", effect(alice, "minecraft:speed").toString());
        assertTrue(zed.getActiveEffectsMap().isEmpty());
        // The single-effect form is rewritten as a one-entry effects list, with level filled in as
        // 0 and last_proc stamped 1, while chance stays at the cwe level.
        assertEquals("{chance:5,effects:[{effect_id:\"minecraft:speed\",duration:40,level:0,apply_to:\"self\",cd:20,last_proc:1L}]}", held("alice").m_41783_().m_128469_("cwe").toString());
        Game.tick(20);
        // At tick 21 this list holds one valid self entry and two ids that cannot apply, one
        // unregistered and one malformed; they are skipped without stopping the proc.
        armed("alice", "minecraft:iron_sword{cwe:{effects:[{effect_id:\"minecraft:speed\",apply_to:\"self\",cd:5,chance:3},{effect_id:\"nope:nothing\"},{effect_id:\"Bad Id\"}]}}");
        Game.attack("alice", "zed", 1);
        assertEquals(2, shown("[alice actionbar] Overflow applied!"));
        assertTrue(zed.getActiveEffectsMap().isEmpty());
        assertEquals(25, held("alice").m_41773_());
        // The player cooldown ends at 21 + 5 = 26 from the only cd in the list, and the entry
        // keeps its own chance of 3.
        assertEquals(26, prime("alice").cooldownEnds());
        assertEquals(3, held("alice").m_41783_().m_128469_("cwe").m_128437_("effects", 10).getCompound(0).m_128451_("chance"));
    }

    @Test void chargeIsOneShotGoesWhereTheModeSaysAndIsNotInfusedTwice() {
        LivingEntity zed = Game.spawn("zed", null);
        ServerPlayer alice = Game.join("alice");
        Game.sneak("alice", true);
        Game.hold("alice", MAIN_HAND, "minecraft:stone_sword", 1);
        // A custom regeneration potion of 200 ticks, shown as 10s; two are held so that a second
        // infusion would show up.
        Game.hold("alice", OFF_HAND, "minecraft:potion{CustomPotionEffects:[{\"forge:id\":\"minecraft:regeneration\",Duration:200}]}", 2);
        Game.use("alice");
        assertEquals(1, shown("[alice actionbar] Infused Stone Sword with Regeneration (10s)"));
        // A second sneak-use on the sword that already has a charge uses no potion, leaving 1, and
        // the prime is set.
        Game.use("alice");
        assertEquals(1, alice.m_21206_().m_41613_());
        assertTrue(prime("alice").primed());
        // Emptying the offhand and sneak-using toggles the apply mode, and the first toggle gives
        // self, as in OverflowJobsTest.
        Game.hold("alice", OFF_HAND, "minecraft:air", 1);
        Game.use("alice");
        Game.sneak("alice", false);
        Game.use("alice");
        // The charge's regeneration goes to the attacker, the charge is gone from the sword after
        // one hit, and the target stays clean.
        Game.attack("alice", "zed", 1);
        assertNotNull(effect(alice, "minecraft:regeneration"));
        assertFalse(InfusionUtil.hasCharge(held("alice")));
        assertEquals(0, held("alice").m_41773_());
        assertTrue(zed.getActiveEffectsMap().isEmpty());
    }

    @Test void drainShattersAtTheMaximumAndSparesCreativeAndUnbreakable() {
        Game.spawn("zed", null);
        // A golden sword at Damage:28 breaks from one proc: the stack empties, and a shatter
        // message and a break sound are logged.
        armed("alice", "minecraft:golden_sword{Damage:28,cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}");
        Game.attack("alice", "zed", 1);
        assertTrue(held("alice").m_41619_());
        assertEquals(1, shown("[alice] Your cursed weapon shattered!"));
        assertEquals(1, shown("[sound] minecraft:entity.item.break at BlockPos{x=0, y=64, z=0} PLAYERS 1.00 1.00"));
        // Each tick(80) clears the default 80-tick cooldown, because the payload has no cd.
        Game.tick(80);
        // In creative the same hit leaves Damage at 28.
        Game.gamemode("alice", "creative");
        armed("alice", "minecraft:golden_sword{Damage:28,cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}");
        Game.attack("alice", "zed", 1);
        assertEquals(28, held("alice").m_41773_());
        Game.tick(80);
        Game.gamemode("alice", "survival");
        // An Unbreakable sword keeps Damage at 0, yet all three hits still apply.
        armed("alice", "minecraft:golden_sword{Unbreakable:1b,cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}");
        Game.attack("alice", "zed", 1);
        assertEquals(0, held("alice").m_41773_());
        assertEquals(3, shown("[alice actionbar] Overflow applied!"));
    }

    @Test void indirectHitsNeedAnAttackerAndReadStringOwners() {
        Game.spawn("zed", null);
        ServerPlayer alice = armed("alice", POISON_SWORD);
        // Fall damage, fire damage credited to the player and damage with no attacker all leave
        // the prime unspent.
        Game.fall("alice", 6);
        Game.hurt("zed", 1, "in_fire", "alice");
        Game.hurt("zed", 1, "generic", null);
        assertTrue(prime("alice").primed());
        LivingEntity imp = Game.spawn("imp", null);
        imp.getPersistentData().m_128359_("owner_uuid", "");
        // The imp's owner tag holds the player's UUID as text, and a mob_attack from the imp is
        // credited to that player and spends the prime.
        imp.getPersistentData().m_128359_("owner", alice.m_20148_().toString());
        Game.hurt("zed", 1, "mob_attack", "imp");
        assertEquals(1, shown("[alice actionbar] Overflow applied!"));
        assertEquals(17.0F, alice.m_21223_());
    }

    @Test void anvilRepairStopsAtZeroDamage() {
        Game.join("alice");
        Game.hold("alice", MAIN_HAND, "minecraft:iron_sword{Damage:10,cwe:{effects:[{effect_id:\"minecraft:poison\"}]}}", 1);
        // A shard on Damage:10 ends at 0 rather than going below it.
        assertEquals(0, Game.anvil("alice", "dorlero:crystal_shard").getOutput().m_41773_());
    }

    @Test void techniqueChangesBeforeArmingOpenNoWindow() {
        Game.join("alice");
        // The technique value changes, and the change is seen at tick 1, before arming, so no
        // window opens later; the variable itself keeps 2.0.
        Game.jjk("alice", "PlayerTechniqueUsedNumber", 2);
        Game.tick(1);
        armed("alice", POISON_SWORD);
        Game.tick(5);
        assertEquals(0, prime("alice").anyDamageWindowUntil());
        CompoundTag vars = (CompoundTag) Game.player("alice").serializeCaps().get("jujutsucraft:player_variables");
        assertEquals(2.0, vars.m_128459_("PlayerTechniqueUsedNumber"));
    }
}
