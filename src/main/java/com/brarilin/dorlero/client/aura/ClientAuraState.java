package com.brarilin.dorlero.client.aura;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only aura toggles.
 * Supports a master toggle + per-player overrides, plus a separate first-person flag.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientAuraState {
    /**
     * When false, isEnabled(UUID) returns false for every player, whatever the per-player
     * overrides say.
     */
    private static volatile boolean masterEnabled = true;
    // Toggle for the first-person aura overlay.
    private static volatile boolean firstPersonOff = false;
    /**
     * Per-player overrides. A player with no entry counts as enabled. The concurrent map lets
     * reads and writes happen on different threads without extra locking.
     */
    private static final ConcurrentHashMap<UUID, Boolean> ENABLED_BY_PLAYER = new ConcurrentHashMap<>();

    private ClientAuraState() {}

    public static boolean isEnabled() {
        // Global master toggle.
        return masterEnabled;
    }

    public static void setEnabled(boolean on) {
        masterEnabled = on;
    }

    /**
     * Whether the first-person aura overlay is turned off.
     */
    public static boolean isFirstPersonOff() {
        return firstPersonOff;
    }

    public static void setFirstPersonOff(boolean off) {
        firstPersonOff = off;
    }

    /**
     * Is aura enabled for this specific player (master + per-player override).
     */
    public static boolean isEnabled(UUID playerId) {
        if (!masterEnabled) {
            return false;
        }
        // A null id has no override to look up, so it follows the master toggle alone.
        if (playerId == null) {
            return true;
        }
        return ENABLED_BY_PLAYER.getOrDefault(playerId, true);
    }

    public static void setEnabled(UUID playerId, boolean on) {
        // Null ids are dropped because ConcurrentHashMap rejects null keys.
        if (playerId == null) {
            return;
        }
        ENABLED_BY_PLAYER.put(playerId, on);
    }

    public static void clearAll() {
        // Reset all toggles to their defaults.
        ENABLED_BY_PLAYER.clear();
        masterEnabled = true;
        firstPersonOff = false;
    }
}
