package com.brarilin.dorlero.loot;

/**
 * What a PvP death does in a region: FULL runs a loot session and gives the head at its end,
 * LOOT_ONLY runs the session without the head, HEAD_ONLY gives the head at once with vanilla drops,
 * VANILLA leaves the death alone.
 */
public enum LootPolicy {
    FULL,
    LOOT_ONLY,
    HEAD_ONLY,
    VANILLA
}
