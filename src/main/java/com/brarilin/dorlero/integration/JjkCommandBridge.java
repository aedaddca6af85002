package com.brarilin.dorlero.integration;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

/**
 * Changes jujutsucraft player variables through its capability, by reflection, so the mod runs
 * without jujutsucraft installed.
 */
public final class JjkCommandBridge {
    private JjkCommandBridge() {}

    /**
     * Adds the amount to the player's PlayerCursePowerChange and syncs the variables to the client.
     * Does nothing when jujutsucraft, its capability or the field is missing.
     */
    public static void addCE(ServerPlayer player, int amount) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capObj = vars.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capObj instanceof Capability<?> cap)) return;

            Object playerVars = player.getCapability(cap, null).orElse(null);
            if (playerVars == null) return;

            Field f = playerVars.getClass().getField("PlayerCursePowerChange");
            f.setDouble(playerVars, f.getDouble(playerVars) + amount);
            playerVars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(playerVars, player);
        } catch (Throwable ignored) { }
    }
}
