// The stand-in host's programming interface: loads the mods once (FML's work), runs a server and the client, and the players' actions.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Game {
    private static final List<Object> MODS = new ArrayList<>();
    private static MinecraftServer server;

    private Game() {}

    /** FML's loading, once per JVM: vanilla content, the classpath scan, mod construction, registries, capabilities, common setup. */
    public static synchronized void load() {
        if (!MODS.isEmpty()) return;
        for (String c : List.of("net.minecraft.world.item.Items", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.damagesource.DamageTypes")) forName(c, true);
        List<Class<?>> classes = scan();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(c);
        }
        for (Class<?> c : classes) {
            if (!c.isAnnotationPresent(Mod.class)) continue;
            try { MODS.add(c.getConstructor().newInstance()); } catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot construct mod " + c.getName(), e); }
            Out.println("[fml] loaded mod " + c.getAnnotation(Mod.class).value());
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent());
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterCapabilitiesEvent());
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
    }

    private static Class<?> forName(String name, boolean init) {
        try { return Class.forName(name, init, Game.class.getClassLoader()); } catch (Throwable e) { return null; }
    }

    /** Every class in a classpath directory (not in jars: the libraries), sorted by name. */
    private static List<Class<?>> scan() {
        List<Class<?>> out = new ArrayList<>();
        try {
            for (URL u : Collections.list(Game.class.getClassLoader().getResources(""))) {
                if (!"file".equals(u.getProtocol())) continue;
                Path root = Path.of(u.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class")).map(f -> root.relativize(f).toString().replace(File.separatorChar, '.'))
                            .map(n -> n.substring(0, n.length() - 6)).filter(n -> !n.startsWith("standin.")).sorted()
                            .map(n -> forName(n, false)).filter(java.util.Objects::nonNull).forEach(out::add);
                }
            }
        } catch (IOException e) { throw new UncheckedIOException(e); } catch (URISyntaxException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** Starts a new server (a world in the given folder); a running one is stopped first. */
    public static MinecraftServer start(Path worldDir) {
        load();
        if (server != null) stop();
        server = new MinecraftServer(worldDir);
        return server;
    }

    public static void stop() {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) leave(p.m_6302_());
        server.saveAll();
        Minecraft.m_91087_().connect(null);
        server = null;
    }

    public static MinecraftServer server() { return server; }

    public static ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    public static ServerPlayer join(String name) {
        if (server.m_6846_().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        Out.println("[server] " + name + " joined the game");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) mc.connect(new GameProfile(id, name));
        ServerPlayer p = server.m_6846_().placeNewPlayer(new GameProfile(id, name));
        if (mc.f_91074_.m_20148_().equals(id)) mc.sync(p);
        return p;
    }

    public static void leave(String name) {
        ServerPlayer p = player(name);
        server.m_6846_().remove(p);
        Out.println("[server] " + name + " left the game");
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(p.m_20148_())) mc.connect(null);
    }

    /** N game ticks: the server's tick, then the client's. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            Minecraft.m_91087_().tick(server);
        }
    }

    /** Puts ITEM[SNBT] (as in /give) into the player's main or off hand. */
    public static void hold(String name, boolean main, String item, int count) {
        int brace = item.indexOf('{');
        Item it = ForgeRegistries.ITEMS.getValue(new ResourceLocation(brace < 0 ? item : item.substring(0, brace)));
        if (it == null) throw new IllegalArgumentException("Unknown item " + item);
        ItemStack stack = new ItemStack(it, count);
        if (brace >= 0) stack.setTag(TagParser.parse(item.substring(brace)));
        player(name).setItemInHand(main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, stack);
    }

    public static void camera(boolean firstPerson) { Minecraft.m_91087_().f_91066_.setCameraType(firstPerson ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK); }

    /** The client's copy of the player when it is the one at this keyboard (whose input the client sees first), else null. */
    private static LocalPlayer local(ServerPlayer p) {
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        return lp != null && lp.m_20148_().equals(p.m_20148_()) ? lp : null;
    }

    /** A melee hit: AttackEntityEvent on the client (the local player), then on the server, where unless cancelled OTHER is hurt. */
    public static void attack(String name, String other, float damage) {
        ServerPlayer p = player(name), target = player(other);
        LocalPlayer client = local(p);
        if (client != null) MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(client, Minecraft.m_91087_().entityById(target.m_19879_())));
        if (!MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, target))) target.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, p), damage);
    }

    /** A landing after a fall: LivingFallEvent on the client (the local player moves itself), then on the server, where unless cancelled it hurts past 3 blocks. */
    public static void fall(String name, float distance) {
        ServerPlayer p = player(name);
        LocalPlayer client = local(p);
        if (client != null) MinecraftForge.EVENT_BUS.post(new LivingFallEvent(client, distance, 1F));
        LivingFallEvent e = new LivingFallEvent(p, distance, 1F);
        if (!MinecraftForge.EVENT_BUS.post(e)) p.hurt(new DamageSource(DamageTypes.FALL, null), (float) Math.ceil((e.getDistance() - 3) * e.getDamageMultiplier()));
    }

    public static void save() {
        server.saveAll();
        Out.println("[server] saved the world");
    }

    public static String status(String name) {
        ServerPlayer p = player(name);
        StringBuilder b = new StringBuilder();
        b.append(String.format("%s: %.2f %.2f %.2f in %s, health %.1f, %s", name, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_9236_().m_46472_().m_135782_(), p.m_21223_(), p.f_8941_.m_9290_().getName()));
        b.append("\n  effects: ").append(p.getActiveEffectsMap().values());
        b.append("\n  main hand: ").append(p.m_21205_()).append(", offhand: ").append(p.m_21206_());
        b.append("\n  tags: ").append(p.m_19880_());
        p.capabilities().forEach((k, c) -> b.append("\n  capability ").append(k).append(": ")
                .append(c instanceof net.minecraftforge.common.util.INBTSerializable<?> s ? s.serializeNBT() : "(not saved)"));
        return b.toString();
    }
}
