/*
 * Checks that packets sent by the server side reach the client-side state held in the same
 * process: the aura toggles sent at login, and the jail times kept in ClientJailTimeCache. Each
 * test joins players into a fresh world and reads the static client state directly, so start
 * resets that state and the captured output first.
 */
package dorlero.net;

import static org.junit.jupiter.api.Assertions.*;

import com.brarilin.dorlero.client.aura.ClientAuraState;
import dorlero.capture.ClientJailTimeCache;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.Out;

class NetTest {
    @TempDir Path world;

    @BeforeEach void start() { Game.start(world); ClientAuraState.clearAll(); ClientJailTimeCache.REMAINING.clear(); Out.clear(); }
    @AfterEach void stop() { Game.stop(); }

    @Test void loginSendsDefaultAuraTogglesWithoutStoredFlags() {
        // Set to the opposite of the defaults, so the assertions show that the login packet
        // overwrote them.
        ClientAuraState.setEnabled(false);
        ClientAuraState.setFirstPersonOff(true);
        Game.join("alice");
        assertTrue(ClientAuraState.isEnabled());
        assertFalse(ClientAuraState.isFirstPersonOff());
    }

    @Test void loginSendsStoredAuraTogglesKeptAcrossRejoin() {
        CompoundTag flags = new CompoundTag();
        // Stored under the dorlero key of the player's persistent data, these flags survive
        // leaving and rejoining and are what the next login sends.
        flags.m_128379_("AuraEnabled", false);
        flags.m_128379_("AuraFirstPersonOff", true);
        Game.join("alice").getPersistentData().m_128365_("dorlero", flags);
        Game.leave("alice");
        Game.join("alice");
        assertFalse(ClientAuraState.isEnabled());
        assertTrue(ClientAuraState.isFirstPersonOff());
    }

    @Test void jailTimeReachesTheClientAndClears() {
        ServerPlayer alice = Game.join("alice");
        Net.sendJailTime(alice, 125);
        assertEquals(125, ClientJailTimeCache.REMAINING.get(alice.m_19879_()));
        Net.clearJailTime(alice);
        assertFalse(ClientJailTimeCache.REMAINING.containsKey(alice.m_19879_()));
        Net.sendJailTime(alice, 30);
        // A negative time removes the entry just as clearJailTime does: 30 is set, then -5 leaves
        // no entry.
        Net.sendJailTime(alice, -5);
        assertFalse(ClientJailTimeCache.REMAINING.containsKey(alice.m_19879_()));
        int lines = Out.lines().size();
        // A null player sends nothing and prints nothing.
        Net.sendJailTime(null, 10);
        Net.clearJailTime(null);
        assertEquals(lines, Out.lines().size());
    }

    @Test void jailTimeOfAnotherPlayerReachesTheClientOnlyInTheSameLevel() {
        Game.join("alice");
        ServerPlayer bob = Game.join("bob");
        Net.sendJailTime(bob, 60);
        assertEquals(60, ClientJailTimeCache.REMAINING.get(bob.m_19879_()));
        // Once bob is moved to the Nether, away from alice, the update to 40 is not received and
        // the cache keeps 60.
        bob.m_8999_(Game.server().m_129880_(Level.NETHER), 0, 70, 0, 0, 0);
        Net.sendJailTime(bob, 40);
        assertEquals(60, ClientJailTimeCache.REMAINING.get(bob.m_19879_()));
    }
}
