// The stand-in host's console: reads lines from standard input and turns them into calls on Game.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        switch (w[0]) {
            case "join" -> Game.join(w[1]);
            case "leave" -> Game.leave(w[1]);
            case "tick" -> Game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "status" -> Out.println(Game.status(w[1]));
            case "save" -> Game.save();
            case "camera" -> Game.camera(switch (w[1]) { case "first" -> true; case "third" -> false; default -> throw new IllegalArgumentException("camera first|third"); });
            default -> player(line, w);
        }
    }

    /** NAME VERB ...: a player's action. */
    private static void player(String line, String[] w) {
        switch (w.length > 1 ? w[1] : "") {
            case "hold" -> {
                Matcher m = Pattern.compile("\\S+ hold (main|off) (.+?)(?: (\\d+))?").matcher(line);
                if (!m.matches()) throw new IllegalArgumentException("NAME hold main|off ITEM[SNBT] [COUNT]");
                Game.hold(w[0], m.group(1).equals("main"), m.group(2), m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
            }
            case "attack" -> Game.attack(w[0], w[2], w.length > 3 ? Float.parseFloat(w[3]) : 1F);
            case "fall" -> Game.fall(w[0], Float.parseFloat(w[2]));
            default -> Out.println("[console] unknown verb: " + (w.length > 1 ? w[1] : w[0]));
        }
    }
}
