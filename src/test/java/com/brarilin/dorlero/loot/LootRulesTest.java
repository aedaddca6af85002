/*
 * Drives whole play sequences against a fresh world from LootTestSupport and checks the outcome
 * through inventories, printed lines, block names and saved files. Most tests begin with killAt,
 * where a downs b, who respawns while his loot session runs; they then feed sneaking interactions,
 * attacks, moves, logouts and ticks through Game. The cases cover what cancels a revive, how an
 * escort ends, where a capture completes, which data survives a restart, what happens when a
 * player is offline or still dead at expiry, and where the gravestone is placed.
 */
package com.brarilin.dorlero.loot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brarilin.dorlero.capture.CaptureBaseData;
import com.brarilin.dorlero.capture.CaptureEscortManager;
import com.brarilin.dorlero.capture.CaptureJailData;
import com.brarilin.dorlero.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import standin.Game;

/** The rules, branches and error paths the loot and escort jobs rest on. */
class LootRulesTest extends LootTestSupport {

    @Test
    void reviveIsCanceledByDamageDistanceAndLogoutAndTheGhostTimerGoesOn() {
        killAt(10, true);
        // c stands one block from where b died at x 10, then starts a revive with a sneaking
        // interaction.
        Game.tp(c, 11, 64, 0, null);
        Game.sneak(c, true);
        Game.interact(c, b);
        // A hit on the reviver, here 1 point from a, cancels the revive at once, before any tick
        // runs.
        Game.attack(a, c, 1);
        assertTrue(said("[" + c + " actionbar] Revive canceled (you took damage)."));
        Game.interact(c, b);
        Game.tp(c, 20, 64, 0, null);
        Game.tick(1);
        // b has been told twice by now: once for the damage cancel and once when c, moved from x
        // 11 to x 20, is found too far on the next tick.
        assertEquals(2, standin.Out.lines().stream().filter(l -> l.equals("[" + b + " actionbar] Revive canceled.")).count());
        Game.tp(c, 11, 64, 0, null);
        Game.interact(c, b);
        Game.tick(50);
        Game.leave(c);
        assertTrue(said("[" + c + " actionbar] Revive canceled (reviver left)."));
        // The revive attempts do not stop the timer: 300 more ticks end b's ghost state, and a
        // still receives one item from head().
        Game.tick(300);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(1, count(a, head()));
    }

    @Test
    void escortEndsOnTimeoutOrCaptorLeavingAndTheGhostTimerResumes() {
        CaptureBaseData.get(server.m_129783_()).setMaxEscortSeconds(2);
        killAt(10, true);
        Game.gamemode(a, "creative");
        Game.hold(a, InteractionHand.MAIN_HAND, "dorlero:capture_tether", 1);
        Game.sneak(a, true);
        Game.interact(a, b);
        // a is in creative mode, so the tether is expected to stay; c, in the default mode, uses
        // his up further down.
        assertEquals(1, count(a, ModItems.CAPTURE_TETHER.get()));
        // At 20 ticks a second the 2 second limit is 40 ticks: the capture holds after 39 and ends
        // on the 40th.
        Game.tick(39);
        assertTrue(CaptureEscortManager.isCaptured(p(b)));
        Game.tick(1);
        assertFalse(CaptureEscortManager.isCaptured(p(b)));
        assertTrue(said("[" + b + "] The escort timed out."));
        Game.hold(c, InteractionHand.MAIN_HAND, "dorlero:capture_tether", 1);
        Game.sneak(c, true);
        Game.interact(c, b);
        assertEquals(0, count(c, ModItems.CAPTURE_TETHER.get()));
        Game.interact(a, b); // already captured: a's tether stays, and a is the killer
        assertTrue(said("[" + a + " actionbar] You cannot revive someone you downed."));
        // With the captor offline the escort ends on the next tick, and b's ghost state then runs
        // out within 300 ticks.
        Game.leave(c);
        Game.tick(1);
        assertTrue(said("[" + b + "] The escort has ended."));
        Game.tick(300);
        assertFalse(LootSessionManager.isGhost(p(b)));
    }

    @Test
    void captureCompletesOnlyInABaseOfTheCaptorsFaction() {
        CaptureBaseData d = CaptureBaseData.get(server.m_129783_());
        // Two bases of different factions, each given 5 before its name; a captor is checked
        // against the base's faction, not just its area.
        d.addBase("blue", Level.f_46428_, new BlockPos(50, 64, 0), 5, "Blue Hall");
        d.addBase("red", Level.f_46428_, new BlockPos(100, 64, 100), 5, "Red Keep");
        d.setJailSeconds(0);
        killAt(10, true);
        Game.team(a, "red"); Game.team(c, "red");
        Game.hold(a, InteractionHand.MAIN_HAND, "dorlero:capture_tether", 2);
        Game.sneak(a, true);
        Game.interact(a, b);
        // (50, 64, 1) is one block from Blue Hall, but a is on red, so b stays captured.
        Game.tp(a, 50, 64, 1, null);
        Game.tick(1);
        assertTrue(CaptureEscortManager.isCaptured(p(b)));
        // (100, 64, 104) is 4 blocks along z from Red Keep, inside its 5, so the capture completes
        // on this tick.
        Game.tp(a, 100, 64, 104, null);
        Game.tick(1);
        assertFalse(LootSessionManager.isGhost(p(b)));
        // The jail time of 0 set above means b is not expected to be jailed.
        assertFalse(CaptureJailData.get(server).isJailed(p(b)));
        assertEquals(0, count(a, net.minecraft.world.item.Items.f_42656_));
        // One of a's two tethers was used up.
        assertEquals(1, count(a, ModItems.CAPTURE_TETHER.get()));
        // c, also on red, gets the announcement naming the base.
        assertTrue(said("[" + c + "] " + b + " was captured by " + a + " and taken to Red Keep."));
    }

    @Test
    void savedDataIsReadBack() throws Exception {
        CaptureBaseData d = CaptureBaseData.get(server.m_129783_());
        d.addBase("red", Level.f_46428_, new BlockPos(1, 64, 1), 4, "One");
        d.addBase("red", Level.f_46428_, new BlockPos(2, 64, 2), 4, "Two");
        // The second base got id 2; the first removal succeeds and a repeat returns false.
        assertTrue(d.removeBase(2));
        assertFalse(d.removeBase(2));
        d.setJailSeconds(45);
        d.setAnnounceAudience(CaptureBaseData.Audience.RIVAL_ONLY);
        Game.stop();
        // Written while the server is stopped, so the next start loads it from the world's data
        // folder.
        Files.writeString(world.resolve("data/al_noloot_regions.snbt"), "{regions:["
                + "{dim:\"minecraft:overworld\",x1:0,y1:0,z1:0,x2:9,y2:9,z2:9,policy:\"NONE\"},"
                + "{dim:\"minecraft:overworld\",x1:0,y1:0,z1:0,x2:9,y2:9,z2:9,policy:\"LOOT_ONLY\"},"
                + "{dim:\"minecraft:overworld\",x1:0,y1:0,z1:0,x2:20,y2:20,z2:20,policy:\"VANILLA\"}]}");
        server = Game.start(world);
        // Read through the Nether level yet holding the overworld base added earlier, so this data
        // is shared by the levels rather than kept per level.
        d = CaptureBaseData.get(server.m_129880_(Level.NETHER));
        assertEquals(List.of("One"), d.all().stream().map(x -> x.name).toList());
        // Ids are not reused: after 1 and 2 were issued and 2 removed, the next base gets 3, so
        // the counter survived the restart.
        assertEquals(3, d.addBase("red", Level.f_46428_, BlockPos.ZERO, 1, "Three").id);
        assertEquals(45, d.getJailSeconds());
        assertEquals(CaptureBaseData.Audience.RIVAL_ONLY, d.getAnnounceAudience());
        NoLootRegionData r = NoLootRegionData.get(server);
        // (9, 9, 9) lies in all three boxes, including the two equal ones, and the expected policy
        // is LOOT_ONLY, neither NONE nor VANILLA.
        assertEquals(LootPolicy.LOOT_ONLY, r.policyAt(Level.f_46428_, new BlockPos(9, 9, 9)));
        // (10, 9, 9) is inside the larger box only.
        assertEquals(LootPolicy.VANILLA, r.policyAt(Level.f_46428_, new BlockPos(10, 9, 9)));
        // A level with no regions gives FULL.
        assertEquals(LootPolicy.FULL, r.policyAt(Level.NETHER, new BlockPos(1, 1, 1)));
    }

    @Test
    void offlinePlayersAtExpiry() {
        killAt(10, true);
        // b is offline when the timer ends: his three diamonds are dropped as one item entity, and
        // a still gets the item from head().
        Game.leave(b);
        Game.tick(300);
        assertEquals("minecraft:diamond x3", items().get(0).getItem().toString());
        assertEquals(1, count(a, head()));
        Game.save();
        assertFalse(Files.exists(world.resolve("data/al_life_system.snbt"))); // no victim, no life lost
        // After rejoining, b is back in survival and m_5647_ gives null.
        Game.join(b);
        assertEquals(GameType.SURVIVAL, p(b).f_8941_.m_9290_());
        assertNull(p(b).m_5647_());
        Game.tp(b, 50, 64, 0, null);
        Game.tp(c, 52, 64, 0, null);
        // This time the killer c leaves before the timer ends, so the item from head() is expected
        // on the ground at x 50.5, the centre of the block at x 50 where b died.
        Game.attack(c, b, 25);
        Game.leave(c);
        Game.respawn(b);
        Game.tick(300);
        assertTrue(items().stream().anyMatch(i -> i.getItem().m_150930_(head()) && i.m_20185_() == 50.5));
    }

    @Test
    void aVictimStillDeadAtExpiryGetsHisLootOnceRespawned() {
        // No respawn here: b stays dead through all 300 ticks, and one tick after respawning he is
        // no ghost and holds all 3 diamonds.
        Game.join(a); Game.join(b);
        Game.hold(b, InteractionHand.MAIN_HAND, "minecraft:diamond", 3);
        Game.tp(a, 2, 64, 0, null);
        Game.attack(a, b, 25);
        Game.tick(300);
        Game.respawn(b);
        Game.tick(1);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(3, count(b, diamond()));
    }

    @Test
    void gravestoneGoesOnTopOfTheColumnAndClearsChestsAround() {
        var level = server.m_129783_();
        // A block is placed where b will die, so the gravestone must go one above it, at y 65; the
        // blocks placed at (11, 64, 0) and (9, 65, 1) sit beside that spot and are expected to be
        // removed.
        level.m_7731_(new BlockPos(10, 64, 0), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(new BlockPos(11, 64, 0), Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(new BlockPos(9, 65, 1), Blocks.f_50087_.m_49966_(), 3);
        killAt(10, false);
        assertEquals("dorlero:gravestone", block(10, 65, 0));
        assertEquals("minecraft:air", block(11, 64, 0));
        assertEquals("minecraft:air", block(9, 65, 1));
        // b is expected at y 66.05, just above the gravestone's block at 65.
        assertEquals(66.05, p(b).m_20186_(), 1e-9);
    }
}
