// Stand-in for Minecraft's PlayerList: joining, leaving (player data kept under world/playerdata), respawning, lookups.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * This returns a copy, so changes to the result do not reach the list, while Minecraft returns
     * its live list.
     */
    public List<ServerPlayer> m_11314_() { return List.copyOf(players); }
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.m_6302_().equals(name)) return p; return null; }
    public void op(UUID id) { ops.add(id); }
    public boolean isOp(UUID id) { return ops.contains(id); }
    public void m_240416_(Component message, boolean overlay) { for (ServerPlayer p : m_11314_()) p.m_5661_(message, overlay); }

    /**
     * Player data is stored as plain-text SNBT in files named for the UUID, while Minecraft writes
     * compressed NBT .dat files.
     */
    private Path dataFile(UUID id) { return server.getWorldPath().resolve("playerdata").resolve(id + ".snbt"); }

    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel level = server.m_129783_();
        ServerPlayer p = new ServerPlayer(server, level, profile);
        p.gatherCapabilities();
        BlockPos spawn = level.m_220360_();
        p.setPos(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        try {
            if (Files.exists(dataFile(profile.getId()))) {
                CompoundTag t = TagParser.parse(Files.readString(dataFile(profile.getId())));
                ServerLevel saved = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dimension"))));
                if (saved != null) level = saved;
                p.setLevel(level);
                ListTag pos = t.m_128437_("Pos", Tag.TAG_DOUBLE);
                if (pos.size() == 3) p.setPos(num(pos, 0), num(pos, 1), num(pos, 2));
                p.setPersistentData(t.m_128469_("ForgeData"));
                p.deserializeCaps(t.m_128469_("ForgeCaps"));
                for (Tag s : t.m_128437_("Tags", Tag.TAG_STRING)) p.m_19880_().add(((StringTag) s).value());
                p.f_8941_.m_143473_(GameType.values()[t.m_128451_("playerGameType")]);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        level.m_7967_(p);
        players.add(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    private static double num(ListTag l, int i) { return ((net.minecraft.nbt.NumericTag) l.get(i)).value().doubleValue(); }

    public void remove(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        save(p);
        p.m_9236_().removeEntity(p);
        players.remove(p);
    }

    public void saveAll() { players.forEach(this::save); }

    private void save(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        ListTag pos = new ListTag();
        for (double d : new double[] { p.m_20185_(), p.m_20186_(), p.m_20189_() }) pos.add(new net.minecraft.nbt.NumericTag(Tag.TAG_DOUBLE, d));
        t.m_128365_("Pos", pos);
        t.m_128365_("ForgeData", p.getPersistentData());
        t.m_128365_("ForgeCaps", p.serializeCaps());
        ListTag tags = new ListTag();
        for (String s : p.m_19880_()) tags.add(new StringTag(s));
        t.m_128365_("Tags", tags);
        t.m_128405_("playerGameType", p.f_8941_.m_9290_().ordinal());
        try {
            Files.createDirectories(dataFile(p.m_20148_()).getParent());
            Files.writeString(dataFile(p.m_20148_()), t.toString());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The game's respawn: a new player object, Clone, only PlayerPersisted data carried over, RespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel level = old.m_8963_() != null && server.m_129880_(old.m_8963_()) != null ? server.m_129880_(old.m_8963_()) : server.m_129783_();
        // The saved respawn point is used as it is, while Minecraft first checks that the bed or
        // anchor there is still valid and otherwise uses the world spawn.
        BlockPos at = old.m_8961_() != null && old.m_8963_() != null ? old.m_8961_() : level.m_220360_();
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        p.setId(old.m_19879_());
        p.gatherCapabilities();
        old.invalidateCaps();
        if (level.m_46469_().m_46207_(GameRules.f_46133_))
            for (int i = 0; i < old.m_150109_().m_6643_(); i++) p.m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
        p.f_8941_.m_143473_(old.f_8941_.m_9290_());
        p.m_19880_().addAll(old.m_19880_());
        p.setRespawnPosition(old.m_8963_(), old.m_8961_());
        // wasDeath is always true here, while Minecraft passes false when a player returns from
        // the end.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, true));
        if (old.getPersistentData().m_128441_("PlayerPersisted"))
            p.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted").copy());
        p.setPos(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        old.m_9236_().removeEntity(old);
        level.m_7967_(p);
        players.set(players.indexOf(old), p);
        // The endConquered flag is always false here.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        return p;
    }
}
