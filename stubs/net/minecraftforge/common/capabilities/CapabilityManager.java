// Stand-in for Forge's CapabilityManager: one Capability per type name, registered by RegisterCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManager {
    private static final Map<String, Capability<?>> CAPS = new HashMap<>();

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> byName(String name) { return (Capability<T>) CAPS.computeIfAbsent(name, Capability::new); }
    public static <T> Capability<T> get(CapabilityToken<T> token) { return byName(token.getType()); }
}
