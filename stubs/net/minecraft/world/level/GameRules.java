// Stand-in for Minecraft's GameRules: the boolean rules the mod reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Map<String, Key<Boolean>> BY_NAME = new HashMap<>();
    public static final Key<Boolean> f_46133_ = new Key<>("keepInventory");
    private final Map<Key<Boolean>, Boolean> values = new HashMap<>();

    /**
     * Any rule not set reads false, whatever its Minecraft default.
     */
    public boolean m_46207_(Key<Boolean> key) { return values.getOrDefault(key, false); }
    public void set(Key<Boolean> key, boolean value) { values.put(key, value); }

    public static final class Key<T> {
        private final String id;

        @SuppressWarnings("unchecked")
        Key(String id) { this.id = id; BY_NAME.put(id, (Key<Boolean>) this); }
        public String getId() { return id; }
    }
}
