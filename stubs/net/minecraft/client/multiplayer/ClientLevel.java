// Stand-in for Minecraft's ClientLevel: the client's copy of one dimension and the players in it; keeps the particles added since the client's tick began.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    public record Particle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}
    private final GameRules rules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    public final List<Particle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
    public GameRules m_46469_() { return rules; }
    public MinecraftServer m_7654_() { return null; }
    public Scoreboard m_6188_() { return scoreboard; }
    public AbstractClientPlayer playerById(int id) {
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p && p.m_19879_() == id) return p;
        return null;
    }
    /**
     * This only records the request in particles; Minecraft's client level passes it to the level
     * renderer, which spawns a particle.
     */
    @Override public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) { particles.add(new Particle(p, x, y, z, dx, dy, dz)); }
}
