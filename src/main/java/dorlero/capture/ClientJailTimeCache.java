package dorlero.capture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side remaining jail seconds by entity id, filled by Net's JailTimeS2C handler.
 */
public final class ClientJailTimeCache {
    public static final Map<Integer, Integer> REMAINING = new ConcurrentHashMap<>();

    private ClientJailTimeCache() {}

    public static void setRemaining(int entityId, int seconds) {
        REMAINING.put(entityId, seconds);
    }

    public static void clear(int entityId) {
        REMAINING.remove(entityId);
    }
}
