// Stand-in for Minecraft's ServerPlayer: the server's player, with its game mode, respawn point and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import standin.Out;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private BlockPos respawnPos;
    private ResourceKey<Level> respawnDim;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); f_8924_ = server; }

    public ServerLevel m_284548_() { return (ServerLevel) level; }
    public BlockPos m_8961_() { return respawnPos; }
    /**
     * This gives null when no respawn point is set, while Minecraft keeps a respawn dimension that
     * starts as the overworld.
     */
    public ResourceKey<Level> m_8963_() { return respawnPos == null ? null : respawnDim; }
    public void setRespawnPosition(ResourceKey<Level> dim, BlockPos pos) { respawnDim = dim; respawnPos = pos; }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        if (to != level) { ((ServerLevel) level).removeEntity(this); level = to; to.m_7967_(this); }
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /**
     * The message is printed here instead of being sent to the player's client.
     */
    @Override public void m_5661_(Component message, boolean actionBar) { Out.println("[" + m_6302_() + (actionBar ? " actionbar] " : "] ") + message.getString()); }
    public void m_213846_(Component message) { m_5661_(message, false); }
}
