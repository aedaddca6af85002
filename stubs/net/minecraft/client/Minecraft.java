// Stand-in for Minecraft's client: the local player and the client level, kept in step with the integrated server each tick.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;

    public static Minecraft m_91087_() { return INSTANCE; }

    /** Connects as the player with this profile (the first to join), before the server logs it in; null disconnects. */
    public void connect(GameProfile profile) {
        f_91073_ = profile == null ? null : new ClientLevel(Level.f_46428_);
        f_91074_ = profile == null ? null : new LocalPlayer(f_91073_, profile);
        if (profile != null) f_91073_.entities().add(f_91074_);
    }

    /** Copies what the client sees of the local player's level: players' position, rotation, tick count, hand items. */
    public void sync(ServerPlayer local) {
        ServerLevel sl = local.m_284548_();
        if (f_91073_ == null || f_91073_.m_46472_() != sl.m_46472_()) {
            f_91073_ = new ClientLevel(sl.m_46472_());
            if (f_91074_ != null) { f_91074_.setLevel(f_91073_); f_91073_.entities().add(f_91074_); }
        }
        f_91073_.setGameTime(sl.m_46467_());
        Set<Integer> seen = new HashSet<>();
        for (ServerPlayer p : sl.players()) {
            seen.add(p.m_19879_());
            AbstractClientPlayer c = f_91073_.playerById(p.m_19879_());
            if (c == null) {
                c = p.m_20148_().equals(f_91074_.m_20148_()) ? f_91074_ : new AbstractClientPlayer(f_91073_, p.m_36316_());
                if (!f_91073_.entities().contains(c)) f_91073_.entities().add(c);
                c.setPos(p.m_20185_(), p.m_20186_(), p.m_20189_());
            }
            copy(p, c);
        }
        f_91073_.entities().removeIf(e -> !seen.contains(e.m_19879_()));
    }

    private static void copy(ServerPlayer from, AbstractClientPlayer to) {
        to.setId(from.m_19879_());
        to.f_19790_ = to.m_20185_(); to.f_19791_ = to.m_20186_(); to.f_19792_ = to.m_20189_();
        to.setPos(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.setRot(from.m_146908_(), from.m_146909_());
        to.f_20886_ = to.f_20885_;
        to.f_20883_ = from.f_20883_; to.f_20885_ = from.f_20885_;
        to.f_19797_ = from.f_19797_;
        to.setShiftKeyDown(from.m_6144_());
        to.setItemInHand(InteractionHand.MAIN_HAND, from.m_21205_().m_41777_());
        to.setItemInHand(InteractionHand.OFF_HAND, from.m_21206_().m_41777_());
        to.m_21153_(from.m_21223_());
    }

    /** One client tick after the server's: sync, then ClientTickEvent START and END. */
    public void tick(MinecraftServer server) {
        ServerPlayer local = f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        if (local == null) { connect(null); return; }
        sync(local);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public Entity entityById(int id) { return f_91073_ == null ? null : f_91073_.entities().stream().filter(e -> e.m_19879_() == id).findFirst().orElse(null); }
}
