// The console's output: every line the game would show is printed here and kept for the tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();

    private Out() {}
    public static synchronized void println(String line) { LINES.add(line); System.out.println(line); }
    public static synchronized List<String> lines() { return List.copyOf(LINES); }
    public static synchronized void clear() { LINES.clear(); }
}
