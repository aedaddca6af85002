/*
 * End-to-end tests for capture commands and sigils, driven through Game: commands run as players
 * or the server, plus ticks, teleports, attacks and interactions. Out collects every chat,
 * action-bar and server line for the assertions. escort downs a victim and tethers him. capture
 * adds a red base, escorts the victim into it and selects the sigil the captor receives. Each test
 * starts a world in a fresh temp directory, and the teardown ends loot sessions and ticks once
 * before stopping.
 */
package com.brarilin.dorlero.capture;

import static org.junit.jupiter.api.Assertions.*;

import com.brarilin.dorlero.init.ModItems;
import com.brarilin.dorlero.loot.LootSessionManager;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.Out;

/** The admin command and sigil release jobs end to end, then the rules they rest on. New names per test: sessions and escorts are static. */
class CaptureCommandsTest {
    private static final String RELEASED = "You have been released from captivity.";
    /**
     * Counts the tests started in this JVM and is appended to the base names, so the third test
     * uses ann3, ben3 and cid3.
     */
    private static int run;
    @TempDir Path world;
    MinecraftServer server;
    String op, b, c; // an op (the captor), the victim, a third player

    @BeforeEach void start() { server = Game.start(world); run++; op = "ann" + run; b = "ben" + run; c = "cid" + run; Out.clear(); }

    @AfterEach void stop() {
        // Ends the loot session of every online player, not just the victim, because any test may
        // leave one running in static state.
        for (ServerPlayer p : server.m_6846_().m_11314_()) LootSessionManager.forceEndSessionNow(server, p.m_20148_());
        Game.tick(1); // escorts of players who are no ghosts end
        Game.stop();
    }

    private static int cmd(String name, String command) { return Game.command(name, command); }
    private static ServerPlayer p(String name) { return Game.player(name); }
    private static boolean said(String line) { return Out.lines().contains(line); }
    /**
     * Keeps the lines prefixed "[name] " and strips that prefix, so "[ben1] hi" becomes "hi";
     * passing "ann1 actionbar" as the name picks that player's action-bar lines.
     */
    private static List<String> told(String name) { return Out.lines().stream().filter(l -> l.startsWith("[" + name + "] ")).map(l -> l.substring(name.length() + 3)).toList(); }
    private CaptureJailData jail() { return CaptureJailData.get(server); }

    private static int count(String name, Item item) {
        int n = 0;
        // Adds up the stack counts of matching items over slots 0 through 40, so two stacks of one
        // give 2.
        for (int i = 0; i < 41; i++) if (p(name).m_150109_().m_8020_(i).m_150930_(item)) n += p(name).m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /** killer downs victim at X 10 and, holding one tether, starts escorting his ghost. */
    private static void escort(String killer, String victim) {
        Game.tp(victim, 10, 64, 0, null);
        Game.tp(killer, 12, 64, 0, null);
        // Damage 25 downs the victim, who then respawns; the single tick lets the death settle
        // before the killer sneaks and interacts while holding one tether.
        Game.attack(killer, victim, 25);
        Game.respawn(victim);
        Game.tick(1);
        Game.hold(killer, InteractionHand.MAIN_HAND, "dorlero:capture_tether", 1);
        Game.sneak(killer, true);
        Game.interact(killer, victim);
        Game.sneak(killer, false);
    }

    /** op adds red_base at 100 64 100 and brings b there, where b is jailed; op selects the sigil he got. */
    private void capture() {
        Game.join(op); Game.join(b); Game.join(c);
        Game.op(op);
        Game.team(op, "red");
        Game.tp(op, 100, 64, 100, null);
        cmd(op, "/capturebase add red 5");
        escort(op, b);
        // Bringing the captor 2 blocks from the centre of the radius-5 base and ticking once jails
        // the escorted victim, as asserted below.
        Game.tp(op, 100, 64, 102, null);
        Game.tick(1);
        // Selects the last hotbar slot, 0 to 8, that holds Items.f_42656_; if no slot holds it,
        // the selection is left as it was.
        for (int i = 0; i < 9; i++) if (p(op).m_150109_().m_8020_(i).m_150930_(Items.f_42656_)) p(op).m_150109_().selected = i;
        assertTrue(jail().isJailed(p(b)));
    }

    @Test void capturebaseAddsRemovesAndListsBasesForOpsOnly() {
        Game.join(op); Game.join(b); Game.op(op);
        // A non-op sees the command as unknown: the call returns 0 and the parse error stops at
        // the first argument.
        assertEquals(0, cmd(b, "/capturebase list"));
        assertEquals(List.of("Unknown or incomplete command, see below for error", "capturebase list<--[HERE]"), told(b));
        assertEquals(1, cmd(op, "/capturebase list"));
        Game.tp(op, 100, 64, 100, null);
        assertEquals(1, cmd(op, "/capturebase add red 5"));
        assertEquals(1, cmd(op, "/capturebase add blue 3 Blue Hall"));
        // Removing #2 a second time finds nothing and returns 0, which shows up as "No base #2" in
        // the expected output.
        assertEquals(1, cmd(op, "/capturebase remove 2"));
        assertEquals(0, cmd(op, "/capturebase remove 2"));
        assertEquals(1, cmd(op, "/capturebase list"));
        assertEquals(List.of("No capture bases set.",
                "Added base #1 for red @ minecraft:overworld BlockPos{x=100, y=64, z=100} r=5",
                "Added base #2 for blue @ minecraft:overworld BlockPos{x=100, y=64, z=100} r=3 name=\"Blue Hall\"",
                "Removed base #2", "No base #2",
                "#1 [red] red_base @ minecraft:overworld BlockPos{x=100, y=64, z=100} r=5"), told(op));
        assertEquals(0, cmd(null, "/capturebase add red 5"));
        assertTrue(said("[server] A player is required to run this command here"));
        assertEquals(1, CaptureBaseData.get(server.m_129783_()).all().size());
    }

    @Test void captureSettingsAreSaidRefusedOutOfRangeAndKeptThroughRestart() {
        Game.join(op); Game.op(op);
        Game.tp(op, 100, 64, 100, null);
        cmd(op, "/capturebase add red 5");
        Out.clear();
        // Each setting is accepted, and later values replace earlier ones: timeout ends at 0,
        // audience at rival and jail at 120 seconds.
        for (String s : List.of("leash 12.5", "timeout 90", "timeout 0", "announce false", "audience all", "audience rival", "consume false", "jail 0", "jail 90", "jail 60", "jail 120"))
            assertEquals(1, cmd(op, "/capture set " + s));
        assertEquals(List.of("Set leash range to 12.5 blocks.", "Set escort timeout to 90s.", "Escort timeout disabled.", "Announcements disabled.",
                "Audience set: ALL players.", "Audience set: only opposing factions.", "Consume capture item on success: false", "Jail disabled (no forced captivity).",
                "Set jail time to 90 seconds.", "Set jail time to 1 minute.", "Set jail time to 2 minutes."), told(op));
        // Values out of range or unparseable return 0 and change nothing; leash 0.5 and leash 64.5
        // both fail.
        for (String s : List.of("leash 0.5", "leash 64.5", "timeout 3601", "jail 86401", "announce maybe", "audience some"))
            assertEquals(0, cmd(op, "/capture set " + s));
        // Saving and then starting a server on the same directory checks that the settings and the
        // base are read back from disk.
        Game.save();
        server = Game.start(world);
        CaptureBaseData d = CaptureBaseData.get(server.m_129783_());
        assertEquals(List.of(12.5, 0, false, CaptureBaseData.Audience.RIVAL_ONLY, false, 120), List.of(d.getLeashRange(), d.getMaxEscortSeconds(),
                d.isAnnounceEnabled(), d.getAnnounceAudience(), d.isConsumeItemOnSuccess(), d.getJailSeconds()));
        Game.join(op); Game.join(b); Game.join(c);
        Game.team(op, "red"); Game.team(c, "blue");
        escort(op, b);
        double x = p(b).m_20185_();
        Game.tp(op, x + 12, 64, 0, null); // within the 12.5 leash
        Game.tick(2401); // past the default 120 s timeout
        // An unchanged x shows there was no leash pull, and still being captured shows that
        // timeout 0 ended nothing.
        assertEquals(x, p(b).m_20185_());
        assertTrue(CaptureEscortManager.isCaptured(p(b)));
        Game.tp(op, 100, 64, 102, null); // the base survived too
        Game.tick(1);
        assertTrue(said("[" + b + "] You are jailed at red_base for 120s."));
        // With consume false, the captor keeps his one tether; with announce false, no "was
        // captured by" line is sent.
        assertEquals(1, count(op, ModItems.CAPTURE_TETHER.get()));
        assertFalse(Out.lines().stream().anyMatch(l -> l.contains(" was captured by ")));
    }

    @Test void jailFreeReleasesAPrisonerHomeAndRefusesTheFree() {
        ServerPlayer ben = Game.join(b);
        Game.join(c);
        // Jails ben in Level.NETHER with radius 3 until game time 10,000; the 40 ticks let the
        // jail apply effects, which the free must later clear.
        jail().jailPlayer(ben.m_20148_(), Level.NETHER, new BlockPos(50, 70, 50), 3, 10_000);
        Game.tick(40);
        assertFalse(ben.getActiveEffectsMap().isEmpty());
        assertEquals(0, cmd(null, "/jail free " + c));
        assertTrue(said("[server] That player is not jailed."));
        assertEquals(1, cmd(null, "/jail free " + b));
        assertFalse(jail().isJailed(ben));
        assertTrue(ben.getActiveEffectsMap().isEmpty());
        // Release sends him to 0.5 64.1 0.5 in the level m_129783_ returns, not back to the cell.
        assertSame(server.m_129783_(), ben.m_9236_());
        assertEquals(List.of(0.5, 64.1, 0.5), List.of(ben.m_20185_(), ben.m_20186_(), ben.m_20189_()));
        assertEquals(List.of(RELEASED), told(b));
        assertTrue(said("[server] Released " + b + " from jail."));
        assertEquals(0, cmd(null, "/jail free " + b));
    }

    @Test void captorFreesHisPrisonerWithTheBoundSigil() {
        capture();
        // A jail made by a capture pulls the victim back across dimensions on the next tick, to x
        // 100.5, the centre of the base block.
        Game.tp(b, 120, 64, 100, "minecraft:the_nether");
        Game.tick(1);
        assertSame(server.m_129783_(), p(b).m_9236_(), "a jail made by a capture holds");
        assertEquals(100.5, p(b).m_20185_());
        Out.clear();
        // With the bound sigil selected, the captor frees b, who is sent to x 0.5, and outside
        // creative the sigil is used up.
        Game.interact(op, b);
        assertFalse(jail().isJailed(p(b)));
        assertEquals(List.of("You freed " + b + " from captivity."), told(op));
        assertEquals(List.of(RELEASED, "You have been freed from captivity by " + op), told(b));
        assertEquals(0.5, p(b).m_20185_());
        assertEquals(0, count(op, Items.f_42656_));
    }

    @Test void jailFreeRefusesAnEscortedPrisonerUnlessForcedAndHonoursEndGhostAndNotify() {
        Game.join(op); Game.join(b);
        BlockPos cell = new BlockPos(50, 64, 50);
        jail().jailPlayer(p(b).m_20148_(), Level.f_46428_, cell, 3, 10_000);
        escort(op, b);
        assertTrue(CaptureEscortManager.isCaptured(p(b)));
        Out.clear();
        // The three flags after the name are endGhost, notify and force, in that order. Without
        // force, an escorted prisoner is refused. With force and endGhost false, b stays a ghost;
        // with notify false, he is told nothing.
        assertEquals(0, cmd(null, "/jail free " + b + " false true"));
        assertEquals(List.of("[server] That player is currently being escorted. Use force=true only if you really mean it."), Out.lines());
        assertEquals(1, cmd(null, "/jail free " + b + " false false true"));
        assertFalse(jail().isJailed(p(b)));
        assertTrue(LootSessionManager.isGhost(p(b)));
        assertEquals(List.of(), told(b));
        jail().jailPlayer(p(b).m_20148_(), Level.f_46428_, cell, 3, 10_000);
        assertEquals(1, cmd(null, "/jail free " + b + " true true true"));
        assertFalse(LootSessionManager.isGhost(p(b)));
        assertEquals(List.of(RELEASED), told(b));
        Game.tick(1); // the escort of a living player ends
        Out.clear();
        jail().jailPlayer(p(b).m_20148_(), Level.f_46428_, cell, 3, 10_000);
        assertEquals(1, cmd(null, "/jail free " + b + " true false"));
        assertEquals(List.of(), told(b));
        assertEquals(0, cmd(null, "/jail free nobody"));
        assertTrue(said("[server] No player was found"));
    }

    @Test void sigilRefusalsEachSayWhyAndUseNoSigilAndCreativeKeepsIt() {
        capture();
        // A copy of the bound sigil, reused below to try the refusals with the same binding.
        ItemStack sigil = p(op).m_21205_().m_41777_();
        // The refusals in order are: op on c, who is not jailed; c with a name tag; c with op's
        // sigil; op on c once jailed; jailed c on b; and op during his escort of b.
        Game.interact(op, c);
        Game.hold(c, InteractionHand.MAIN_HAND, "minecraft:name_tag", 1);
        Game.interact(c, b);
        p(c).setItemInHand(InteractionHand.MAIN_HAND, sigil.m_41777_());
        Game.interact(c, b);
        jail().jailPlayer(p(c).m_20148_(), Level.f_46428_, new BlockPos(0, 64, 0), 3, 10_000);
        Game.interact(op, c);
        Game.interact(c, b);
        escort(op, b);
        p(op).setItemInHand(InteractionHand.MAIN_HAND, sigil.m_41777_());
        Game.interact(op, b);
        assertEquals(List.of("This player is not currently jailed.", "This sigil is for someone else.", "You can't use a sigil during an active escort."), told(op + " actionbar").stream().filter(l -> !l.startsWith("You can loot")).toList());
        assertEquals(List.of("This sigil is not bound to anyone.", "This sigil doesn't respond to you.", "You can't use a sigil while captured or jailed."), told(c + " actionbar"));
        assertTrue(jail().isJailed(p(b)));
        // Ending b's loot session and ticking once ends the escort, so op in creative can free b,
        // and a count of 1 shows the sigil was kept.
        LootSessionManager.forceEndSessionNow(server, p(b).m_20148_());
        Game.tick(1);
        Game.gamemode(op, "creative");
        Game.interact(op, b);
        assertFalse(jail().isJailed(p(b)));
        assertEquals(1, count(op, Items.f_42656_));
    }
}
