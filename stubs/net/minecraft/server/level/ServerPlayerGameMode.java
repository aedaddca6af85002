// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, which also sets its abilities.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType type = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType m_9290_() { return type; }
    public boolean m_143473_(GameType t) {
        if (t == type) return false;
        type = t;
        Abilities a = player.m_150110_();
        a.instabuild = t == GameType.CREATIVE;
        a.invulnerable = a.f_35934_ = t == GameType.CREATIVE || t == GameType.SPECTATOR;
        // Unlike Minecraft, this stub sends nothing to other players when the mode changes.
        return true;
    }
}
