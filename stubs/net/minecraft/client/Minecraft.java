// Stand-in for Minecraft's client: the local player and the client level, kept in step with the integrated server each tick, and one frame drawn after each tick.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.Out;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public static Minecraft m_91087_() { return INSTANCE; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    /**
     * This is a fixed 0 here; the real client returns the partial tick, the fraction of the
     * current tick elapsed, which changes from frame to frame.
     */
    public float m_91296_() { return 0F; }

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

    /** One client tick after the server's: sync, the camera at the player, ClientTickEvent START and END, then a frame. */
    public void tick(MinecraftServer server) {
        ServerPlayer local = f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        if (local == null) { connect(null); return; }
        sync(local);
        f_91073_.particles.clear();
        f_91063_.m_109153_().setup(f_91074_, !f_91066_.m_92176_().m_90612_(), m_91296_());
        // Both phases are posted back to back, with the sync done before START; the real client
        // runs its tick's work between the two.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // One frame is drawn per tick here; the real client draws frames apart from its ticks,
        // often several per tick.
        frame();
    }

    /** Posts RenderLivingEvent.Post for each living entity (not the local player in first person) with the stack at the entity, then AFTER_PARTICLES; prints what the tick emitted and drew. */
    private void frame() {
        boolean firstPerson = f_91066_.m_92176_().m_90612_();
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        buffers.vertices.clear();
        itemRenderer.drawn.clear();
        PoseStack ps = new PoseStack();
        var cam = f_91063_.m_109153_().m_90583_();
        float pt = m_91296_();
        for (Entity e : List.copyOf(f_91073_.entities()))
            if (e instanceof LivingEntity le && !(firstPerson && le == f_91074_)) {
                // As the entity render dispatcher does: the stack stands at the entity, relative to the camera.
                ps.m_85836_();
                ps.m_85837_(Mth.m_14139_(pt, le.f_19790_, le.m_20185_()) - cam.f_82479_, Mth.m_14139_(pt, le.f_19791_, le.m_20186_()) - cam.f_82480_, Mth.m_14139_(pt, le.f_19792_, le.m_20189_()) - cam.f_82481_);
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(le, ps, buffers));
                ps.m_85849_();
            }
        // Only this stage is posted here; Forge posts one event for each render stage of a frame.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, ps, m_91296_()));
        List<String> parts = new ArrayList<>();
        part(parts, "particles", f_91073_.particles.stream().map(p -> p.options().toString()).toList());
        part(parts, "quads", IntStream.range(0, buffers.vertices.size() / 4).mapToObj(i -> String.format("#%08X", buffers.vertices.get(4 * i).argb())).toList());
        part(parts, "items", itemRenderer.drawn.stream().map(d -> d.stack().toString()).toList());
        if (!parts.isEmpty()) Out.println("[client] " + String.join(", ", parts));
    }

    private static void part(List<String> parts, String label, List<String> names) {
        if (names.isEmpty()) return;
        Map<String, Integer> n = new LinkedHashMap<>();
        names.forEach(s -> n.merge(s, 1, Integer::sum));
        parts.add(label + ": " + names.size() + " (" + String.join(", ", n.entrySet().stream().map(e -> e.getKey() + " x" + e.getValue()).toList()) + ")");
    }

    public Entity entityById(int id) { return f_91073_ == null ? null : f_91073_.entities().stream().filter(e -> e.m_19879_() == id).findFirst().orElse(null); }
}
