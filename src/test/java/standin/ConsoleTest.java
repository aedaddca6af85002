/*
 * Runs the console entry point on a scripted input of join, tick, status, leave and save commands,
 * then checks the printed lines and the saved player data.
 */
package standin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleTest {
    @TempDir Path world;

    @Test void consoleLoadsTheModPlayersJoinTickAndLeave() throws Exception {
        Game.load();
        Out.clear();
        // System.in is swapped for the script and restored in finally, so later tests read the
        // real input.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("join alice\njoin bob\ntick 5\nstatus bob\nleave bob\nsave\n".getBytes(StandardCharsets.UTF_8)));
        try { Console.main(new String[] { world.toString() }); } finally { System.setIn(in); }
        List<String> out = Out.lines();
        assertTrue(out.contains("[server] alice joined the game"));
        assertTrue(out.contains("[client] packet AuraToggleS2C[enabled=true, firstPersonOff=false]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("bob: 0.50 64.00 0.50 in minecraft:overworld")));
        assertTrue(out.contains("[server] bob left the game"));
        // Once the input runs out the console stops the server, which prints the last line.
        assertEquals("[server] stopped", out.get(out.size() - 1));
        assertTrue(Files.exists(world.resolve("playerdata")));
    }
}
