// Stand-in for Minecraft's ServerLevel: a server dimension, its saved data (in the overworld) and particle bursts.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import standin.Out;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer m_7654_() { return server; }
    public GameRules m_46469_() { return server.getGameRules(); }
    public Scoreboard m_6188_() { return server.getScoreboard(); }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    /**
     * The spawn point is fixed here, while Minecraft reads it from the level's saved data.
     */
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }
    public List<ServerPlayer> players() { return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList(); }

    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Nothing is sent to clients here, and the call returns the requested count, while
        // Minecraft returns the number of players the particles were sent to.
        Out.println(String.format("[particles] %s x%d at %.1f %.1f %.1f in %s", type.getType(), count, x, y, z, dimension.m_135782_().m_135815_()));
        return count;
    }

}
