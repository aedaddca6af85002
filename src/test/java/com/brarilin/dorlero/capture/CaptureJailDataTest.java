/*
 * Tests the jail store directly. jailPlayer holds a player in a cell of given radius until a given
 * game time. Ticks then check the hold, the effects and particles applied every 40 ticks, the
 * remaining seconds put in ClientJailTimeCache, and release at the end time. Further tests cover
 * release of an offline player on return, persistence across a restart, and releaseAndSendHome.
 */
package com.brarilin.dorlero.capture;

import static org.junit.jupiter.api.Assertions.*;

import dorlero.capture.ClientJailTimeCache;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.Out;

class CaptureJailDataTest {
    private static final String RELEASED = "You have been released from captivity.";

    @TempDir Path world;
    MinecraftServer server;

    /**
     * The cache is a static map, so it is emptied before each test to keep out entries from
     * earlier worlds.
     */
    @BeforeEach void start() { server = Game.start(world); ClientJailTimeCache.REMAINING.clear(); }
    @AfterEach void stop() { Game.stop(); }

    private CaptureJailData jail() { return CaptureJailData.get(server); }
    private long time() { return server.m_129783_().m_46467_(); }
    private static List<String> lines(String prefix) { return Out.lines().stream().filter(l -> l.startsWith(prefix)).toList(); }

    @Test void jailedPlayerIsHeldWeakenedToldTheTimeAndReleasedHomeWhenTimeIsUp() {
        ServerPlayer alice = Game.join("alice");
        jail().jailPlayer(alice.m_20148_(), Level.f_46428_, new BlockPos(10, 64, 10), 3, 200);
        // The move to the nether is undone on the next tick: she is placed at 10.5 65.0 10.5, the
        // centre of the cell block and one above its y of 64.
        alice.m_8999_(server.m_129880_(Level.NETHER), 50, 70, 50, 0, 0);
        Game.tick(1);
        assertSame(server.m_129783_(), alice.m_9236_());
        assertEquals(List.of(10.5, 65.0, 10.5), List.of(alice.m_20185_(), alice.m_20186_(), alice.m_20189_()));
        // With radius 3 around x 10.5, x 12.5 is 2 away and she stays; x 14 is 3.5 away and she is
        // put back at 10.5.
        alice.setPos(12.5, 64, 12.5);
        Game.tick(1);
        assertEquals(12.5, alice.m_20185_(), "inside the radius");
        alice.setPos(14, 64, 10.5);
        Game.tick(1);
        assertEquals(10.5, alice.m_20185_(), "outside the radius");
        alice.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 1000, 0));
        Out.clear();
        // Ticks up to game time 40, when the periodic pass runs; (200 - 40) / 20 gives the 8
        // seconds put in the cache.
        Game.tick(40 - (int) time());
        // The pass applies effects lasting 200 ticks, at amplifiers 4, 3 and 1, and removes the
        // MobEffects.f_19610_ effect added above.
        assertEquals(200, alice.getActiveEffectsMap().get(MobEffects.f_19597_).m_19557_());
        assertEquals(4, alice.getActiveEffectsMap().get(MobEffects.f_19597_).m_19564_());
        assertEquals(3, alice.getActiveEffectsMap().get(MobEffects.f_19599_).m_19564_());
        assertEquals(1, alice.getActiveEffectsMap().get(MobEffects.f_19613_).m_19564_());
        assertFalse(alice.m_21023_(MobEffects.f_19610_));
        // 24 smoke particles are drawn, one at x 13.6, which is 3.1 east of the cell centre at
        // 10.5.
        assertEquals(24, lines("[particles]").size());
        assertTrue(Out.lines().contains("[particles] minecraft:smoke x1 at 13.6 64.1 10.5 in overworld"), Out.lines().toString());
        assertEquals(8, ClientJailTimeCache.REMAINING.get(alice.m_19879_()));
        Game.tick(1);
        assertEquals(199, alice.getActiveEffectsMap().get(MobEffects.f_19597_).m_19557_(), "refreshed every 40 ticks only");
        Out.clear();
        // At game time 200, the end time, she is sent to spawn, her effects are cleared and her
        // cache entry is removed; 40 more ticks draw no particles.
        Game.tick(200 - (int) time());
        assertFalse(jail().isJailed(alice));
        assertEquals(List.of("[alice] " + RELEASED), lines("[alice]"));
        assertEquals(List.of(0.5, 64.1, 0.5), List.of(alice.m_20185_(), alice.m_20186_(), alice.m_20189_()));
        assertTrue(alice.getActiveEffectsMap().isEmpty());
        assertFalse(ClientJailTimeCache.REMAINING.containsKey(alice.m_19879_()));
        Out.clear();
        Game.tick(40);
        assertEquals(List.of(), lines("[particles]"));
    }

    @Test void aPlayerOfflineWhenTheTimeIsUpIsReleasedHomeOnReturn() {
        ServerPlayer bob = Game.join("bob");
        // The jail ends at game time 100; bob leaves at 40 and stays away past it, so his release
        // waits for his return and happens on the first tick after.
        jail().jailPlayer(bob.m_20148_(), Level.f_46428_, new BlockPos(10, 64, 10), 3, 100);
        Game.tick(40);
        Game.leave("bob");
        Game.tick(100);
        bob = Game.join("bob");
        Out.clear();
        Game.tick(1);
        assertFalse(jail().isJailed(bob));
        assertEquals(List.of("[bob] " + RELEASED), lines("[bob]"));
        assertEquals(List.of(0.5, 64.1, 0.5), List.of(bob.m_20185_(), bob.m_20186_(), bob.m_20189_()));
        assertFalse(bob.getPersistentData().m_128441_("al_jail_tab_base_json"));
    }

    @Test void jailSurvivesSaveAndRestartWithTheTimeLeft() throws Exception {
        ServerPlayer bob = Game.join("bob");
        jail().jailPlayer(bob.m_20148_(), Level.NETHER, new BlockPos(0, 70, 0), 5, 400);
        Game.tick(99);
        Game.save();
        assertTrue(Files.readString(world.resolve("data/al_capture_jails.snbt")).contains("dim:\"minecraft:the_nether\""));
        server = Game.start(world);
        // Game time 99 survives the restart; one tick later, (400 - 100) / 20 gives the 15 seconds
        // left, and bob is back in the nether cell with radius 5.
        assertEquals(99, time());
        bob = Game.join("bob");
        assertTrue(jail().isJailed(bob));
        assertEquals(5, jail().get(bob.m_20148_()).radius);
        Game.tick(1);
        assertSame(server.m_129880_(Level.NETHER), bob.m_9236_());
        assertEquals(15, ClientJailTimeCache.REMAINING.get(bob.m_19879_()));
        // 300 more ticks reach game time 400 and release him; the second restart shows that the
        // release was saved as well.
        Game.tick(300);
        assertFalse(jail().isJailed(bob));
        assertTrue(Out.lines().contains("[bob] " + RELEASED));
        server = Game.start(world);
        assertFalse(jail().isJailed(bob.m_20148_()));
    }

    @Test void releaseAndSendHomeGoesToTheRespawnPointQuietlyAndHandlesTheOfflineAndTheFree() {
        ServerPlayer alice = Game.join("alice"), bob = Game.join("bob");
        assertFalse(jail().releaseAndSendHome(server, alice.m_20148_(), true, true));
        jail().jailPlayer(alice.m_20148_(), Level.f_46428_, new BlockPos(10, 64, 10), 0, 10_000);
        jail().jailPlayer(bob.m_20148_(), Level.f_46428_, new BlockPos(10, 64, 10), 3, 10_000);
        alice.setRespawnPosition(Level.END, new BlockPos(100, 50, 0));
        Game.tick(40);
        alice.setPos(11.4, 64, 10.5);
        Game.tick(1);
        assertEquals(11.4, alice.m_20185_(), "radius 0 counts as 1");
        Out.clear();
        // With false and false, alice goes to her respawn in Level.END at 100.5 50.1 0.5 and is
        // told nothing.
        assertTrue(jail().releaseAndSendHome(server, alice.m_20148_(), false, false));
        assertSame(server.m_129880_(Level.END), alice.m_9236_());
        assertEquals(List.of(100.5, 50.1, 0.5), List.of(alice.m_20185_(), alice.m_20186_(), alice.m_20189_()));
        assertTrue(alice.getActiveEffectsMap().isEmpty());
        assertEquals(List.of(), lines("[alice]"));
        Game.leave("bob");
        // An offline prisoner is still removed and the call returns true; a second call finds no
        // jail and returns false.
        assertTrue(jail().releaseAndSendHome(server, bob.m_20148_(), true, true));
        assertFalse(jail().isJailed(bob.m_20148_()));
        assertFalse(jail().releaseAndSendHome(server, bob.m_20148_(), true, true));
    }
}
