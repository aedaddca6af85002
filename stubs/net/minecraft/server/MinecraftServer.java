// Stand-in for Minecraft's MinecraftServer: an overworld, a nether and an end, the players, and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private int tickCount;
    private final Commands commands;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        DimensionDataStorage storage = new DimensionDataStorage(worldDir.resolve("data"));
        for (ResourceKey<Level> k : java.util.List.of(Level.f_46428_, Level.NETHER, Level.END))
            levels.put(k, new ServerLevel(this, k, k == Level.f_46428_ ? storage : new DimensionDataStorage(worldDir.resolve(k.m_135782_().m_135815_()).resolve("data"))));
        playerList = new PlayerList(this);
        try {
            Path dat = worldDir.resolve("level.snbt");
            // Game time is read from a plain-text SNBT file here, while Minecraft reads it from
            // compressed NBT in level.dat.
            long time = Files.exists(dat) ? TagParser.parse(Files.readString(dat)).m_128454_("Time") : 0;
            levels.values().forEach(l -> l.setGameTime(time));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        commands = new Commands();
    }

    public Path getWorldPath() { return worldDir; }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Collection<ServerLevel> getAllLevels() { return levels.values(); }
    public int m_129921_() { return tickCount; }
    public PlayerList m_6846_() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public Commands getCommands() { return commands; }
    public Scoreboard getScoreboard() { return scoreboard; }

    /** One server tick, in the game's order. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel l : levels.values()) l.setGameTime(l.m_46467_() + 1);
        // Here every player ticks in one pass, before the other entities of any dimension, while
        // Minecraft ticks each level in turn and then the players. Effects are ticked in a
        // separate step as well, not inside the entity's own tick.
        for (ServerPlayer p : playerList.m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            p.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        for (ServerLevel l : levels.values())
            for (Entity e : java.util.List.copyOf(l.entities())) {
                if (!(e instanceof ServerPlayer)) e.tick();
                if (e instanceof LivingEntity le) le.tickEffects();
            }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void saveAll() {
        for (ServerLevel l : levels.values()) l.m_8895_().save();
        playerList.saveAll();
        CompoundTag dat = new CompoundTag();
        dat.m_128356_("Time", m_129783_().m_46467_());
        try {
            Files.createDirectories(worldDir);
            Files.writeString(worldDir.resolve("level.snbt"), dat.toString());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
