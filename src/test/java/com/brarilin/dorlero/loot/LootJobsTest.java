/*
 * Runs PvP loot sessions, ghost mode, revives, region policies and capture escorts end to end
 * through Game. Outcomes are checked with helpers inherited from LootTestSupport, such as said,
 * count, items and block. Most tests start from killAt, then move players, tick and interact in
 * the order each feature needs, since session expiry, revive channelling, jail release and escort
 * pulling all advance only on ticks. Region policies are read from a data file when the server
 * starts, so that test stops the world, writes the file and starts it again before its first kill.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import standin.Game;
import standin.Out;

/** The eight jobs of PvP loot sessions and capture escorts, each end to end. */
class LootJobsTest extends LootTestSupport {

    @Test
    void lethalPvpHitStartsSessionAndGhost() {
        // A kill at x 10 leaves a gravestone block there and no dropped items, and b holds none of
        // the diamonds while the session lasts.
        killAt(10, false);
        assertEquals("dorlero:gravestone", block(10, 64, 0));
        assertTrue(items().isEmpty());
        assertTrue(said("[" + a + " actionbar] You can loot " + b + " for 15s at the gravestone."));
        var ghost = p(b);
        assertEquals(0, count(b, diamond()));
        // The ghost is asserted to be in adventure mode, to carry both listed effects, to be on
        // the al_ghost team and to sit at y 65.05.
        assertEquals(GameType.ADVENTURE, ghost.f_8941_.m_9290_());
        assertTrue(ghost.m_21023_(MobEffects.f_19610_) && ghost.m_21023_(MobEffects.f_19619_));
        assertEquals("al_ghost", ghost.m_5647_().m_5758_());
        assertEquals(65.05, ghost.m_20186_(), 1e-9);
        assertTrue(said("[" + b + " actionbar] You are a ghost... 14s"));
        // Attacking the ghost for 5 leaves the value m_21223_ reads at 20.0.
        Game.attack(a, b, 5);
        assertEquals(20.0f, p(b).m_21223_());
        // An item spawned on the ghost is still in the world a tick later, so the ghost does not
        // collect it.
        ItemEntity tag = new ItemEntity(ghost.m_9236_(), ghost.m_20185_(), ghost.m_20186_(), ghost.m_20189_(), new ItemStack(Items.f_42656_));
        ghost.m_9236_().m_7967_(tag);
        Game.tick(1);
        assertTrue(items().contains(tag));
    }

    @Test
    void killerLootsFromGravestoneOrNearby() {
        killAt(10, false);
        // The player is now 13 blocks from the gravestone, and the right-click prompt is checked
        // after 20 ticks.
        Game.tp(a, 23, 64, 0, null);
        Game.tick(20);
        assertTrue(said("[" + a + " actionbar] Right-click here to loot " + b));
        // Using the gravestone block opens a 9x5 menu with the three diamonds in slot 0, and
        // taking slot 0 moves them to a.
        Game.useBlock(a, new BlockPos(10, 64, 0));
        assertTrue(said("[" + a + " menu] \"Loot " + b + "\" minecraft:generic_9x5, 0: minecraft:diamond x3"));
        Game.take(a, 0);
        assertEquals(3, count(a, diamond()));
        Game.close(a);
        Game.use(a);
        assertEquals(p(a).f_36095_, p(a).f_36096_); // 13 blocks away: nothing opens
        Game.tp(a, 14, 64, 0, null);
        Game.use(a);
        assertEquals(p(a).f_36095_, p(a).f_36096_); // a second try within 5 ticks is ignored
        Game.tick(5);
        Game.use(a);
        // After the 5-tick wait, the same use at 4 blocks away opens the menu.
        assertEquals("minecraft:generic_9x5", p(a).f_36096_.toString());
    }

    @Test
    void expiryRestoresVictimAndGivesHead() throws Exception {
        killAt(10, false);
        // After 298 ticks the session still holds, and the very next tick ends it.
        Game.tick(298);
        assertTrue(LootSessionManager.isGhost(p(b)));
        Game.tick(1);
        var v = p(b);
        assertFalse(LootSessionManager.isGhost(v));
        assertEquals(GameType.SURVIVAL, v.f_8941_.m_9290_());
        // On expiry b leaves ghost mode in survival, with m_21223_ at 10.0, x at 0.5 and the
        // diamonds returned.
        assertEquals(10.0f, v.m_21223_());
        assertEquals(0.5, v.m_20185_());
        assertEquals(3, count(b, diamond()));
        // a gets b's head in the first slot, named after b with SkullOwner.Name set, and the
        // gravestone is removed.
        ItemStack skull = p(a).m_150109_().m_8020_(0);
        assertEquals(b + "'s Head", skull.m_41786_().getString());
        assertEquals(b, skull.m_41783_().m_128469_("SkullOwner").m_128461_("Name"));
        assertEquals("minecraft:air", block(10, 64, 0));
        // Saving writes the life-system data file, and its text must contain lost:1.
        Game.save();
        assertTrue(Files.readString(world.resolve("data/al_life_system.snbt")).contains("lost:1"));
    }

    @Test
    void allyReviveIsChanneledAndRefusedToKiller() {
        killAt(10, true);
        Game.tp(c, 11, 64, 0, null);
        Game.sneak(a, true); Game.sneak(c, true);
        // a, whom the message names as the one who downed b, is refused.
        Game.interact(a, b);
        assertTrue(said("[" + a + " actionbar] You cannot revive someone you downed."));
        Game.interact(c, b);
        // One second into c's channel the countdown reads 9, and letting go of sneak cancels it on
        // the next tick.
        Game.tick(20);
        assertTrue(said("[" + c + " actionbar] Reviving " + b + "… 9."));
        Game.sneak(c, false);
        Game.tick(1);
        assertTrue(said("[" + c + " actionbar] Revive canceled."));
        Game.sneak(c, true);
        Game.interact(c, b);
        // A fresh 200-tick channel completes: b is back in survival with the diamonds, a gets no
        // head and the gravestone is gone.
        Game.tick(200);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(GameType.SURVIVAL, p(b).f_8941_.m_9290_());
        assertEquals(3, count(b, diamond()));
        assertEquals(0, count(a, head()));
        assertEquals("minecraft:air", block(10, 64, 0));
    }

    @Test
    void regionPoliciesFromTheDataFile() throws Exception {
        // The region file must exist before the server starts, so the running world is stopped,
        // the file written, and the world started again, which replaces server.
        Game.stop();
        Files.createDirectories(world.resolve("data"));
        Files.writeString(world.resolve("data/al_noloot_regions.snbt"), "{regions:["
                + "{dim:\"minecraft:overworld\",x1:100,y1:0,z1:-10,x2:120,y2:255,z2:10,policy:\"VANILLA\"},"
                + "{dim:\"minecraft:overworld\",x1:220,y1:255,z1:10,x2:200,y2:0,z2:-10,policy:\"HEAD_ONLY\"},"
                + "{dim:\"minecraft:overworld\",x1:300,y1:0,z1:-10,x2:320,y2:255,z2:10,policy:\"LOOT_ONLY\"}]}");
        server = Game.start(world);
        // Under VANILLA at x 110 there is no ghost, the diamonds drop as an item entity and no
        // head is given.
        killAt(110, false);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals("minecraft:diamond x3", items().get(0).getItem().toString());
        assertEquals(0, count(a, head()));
        // HEAD_ONLY at 210 gives a head but no ghost; LOOT_ONLY at 310 makes a ghost whose session
        // ends within 300 ticks without a second head.
        killAt2(210);
        assertEquals(1, count(a, head()));
        assertFalse(LootSessionManager.isGhost(p(b)));
        killAt2(310);
        assertTrue(LootSessionManager.isGhost(p(b)));
        Game.tick(300);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(1, count(a, head()));
    }

    private void killAt2(int x) {
        // Rebuilds the kill for the region test: b holds three diamonds at x, a stands three
        // blocks east, a attacks for 25, b respawns, and one tick passes.
        Game.hold(b, InteractionHand.MAIN_HAND, "minecraft:diamond", 3);
        Game.tp(b, x, 64, 0, null);
        Game.tp(a, x + 3, 64, 0, null);
        Game.attack(a, b, 25);
        Game.respawn(b);
        Game.tick(1);
    }

    @Test
    void takabaWithComedianSkipsGhostModeOnce() {
        Game.join(a); Game.join(b);
        // b has jujutsucraft:comedian and PlayerCurseTechnique 17 when killed, so this death skips
        // the ghost and the gravestone and drops one item entity.
        Game.effect(b, "jujutsucraft:comedian", 30, 0);
        Game.jjk(b, "PlayerCurseTechnique", 17);
        Game.hold(b, InteractionHand.MAIN_HAND, "minecraft:diamond", 3);
        Game.tp(b, 10, 64, 0, null);
        Game.attack(a, b, 25);
        Game.respawn(b);
        Game.tick(1);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals("minecraft:air", block(10, 64, 0));
        assertEquals(1, items().size());
        Game.attack(a, b, 25); // the respawned player has no comedian effect
        Game.respawn(b);
        Game.tick(1);
        assertTrue(LootSessionManager.isGhost(p(b)));
    }

    @Test
    void escortToFactionBaseCompletesTheCapture() {
        CaptureBaseData d = CaptureBaseData.get(server.m_129783_());
        // Base red is set at 100,64,100 with 5 and the name Red Keep, with a leash of 8, no tether
        // used up on success, announcements to rivals only and a 30-second jail.
        d.addBase("red", Level.f_46428_, new BlockPos(100, 64, 100), 5, "Red Keep");
        d.setLeashRange(8);
        d.setConsumeItemOnSuccess(false);
        d.setAnnounceAudience(CaptureBaseData.Audience.RIVAL_ONLY);
        d.setJailSeconds(30);
        killAt(10, true);
        Game.team(a, "red"); Game.team(c, "red"); Game.team(b, "blue");
        // With two tethers in hand, sneak-interacting captures b and leaves a with one; the count
        // goes back to 2 once the capture succeeds, in line with consumeItemOnSuccess being false.
        Game.hold(a, InteractionHand.MAIN_HAND, "dorlero:capture_tether", 2);
        Game.sneak(a, true);
        Game.interact(a, b);
        assertTrue(CaptureEscortManager.isCaptured(p(b)));
        assertEquals(1, count(a, ModItems.CAPTURE_TETHER.get()));
        Out.clear();
        // 400 ticks is well past the 15-second session, yet b is still a ghost while being
        // escorted.
        Game.tick(400);
        assertTrue(LootSessionManager.isGhost(p(b)));
        // The escort freezes the ghost's countdown at the seconds left when it began.
        assertEquals(List.of("[" + b + " actionbar] You are a ghost... 14s"),
                Out.lines().stream().filter(l -> l.startsWith("[" + b + " actionbar]")).distinct().toList());
        // Moving a to x 40, well past the leash of 8, pulls b to the same x within one tick.
        Game.tp(a, 40, 64, 0, null);
        Game.tick(1);
        assertEquals(40.0, p(b).m_20185_());
        // Arriving 2 blocks from the base centre ends ghost mode, gives a the head, returns b's
        // diamonds, jails b and moves b to x 100.5.
        Game.tp(a, 100, 64, 102, null);
        Game.tick(1);
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(1, count(a, head()));
        assertEquals(3, count(b, diamond()));
        assertTrue(CaptureJailData.get(server).isJailed(p(b)));
        assertEquals(100.5, p(b).m_20185_());
        // The stack read from a at index 2 carries both the victim's and the captor's UUIDs.
        CompoundTag sigil = p(a).m_150109_().m_8020_(2).m_41783_();
        assertEquals(p(b).m_20148_(), sigil.m_128342_("al_key_victim"));
        assertEquals(p(a).m_20148_(), sigil.m_128342_("al_key_captor"));
        assertEquals(2, count(a, ModItems.CAPTURE_TETHER.get()));
        // With RIVAL_ONLY, b on the rival team sees the announcement and c on a's team does not.
        assertTrue(said("[" + b + "] " + b + " was captured by " + a + " and taken to Red Keep."));
        assertFalse(said("[" + c + "] " + b + " was captured"));
        // 600 ticks match the 30-second jail, after which b is released with a message.
        Game.tick(600);
        assertFalse(CaptureJailData.get(server).isJailed(p(b)));
        assertTrue(said("[" + b + "] You have been released from captivity."));
    }

    @Test
    void forceEndSessionNowEndsItAtOnce() {
        killAt(10, false);
        // Ending the session at once restores b in survival with the diamonds, gives no head and
        // clears the gravestone; a second call for the same UUID returns false.
        assertTrue(LootSessionManager.forceEndSessionNow(server, p(b).m_20148_()));
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(GameType.SURVIVAL, p(b).f_8941_.m_9290_());
        assertEquals(3, count(b, diamond()));
        assertEquals(0, count(a, head()));
        assertEquals("minecraft:air", block(10, 64, 0));
        assertFalse(LootSessionManager.forceEndSessionNow(server, p(b).m_20148_()));
    }
}
