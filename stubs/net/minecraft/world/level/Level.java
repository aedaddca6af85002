// Stand-in for Minecraft's Level: a dimension with its entities, a flat world of blocks (dirt below y=64), sounds and particles.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import standin.Out;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public final RandomSource f_46441_ = new RandomSource(42);
    public final boolean f_46443_;
    protected final ResourceKey<Level> dimension;
    protected long gameTime;
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.f_46443_ = clientSide; }
    private static ResourceKey<Level> key(String name) { return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name)); }

    public boolean m_5776_() { return f_46443_; }
    public long m_46467_() { return gameTime; }
    public void setGameTime(long t) { gameTime = t; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public abstract GameRules m_46469_();
    public abstract MinecraftServer m_7654_();
    public List<Entity> entities() { return entities; }

    public boolean m_7967_(Entity e) {
        e.setLevel(this);
        entities.add(e);
        if (e instanceof net.minecraft.world.entity.item.ItemEntity ie) event(null, "item " + ie.getItem() + " dropped at " + e.m_20183_());
        return true;
    }
    public void removeEntity(Entity e) { entities.remove(e); }

    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : (pos.m_123342_() < 64 ? Blocks.f_50493_ : Blocks.f_50016_).m_49966_();
    }
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.m_7949_(), state);
        event(null, "block " + pos + " set to " + state);
        return true;
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!f_46443_) Out.println(String.format("[sound] %s at %s %s %.2f %.2f", sound, pos, source, volume, pitch));
    }
    public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}

    /** Prints what the game would show of a server-side happening. */
    public void event(Entity who, String text) {
        if (!f_46443_) Out.println("[" + (who == null ? dimension.m_135782_().m_135815_() : who.getName()) + "] " + text);
    }
}
