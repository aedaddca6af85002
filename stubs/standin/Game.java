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
import java.util.function.Function;
import java.util.stream.Stream;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.event.AnvilUpdateEvent;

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
        // One RegisterEvent covers every registry here; Forge posts a separate one for each
        // registry.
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
            // Server and client tick in turn on this one thread; in the game the integrated server
            // ticks on its own thread.
            Minecraft.m_91087_().tick(server);
        }
    }

    public static void op(String name) {
        server.m_6846_().op(player(name).m_20148_());
        Out.println("[server] Made " + name + " a server operator");
    }

    /** Runs a command as the player (op level 2, else 0) or, for a null name, as the server console (level 4); returns its result. */
    public static int command(String name, String command) {
        ServerPlayer p = name == null ? null : player(name);
        if (p != null) Out.println("[server] " + name + " issued server command: " + command);
        // Ops get level 2 here; a vanilla server gives ops level 4 unless op-permission-level is
        // lowered.
        int level = p == null ? 4 : server.m_6846_().isOp(p.m_20148_()) ? 2 : 0;
        return server.getCommands().performPrefixedCommand(new CommandSourceStack(server, p, level), command);
    }

    public static void save() {
        server.saveAll();
        Out.println("[server] saved the world");
    }

    // Players' actions. The input of the player at this keyboard goes to its client copy first, then to the server's
    // player, as in the game; other players' input reaches the server only.
    private static Player clientCopy(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? null : mc.f_91073_.playerById(e.m_19879_());
    }

    /** Posts an input event on the player's client copy when it is the one at this keyboard, then (the packet is sent either way) on the server; true when the server's was not cancelled. */
    private static boolean input(ServerPlayer p, Function<Player, Event> event) {
        Player c = Minecraft.m_91087_().f_91074_;
        if (c != null && c.m_20148_().equals(p.m_20148_())) MinecraftForge.EVENT_BUS.post(event.apply(c));
        return !MinecraftForge.EVENT_BUS.post(event.apply(p));
    }

    public static void use(String name) { input(player(name), p -> new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)); }
    public static void useBlock(String name, BlockPos pos) { input(player(name), p -> new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos)); }

    public static void interact(String name, String other) {
        ServerPlayer t = player(other);
        Player ct = clientCopy(t);
        input(player(name), p -> new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, p.m_9236_().f_46443_ && ct != null ? ct : t));
    }

    /** A melee hit: AttackEntityEvent (client first), then unless cancelled the damage as a player attack. */
    public static void attack(String name, String other, float damage) {
        ServerPlayer p = player(name);
        LivingEntity t = living(other);
        Player ct = clientCopy(t);
        // The given amount is dealt as is; a vanilla player attack works it out from attributes,
        // enchantments, cooldown and critical hits.
        if (input(p, a -> new AttackEntityEvent(a, a.m_9236_().f_46443_ && ct != null ? ct : t))) t.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, p), damage);
    }

    /** A landing after a fall: LivingFallEvent (client first), then unless cancelled fall damage past 3 blocks. */
    public static void fall(String name, float distance) {
        ServerPlayer p = player(name);
        LivingFallEvent[] e = new LivingFallEvent[1];
        // Jump Boost is not subtracted from the distance here, unlike vanilla's fall damage.
        if (input(p, a -> e[0] = new LivingFallEvent(a, distance, 1F))) p.hurt(new DamageSource(DamageTypes.FALL, null), (float) Math.ceil((e[0].getDistance() - 3) * e[0].getDamageMultiplier()));
    }

    public static void camera(boolean firstPerson) { Minecraft.m_91087_().f_91066_.setCameraType(firstPerson ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK); }

    public static void sneak(String name, boolean on) { player(name).setShiftKeyDown(on); }

    /** ITEM[SNBT] as in /give, e.g. minecraft:iron_sword{Damage:3}. */
    public static ItemStack item(String spec, int count) {
        int brace = spec.indexOf('{');
        if ((brace < 0 ? spec : spec.substring(0, brace)).equals("minecraft:air")) return ItemStack.EMPTY;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(brace < 0 ? spec : spec.substring(0, brace)));
        if (item == null) throw new IllegalArgumentException("Unknown item " + spec);
        ItemStack s = new ItemStack(item, count);
        if (brace >= 0) s.setTag(TagParser.parse(spec.substring(brace)));
        return s;
    }

    public static void hold(String name, InteractionHand hand, String spec, int count) { player(name).setItemInHand(hand, item(spec, count)); }

    public static void tp(String name, double x, double y, double z, String dimension) {
        ServerPlayer p = player(name);
        ServerLevel to = dimension == null ? p.m_284548_() : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension)));
        if (to == null) throw new IllegalArgumentException("No dimension " + dimension);
        p.m_8999_(to, x, y, z, p.m_146908_(), p.m_146909_());
    }

    public static void team(String name, String team) {
        Scoreboard sb = server.getScoreboard();
        sb.m_6546_(player(name).m_6302_(), sb.m_83489_(team) != null ? sb.m_83489_(team) : sb.m_83492_(team));
    }

    public static void gamemode(String name, String mode) { player(name).f_8941_.m_143473_(GameType.valueOf(mode.toUpperCase())); }

    public static void effect(String name, String effect, int seconds, int amplifier) {
        MobEffect e = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effect));
        if (e == null) throw new IllegalArgumentException("Unknown effect " + effect);
        player(name).m_7292_(new MobEffectInstance(e, seconds * 20, amplifier));
    }

    /** Sets a field of the jujutsucraft player variables. */
    public static void jjk(String name, String field, double value) {
        Object vars = player(name).getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        try { vars.getClass().getField(field).setDouble(vars, value); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("No jujutsucraft field " + field); }
    }

    public static void gamerule(String rule, boolean value) {
        if (!GameRules.BY_NAME.containsKey(rule)) throw new IllegalArgumentException("Unknown game rule " + rule);
        server.getGameRules().set(GameRules.BY_NAME.get(rule), value);
    }

    public static ServerPlayer respawn(String name) {
        ServerPlayer p = player(name);
        if (p.m_6084_()) throw new IllegalArgumentException(name + " is not dead");
        return server.m_6846_().respawn(p);
    }

    /** Shift-click on a slot of the open menu. */
    public static ItemStack take(String name, int slot) {
        ServerPlayer p = player(name);
        if (p.f_36096_ == p.f_36095_) throw new IllegalArgumentException(name + " has no menu open");
        ItemStack moved = p.f_36096_.m_7648_(p, slot);
        p.f_36096_.m_38946_();
        Out.println("[" + name + " menu] took " + moved + " from slot " + slot);
        return moved;
    }

    public static void close(String name) {
        ServerPlayer p = player(name);
        p.m_6915_();
        Out.println("[" + name + " menu] closed");
    }

    public static String status(String name) {
        if (server.m_6846_().getPlayerByName(name) == null) return mobStatus(living(name));
        ServerPlayer p = player(name);
        StringBuilder b = new StringBuilder();
        b.append(String.format("%s: %.2f %.2f %.2f in %s, health %.1f, %s", name, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_9236_().m_46472_().m_135782_(), p.m_21223_(), p.f_8941_.m_9290_().getName()));
        b.append("\n  effects: ").append(p.getActiveEffectsMap().values());
        b.append("\n  main hand: ").append(p.m_21205_()).append(", offhand: ").append(p.m_21206_());
        b.append("\n  tags: ").append(p.m_19880_());
        b.append("\n  persistent data: ").append(p.getPersistentData());
        b.append("\n  team: ").append(p.m_5647_() == null ? "none" : p.m_5647_()).append(", open menu: ").append(p.f_36096_ == p.f_36095_ ? "none" : p.f_36096_);
        p.capabilities().forEach((k, c) -> b.append("\n  capability ").append(k).append(": ")
                .append(c instanceof net.minecraftforge.common.util.INBTSerializable<?> s ? s.serializeNBT() : "(not saved)"));
        return b.toString();
    }

    private static String mobStatus(LivingEntity e) {
        return String.format("%s: mob at %.2f %.2f %.2f in %s, health %.1f", e.getName(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_9236_().m_46472_().m_135782_(), e.m_21223_())
                + "\n  effects: " + e.getActiveEffectsMap().values() + "\n  main hand: " + e.m_21205_() + ", offhand: " + e.m_21206_()
                + "\n  tags: " + e.m_19880_() + "\n  persistent data: " + e.getPersistentData();
    }

    /** A player by name, else a living mob by the name it was spawned with. */
    public static LivingEntity living(String name) {
        ServerPlayer p = server.m_6846_().getPlayerByName(name);
        if (p != null) return p;
        for (ServerLevel l : server.getAllLevels())
            for (Entity e : l.entities()) if (e instanceof Mob m && m.getName().equals(name) && m.m_6084_()) return m;
        throw new IllegalArgumentException("No player or mob named " + name);
    }

    /** A mob at the world spawn, two blocks south; OWNER's UUID goes into its persistent data as OwnerUUID. */
    public static Mob spawn(String name, String owner) {
        if (server.m_6846_().getPlayerByName(name) != null || server.m_129783_().entities().stream().anyMatch(e -> e instanceof Mob m && m.getName().equals(name) && m.m_6084_()))
            throw new IllegalArgumentException(name + " already exists");
        ServerLevel level = server.m_129783_();
        Mob mob = new Mob(level, name);
        mob.setPos(0.5, 64, 2.5);
        if (owner != null) mob.getPersistentData().m_128362_("OwnerUUID", player(owner).m_20148_());
        mob.gatherCapabilities();
        level.m_7967_(mob);
        level.event(mob, "spawned at " + mob.m_20183_() + (owner != null ? ", owned by " + owner : ""));
        return mob;
    }

    /** An arrow owned by NAME hits OTHER: the hurt's direct entity is the arrow, its cause the shooter. */
    public static void shoot(String name, String other, float damage) {
        ServerPlayer p = player(name);
        LivingEntity target = living(other);
        Arrow arrow = new Arrow(p.m_9236_(), p);
        arrow.gatherCapabilities();
        p.m_9236_().m_7967_(arrow);
        p.m_9236_().event(p, "shoots an arrow at " + target.getName());
        // The given amount is dealt as is; a vanilla arrow's damage depends on its speed.
        target.hurt(new DamageSource(DamageTypes.ARROW, arrow, p), damage);
        arrow.discard();
        p.m_9236_().removeEntity(arrow);
    }

    /** Damage of a type by name (e.g. thorns), caused by BY when given. */
    public static void hurt(String name, float amount, String type, String by) {
        ResourceKey<DamageType> key = DamageTypes.BY_NAME.get(type);
        if (key == null) throw new IllegalArgumentException("Unknown damage type " + type);
        living(name).hurt(new DamageSource(key, by == null ? null : living(by)), amount);
    }

    public static void tag(String name, String tag) { living(name).m_19880_().add(tag); }

    /** The anvil with the main hand's item left and the given item (or nothing) right: prints what the result slot shows. */
    public static AnvilUpdateEvent anvil(String name, String right) {
        ServerPlayer p = player(name);
        // The anvil name is empty and the base cost 0 here; the vanilla anvil passes the typed
        // name and the two items' summed repair costs.
        AnvilUpdateEvent e = new AnvilUpdateEvent(p.m_21205_(), right == null ? ItemStack.EMPTY : item(right, 1), "", 0, p);
        String shown;
        if (e.getLeft().m_41619_()) shown = "nothing on the left: no output";
        else if (MinecraftForge.EVENT_BUS.post(e)) shown = "cancelled: no output";
        else if (e.getOutput().m_41619_()) shown = "no listener set an output: the vanilla anvil handles it";
        else shown = "output " + e.getOutput() + ", cost " + e.getCost() + ", material cost " + e.getMaterialCost();
        Out.println("[" + name + " anvil] " + shown);
        return e;
    }
}
