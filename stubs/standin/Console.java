// The stand-in host's console: reads lines from standard input and turns them into calls on Game.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        Game.start(Path.of(args.length > 0 ? args[0] : "world"));
        Out.println("[server] started; type verbs, end with end of input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try { run(line); } catch (RuntimeException e) { Out.println("[console] " + e.getMessage()); }
        }
        Game.stop();
        Out.println("[server] stopped");
    }

    static void run(String line) {
        String[] w = line.split(" ");
        if (line.startsWith("/")) { Game.command(null, line); return; }
        if (w.length > 1 && w[1].startsWith("/")) { Game.command(w[0], line.substring(w[0].length() + 1)); return; }
        switch (w[0]) {
            case "join" -> Game.join(w[1]);
            case "leave" -> Game.leave(w[1]);
            case "op" -> Game.op(w[1]);
            case "tick" -> Game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "status" -> Out.println(Game.status(w[1]));
            case "save" -> Game.save();
            default -> Out.println("[console] unknown verb: " + w[0]);
        }
    }
}
