package com.brarilin.dorlero.bridge;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Soft bridge to the separate bounty mod. Its API class is looked up by name at each call, so
 * nothing here loads when the mod is absent and every failure is ignored.
 */
public final class BountyApiBridge {
    private BountyApiBridge() {}

    private static final String API_CLASS = "com.brarilin.bounty.api.BountyApi";

    @Nullable
    private static Method api(String name, Class<?>... params) {
        try {
            return Class.forName(API_CLASS).getMethod(name, params);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** A player eliminated another: the session start of a PvP kill. */
    public static void onElimination(ServerPlayer killer, ServerPlayer victim) {
        Method m = api("onElimination", ServerPlayer.class, ServerPlayer.class);
        if (m == null) return;
        try {
            m.invoke(null, killer, victim);
        } catch (Throwable ignored) { }
    }

    /** The killer was given the victim's head; the victim may be offline (null). */
    public static void onHeadAwarded(ServerPlayer killer, @Nullable ServerPlayer victim, ItemStack head) {
        Method m = api("onHeadAwarded", ServerPlayer.class, ServerPlayer.class, ItemStack.class);
        if (m == null) return;
        try {
            m.invoke(null, killer, victim, head);
        } catch (Throwable ignored) { }
    }
}
