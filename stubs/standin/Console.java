// The stand-in host's console: reads lines from standard input and turns them into calls on Game.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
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
        if (line.startsWith("/")) { Game.command(null, line); return; }
        if (w.length > 1 && w[1].startsWith("/")) { Game.command(w[0], line.substring(w[0].length() + 1)); return; }
        switch (w[0]) {
            case "join" -> Game.join(w[1]);
            case "leave" -> Game.leave(w[1]);
            case "op" -> Game.op(w[1]);
            case "tick" -> Game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "status" -> Out.println(Game.status(w[1]));
            case "save" -> Game.save();
            case "camera" -> Game.camera(switch (w[1]) { case "first" -> true; case "third" -> false; default -> throw new IllegalArgumentException("camera first|third"); });
            case "gamerule" -> Game.gamerule(w[1], Boolean.parseBoolean(w[2]));
            case "spawn" -> Game.spawn(w[1], w.length > 2 ? w[2] : null);
            default -> { if (w.length > 1) player(w); else Out.println("[console] unknown verb: " + w[0]); }
        }
    }

    /** NAME VERB ...: a player's action. */
    static void player(String[] w) {
        String n = w[0];
        switch (w[1]) {
            case "use" -> Game.use(n);
            case "useblock" -> Game.useBlock(n, new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            case "interact" -> Game.interact(n, w[2]);
            case "attack" -> Game.attack(n, w[2], w.length > 3 ? Float.parseFloat(w[3]) : 1.0F);
            case "fall" -> Game.fall(n, Float.parseFloat(w[2]));
            case "shoot" -> Game.shoot(n, w[2], w.length > 3 ? Float.parseFloat(w[3]) : 2.0F);
            case "hurt" -> Game.hurt(n, Float.parseFloat(w[2]), w[3], w.length > 4 ? w[4] : null);
            case "tag" -> Game.tag(n, w[2]);
            case "anvil" -> Game.anvil(n, w.length > 2 ? w[2] : null);
            case "sneak" -> Game.sneak(n, w[2].equals("on"));
            case "hold" -> {
                Matcher m = Pattern.compile("\\S+ hold (main|off) (.+?)(?: (\\d+))?").matcher(String.join(" ", w));
                if (!m.matches()) throw new IllegalArgumentException("NAME hold main|off ITEM[SNBT] [COUNT]");
                Game.hold(n, m.group(1).equals("main") ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, m.group(2), m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
            }
            case "tp" -> Game.tp(n, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 5 ? w[5] : null);
            case "team" -> Game.team(n, w[2]);
            case "gamemode" -> Game.gamemode(n, w[2]);
            case "effect" -> Game.effect(n, w[2], Integer.parseInt(w[3]), w.length > 4 ? Integer.parseInt(w[4]) : 0);
            case "jjk" -> Game.jjk(n, w[2], Double.parseDouble(w[3]));
            case "respawn" -> Game.respawn(n);
            case "take" -> Game.take(n, Integer.parseInt(w[2]));
            case "close" -> Game.close(n);
            default -> Out.println("[console] unknown verb: " + w[1]);
        }
    }
}
