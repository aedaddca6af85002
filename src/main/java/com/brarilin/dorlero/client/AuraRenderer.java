/*
 * Spawns particles and draws quads that form auras around living entities on the client, for held
 * items whose tag has a "cwe" compound with an "aura" entry. Two Forge paths feed the shared
 * emitForHand, once per hand: the END phase of each client tick for the local player, with ctx
 * null, and the post-render event for each rendered living entity, with ctx set. emitForHand reads
 * an AuraConfig and passes a per-game-tick particle budget, a per-entity cadence and a chance
 * roll. It then spawns particles in one of many named styles around the feet, chest, hand or
 * weapon, or draws a ring of coloured quads. For weapon_bound_glow, the tick path only stores its
 * parameters in static fields, which onLevelStage draws at AFTER_PARTICLES; fall and attack events
 * queue short expanding rings through PULSE_TTL.
 */
package com.brarilin.dorlero.client;

import com.brarilin.dorlero.aura.AuraConfig;
import com.brarilin.dorlero.client.aura.ClientAuraParticles;
import com.brarilin.dorlero.client.aura.ClientAuraState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AuraRenderer {
  private static final int MAX_PARTICLES_PER_TICK = 70; // global cap per game tick (quality)

  private AuraRenderer() {}

  // Per-tick budget guard
  private static long lastGameTime = -1L;
  /**
   * lastGameTime and remainingBudget together make one budget that every entity and both hands
   * share. emitForHand refills it to MAX_PARTICLES_PER_TICK when the level's game time differs
   * from lastGameTime. Each particle spawned in the same game tick takes one unit from it.
   */
  private static int remainingBudget = MAX_PARTICLES_PER_TICK;

  /**
   * Roughly 137.5 degrees in radians. Stepping successive particles by this angle keeps them from
   * lining up on the same spokes of a circle.
   */
  private static final double GOLDEN_ANGLE = 2.399963229728653;
  /**
   * Keyed by entity id, not by hand. Both hands of one entity advance the same phase when their
   * styles use it, so a holder of two orbiting items turns faster.
   */
  private static final HashMap<Integer, Double> PHASE = new HashMap<>(); // per-entity rotation phase

  // ===== Animation hint: pulse on events =====
  public static void enqueuePulse(int entityId, int ttlTicks) {
    // When pulses overlap, the larger remaining lifetime wins, so a 6-tick hit pulse queued during
    // a 10-tick fall pulse does not shorten it.
    int cur = PULSE_TTL.getOrDefault(entityId, 0);
    PULSE_TTL.put(entityId, Math.max(cur, ttlTicks));
  }
  /**
   * Remaining ring lifetime per entity id. emitForHand counts it down once for each call that
   * reaches the pulse step.
   */
  private static final HashMap<Integer, Integer> PULSE_TTL = new HashMap<>();

  // Client listeners that trigger pulse rings
  @Mod.EventBusSubscriber(modid = "dorlero", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
  public static class AuraPulses {
    @SubscribeEvent
    public static void onFall(LivingFallEvent e) {
      // A pulse is queued only when the entity's m_9236_().f_46443_ flag is set; a fall gives a
      // 10-tick ring.
      if (!e.getEntity().m_9236_().f_46443_) return;
      enqueuePulse(e.getEntity().m_19879_(), 10);
    }
    @SubscribeEvent
    public static void onHit(AttackEntityEvent e) {
      if (!e.getEntity().m_9236_().f_46443_) return;
      // Same flag check as onFall; an attack gives a shorter 6-tick ring, which starts already
      // partly expanded.
      enqueuePulse(e.getEntity().m_19879_(), 6);
    }
  }

  // ===== Client tick: emits the local player's aura in first person =====
  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent e) {
    if (e.phase != TickEvent.Phase.END) return;
    // The glow flag is cleared at every END tick before any check, so the AFTER_PARTICLES glow
    // lasts only while the next emitForHand call on this path sets it again.
    FP_BOUND_ACTIVE = false;
    Minecraft mc = Minecraft.m_91087_();
    if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
    if (!mc.f_91066_.m_92176_().m_90612_()) return; // only when 1st person
    if (!ClientAuraState.isEnabled()) return;
    // Passes ctx null, which tells emitForHand that this is the tick path. Salts 0 and 1 put the
    // main and off hand on different cadence ticks.
    emitForHand(mc.f_91074_, mc.f_91074_.m_21205_(), true, 0, mc.m_91296_(), null);
    emitForHand(mc.f_91074_, mc.f_91074_.m_21206_(), false, 1, mc.m_91296_(), null);
  }

  // ===== Particles for rendered living entities (post-render world space) =====
  @SubscribeEvent
  public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> e) {
    if (!ClientAuraState.isEnabled()) return;
    float ptick = Minecraft.m_91087_().m_91296_();
    LivingEntity ent = e.getEntity();
    // Runs for every rendered living entity, the local player included, so emitForHand also does
    // its own enabled and first-person checks.
    emitForHand(ent, ent.m_21205_(), true, 0, ptick, e);
    emitForHand(ent, ent.m_21206_(), false, 1, ptick, e);
  }

  // ===== First-person weapon-bound glow (world-space during AFTER_PARTICLES) =====
  private static boolean FP_BOUND_ACTIVE = false;
  private static HandPos FP_BOUND_POS = null;
  private static float FP_BOUND_RADIUS = 0.22f;
  private static int FP_BOUND_ARGB = 0x88FFFFFF;
  private static int FP_BOUND_BEADS = 8;
  private static float FP_BOUND_SIZE = 0.06f;
  private static float FP_SPEED = 1.0f;

  @SubscribeEvent
  public static void onLevelStage(RenderLevelStageEvent e) {
    // Draws nothing unless the latest client tick stored a glow position. The stage check keeps it
    // to a single pass per frame.
    if (!FP_BOUND_ACTIVE) return;
    if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || FP_BOUND_POS == null) return;
    // Same phase formula as emitForHand uses for the render path, so beads turn at 0.12 radians
    // per tick times the speed on both paths.
    float t = (mc.f_91073_.m_46467_() + e.getPartialTick()) * 0.12f * FP_SPEED;
    PoseStack ps = e.getPoseStack();
    MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
    drawWeaponBoundGlow(ps, buf, FP_BOUND_POS.x, FP_BOUND_POS.y, FP_BOUND_POS.z, FP_BOUND_RADIUS, FP_BOUND_BEADS, FP_BOUND_SIZE, FP_BOUND_ARGB, t);
  }

  /**
   * One immutable world position that the hand and weapon helpers return.
   */
  private static final class HandPos { final double x,y,z; HandPos(double x,double y,double z){this.x=x;this.y=y;this.z=z;} }

  /**
   * Drops out early, without spending any budget, when the stack is empty or lacks cwe/aura, or
   * when the config has no particle. Only after those checks does it refill the tick budget, apply
   * the cadence and build the particle options. isRightSide treats the main hand as right exactly
   * when m_5737_() is RIGHT; the off hand takes the opposite side.
   */
  private static void emitForHand(LivingEntity entity, ItemStack stack, boolean isMainHand, int handSalt, float ptick, RenderLivingEvent.Post<?, ?> ctx) {
    if (stack == null || stack.m_41619_()) return;
    CompoundTag tag = stack.m_41783_();
    if (tag == null || !tag.m_128441_("cwe")) return;
    CompoundTag root = tag.m_128469_("cwe");
    if (!root.m_128441_("aura")) return;
    AuraConfig cfg = AuraConfig.from(root);
    if (cfg.particle == null || cfg.particle.isEmpty()) return;

    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null) return;

    // Side
    boolean isRightSide = isMainHand ? entity.m_5737_() == HumanoidArm.RIGHT
                                     : entity.m_5737_() != HumanoidArm.RIGHT;

    if (!ClientAuraState.isEnabled()) return;
    // The holder counts as the local player when its m_20148_() equals the player's. Only then can
    // the first-person-off setting below skip it.
    boolean isSelf = mc.f_91074_ != null && entity.m_20148_().equals(mc.f_91074_.m_20148_());
    if (isSelf && mc.f_91066_.m_92176_().m_90612_() && ClientAuraState.isFirstPersonOff()) return;

    long gt = level.m_46467_();
    // The refill happens on the first call in each new game tick, whichever entity or hand makes
    // it. Later calls in that tick only draw the budget down.
    if (gt != lastGameTime) { lastGameTime = gt; remainingBudget = MAX_PARTICLES_PER_TICK; }
    if (remainingBudget <= 0) return;

    // A period of 0 or less becomes 1, so the modulo below never divides by zero and the hand
    // emits every tick.
    int cadence = Math.max(1, cfg.period);
    long now = level.m_46467_();
    // Spreads entities and hands across ticks. With period 4, entity id 10 and now 102, the main
    // hand emits because (102+10+0)%4 is 0, while the off hand with salt 1 waits for now 105.
    if (((now + entity.m_19879_() + handSalt) % cadence) != 0) return;

    CompoundTag aura = root.m_128469_("aura");
    ParticleOptions options = ClientAuraParticles.buildOptions(aura);
    if (options == null) return;

    // Position blended between the previous and current coordinates by the partial tick, so
    // particles follow the rendered body.
    double cx = Mth.m_14139_(ptick, entity.f_19790_, entity.m_20185_());
    double cy = Mth.m_14139_(ptick, entity.f_19791_, entity.m_20186_());
    double cz = Mth.m_14139_(ptick, entity.f_19792_, entity.m_20189_());
    // Shorter bodies are treated as 1.7 tall. For height 0.9, chestY is feetY+1.054 and topY is
    // feetY+2.6.
    double height = Math.max(1.7, entity.m_20206_());
    double feetY = cy;
    double chestY = feetY + height * 0.62;
    double topY = feetY + height + 0.9;

    // cfg.count is clamped to 1..3, so 0 gives 1 and 10 gives 3.
    int baseCount = Math.max(1, Math.min(cfg.count, 3));
    double camX = mc.f_91063_.m_109153_().m_90583_().m_7096_();
    double camY = mc.f_91063_.m_109153_().m_90583_().m_7098_();
    double camZ = mc.f_91063_.m_109153_().m_90583_().m_7094_();
    double dx = cx - camX, dy = chestY - camY, dz = cz - camZ;
    double dist2 = dx*dx + dy*dy + dz*dz;
    // The thresholds are squared distances from the camera to the chest, that is under 3, 8 and 14
    // blocks. For example, dist2 25 gives lod 0.6.
    double lod = (dist2 < 9.0) ? 1.0 : (dist2 < 64.0 ? 0.6 : (dist2 < 196.0 ? 0.35 : 0.18));
    boolean breathing = !"constant".equalsIgnoreCase(cfg.mode);
    double modeBias = breathing ? 1.0 : 0.7; // constant → slightly fewer
    // At least one particle. With count 3 and lod 0.6, breathing gives floor(1.8)=1; constant mode
    // at lod 1.0 gives floor(2.1)=2.
    int toSpawn = (int) Math.max(1, Math.floor(baseCount * lod * modeBias));
    // toSpawn never exceeds what is left this tick; the return covers an empty budget.
    if (toSpawn > remainingBudget) { toSpawn = remainingBudget; if (toSpawn <= 0) return; }

    // The config radius and jitter are clamped here. Most styles then clamp the radius again to
    // their own smaller ranges.
    double baseR = Mth.m_14008_(cfg.radius, 0.35, 2.3);
    double jitter = Mth.m_14008_(cfg.jitter, 0.0, 0.12);
    // In breathing mode the radius swings between 0.87 and 1.03 of baseR, with the entity id
    // shifting the phase so nearby entities do not pulse in step.
    double pulse = breathing ? (0.95 + 0.08 * Math.sin((entity.f_19797_ + entity.m_19879_() * 9) * 0.055)) : 1.0;
    double radius = baseR * pulse;

    Vec3 vel = entity.m_20184_();
    // Particles inherit 20% of the holder's horizontal velocity, so auras trail a moving entity
    // only slightly.
    double vxPlayer = vel.f_82479_ * 0.20;
    double vzPlayer = vel.f_82481_ * 0.20;

    // A chance of 1 or more always passes. A failed roll returns before the ghost item, pulse and
    // style steps, but after the cadence has matched.
    if (cfg.chance < 1.0 && level.f_46441_.m_188500_() > cfg.chance) return;

    // The ghost item is drawn only on the render path, because it needs the event's pose stack and
    // buffers. The scale defaults to 0.7 and the spin is (tickCount%360)*3.5*speed degrees.
    if (ctx != null) {
      CompoundTag auraTag = root.m_128469_("aura");
      if (auraTag.m_128441_("ghost_item")) {
        String ghostId = auraTag.m_128461_("ghost_item");
        float gScale = auraTag.m_128441_("ghost_scale") ? auraTag.m_128457_("ghost_scale") : 0.7f;
        HandPos wp = computeWeaponPos(entity, isRightSide, ptick, 0.62, 0.02, 0.0);
        float spin = (entity.f_19797_ % 360) * (3.5f * (float) cfg.speed);
        renderGhostItem(ctx, entity, wp.x, wp.y, wp.z, ghostId, gScale, spin);
      }
    }

    // A missing or empty style falls back to ground_halo; the style name is compared in lower
    // case.
    String style = (cfg.style == null || cfg.style.isEmpty()) ? "ground_halo" : cfg.style.toLowerCase();
    if ("weapon_bound_glow".equals(style)) {
      int argb = 0x88FFFFFF;
      // Alpha stays 0x88 while RGB comes from dust_r/g/b, each clamped to 0..1. For 1, 0.5 and 0
      // the colour is 0x88FF7F00, since 127.5 truncates to 127.
      if (aura.m_128441_("dust_r") && aura.m_128441_("dust_g") && aura.m_128441_("dust_b")) {
        float r = Mth.m_14036_(aura.m_128457_("dust_r"), 0f, 1f);
        float g = Mth.m_14036_(aura.m_128457_("dust_g"), 0f, 1f);
        float b = Mth.m_14036_(aura.m_128457_("dust_b"), 0f, 1f);
        int ri = ((int)(r*255f)) & 0xFF;
        int gi = ((int)(g*255f)) & 0xFF;
        int bi = ((int)(b*255f)) & 0xFF;
        argb = 0x88000000 | (ri<<16) | (gi<<8) | bi;
      }
      HandPos wp = computeWeaponPos(entity, isRightSide, ptick, 0.62, 0.02, 0.0);
      float orbitR = 0.22f;
      int beads = 8;
      float beadSize = 0.06f;
      float t = (level.m_46467_() + ptick) * 0.12f * (float) cfg.speed;
      // Push and pop keep the camera offset from leaking into the rest of the entity render.
      if (ctx != null) {
        // The event's stack stands at the entity; moved back to the camera, the beads place
        // themselves by world minus camera as in first person.
        ctx.getPoseStack().m_85836_();
        ctx.getPoseStack().m_85837_(camX - cx, camY - cy, camZ - cz);
        drawWeaponBoundGlow(ctx.getPoseStack(), ctx.getMultiBufferSource(), wp.x, wp.y, wp.z, orbitR, beads, beadSize, argb, t);
        ctx.getPoseStack().m_85849_();
      } else {
        // The tick path has no pose stack, so it only stores parameters for onLevelStage. This
        // branch, like the render one above, returns before any particle is spawned, so this style
        // uses no budget.
        FP_BOUND_ACTIVE = true;
        FP_BOUND_POS = wp;
        FP_BOUND_RADIUS = orbitR;
        FP_BOUND_BEADS = beads;
        FP_BOUND_SIZE = beadSize;
        FP_BOUND_ARGB = argb;
        FP_SPEED = (float) cfg.speed;
      }
      return;
    }

    // Pulse event (brief ring expansion)
    Integer ttl = PULSE_TTL.get(entity.m_19879_());
    // prog falls from ttl/10 toward 0, so the ring grows as the pulse counts down. At ttl 10 the
    // radius is baseR; at ttl 1 it is 2.35 times baseR. A hit pulse starts at 1.6 times baseR. The
    // eight points are 45 degrees apart and draw on the shared budget.
    if (ttl != null && ttl > 0) {
      double prog = ttl / 10.0;
      double r = baseR * (1.0 + 1.5 * (1.0 - prog));
      double ang = entity.f_19797_ * 0.3;
      for (int i = 0; i < 8 && remainingBudget > 0; i++) {
        double a = ang + i * (Math.PI / 4.0);
        double ox = Math.cos(a) * r;
        double oz = Math.sin(a) * r;
        level.m_7106_(options, cx + ox, feetY + 0.05, cz + oz, Math.cos(a) * 0.02, 0.01, Math.sin(a) * 0.02);
        remainingBudget--;
      }
      PULSE_TTL.put(entity.m_19879_(), ttl - 1);
    }

    // Any unknown style name lands in the default branch, which is the classic cloud.
    switch (style) {
      case "ground_halo": {
        double phase = PHASE.getOrDefault(entity.m_19879_(), 0.0);
        double baseInc = (breathing ? 0.045 : 0.028) * cfg.speed;
        phase += baseInc; PHASE.put(entity.m_19879_(), phase);
        // At most two particles per emit: index 0 always sits in the foot ring, and each later one
        // does so with 70% chance, otherwise floating just below topY. Velocity runs along the
        // circle's tangent (-sin, cos) plus the holder's drift.
        int perEmit = Math.min(toSpawn, 2);
        double tangential = (breathing ? 0.012 : 0.008) * cfg.speed;
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          double ang = phase + i * GOLDEN_ANGLE;
          // Mostly a ring near the feet, the rest hovers above the head
          boolean ground = (i == 0) || level.f_46441_.m_188500_() < 0.7;
          double r = radius * (ground ? (0.9 + 0.06 * Math.sin(phase * 0.6 + i)) : (0.92 + 0.05 * Math.cos(phase * 0.5 + i*0.7)));
          double ox = Math.cos(ang) * r;
          double oz = Math.sin(ang) * r;
          double y = ground ? (feetY + 0.05 + level.f_46441_.m_188500_() * 0.05) : (topY - 0.15 + Math.sin(phase*0.8 + i) * 0.05);
          double tx = -Math.sin(ang), tz = Math.cos(ang);
          double vx = tx * tangential + vxPlayer, vy = (ground ? 0.004 : 0.010), vz = tz * tangential + vzPlayer;
          double jx = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * (0.5);
          double jy = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * (0.3);
          double jz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * (0.5);
          level.m_7106_(options, cx + ox + jx, y + jy, cz + oz + jz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "weapon_orbit": {
        HandPos wp = computeWeaponPos(entity, isRightSide, ptick, 0.62, 0.02, 0.0);
        // The orbit radius is clamped to 0.08..0.28 around computeWeaponPos; particles rise
        // straight up with no tangential push.
        double rBase = Math.max(0.08, Math.min(radius, 0.28));
        double phase = PHASE.getOrDefault(entity.m_19879_(), 0.0);
        double baseInc = (breathing ? 0.045 : 0.028) * cfg.speed;
        phase += baseInc; PHASE.put(entity.m_19879_(), phase);
        int perEmit = Math.min(Math.max(1, toSpawn), 3);
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          double ang = phase + i * GOLDEN_ANGLE;
          double ox = Math.cos(ang) * rBase;
          double oz = Math.sin(ang) * rBase;
          double vx = 0.0;
          double vy = (breathing ? 0.006 : 0.004);
          double vz = 0.0;
          level.m_7106_(options, wp.x + ox, wp.y, wp.z + oz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_glow": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.10, Math.min(radius, 0.40));
        // Between 4 and 10 particles spread evenly along a 0.24-tall strip from the hand. They
        // move at the holder's full horizontal velocity, not the 20% share other styles use.
        int n = Math.min(Math.max(4, toSpawn * 2), 10);
        double vxFollow = vel.f_82479_, vzFollow = vel.f_82481_; // follow player velocity
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double t = (double) i / Math.max(1, n - 1);
          double yOff = -0.05 + t * 0.24; // -0.05..+0.19 along forearm
          double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0 * rBase * 0.25;
          double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * rBase * 0.25;
          double jx = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * 0.30;
          double jy = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * 0.30;
          double jz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * 0.30;
          double vx = vxFollow, vy = 0.003, vz = vzFollow;
          level.m_7106_(options, hp.x + ox + jx, hp.y + yOff + jy, hp.z + oz + jz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_rings_static": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.12, Math.min(radius, 0.38));
        // Two rings at hand height -0.02 and +0.14, each with 3 to 6 points at fixed angles. Up to
        // 12 particles can spawn, each moving with the holder's full horizontal velocity.
        int perRing = Math.min(Math.max(3, toSpawn), 6);
        for (int ring = 0; ring < 2; ring++) {
          double yOff = (ring == 0) ? -0.02 : 0.14;
          for (int i = 0; i < perRing && remainingBudget > 0; i++) {
            double a = (Math.PI * 2 / perRing) * i; // static angles
            double ox = Math.cos(a) * rBase;
            double oz = Math.sin(a) * rBase;
            level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, entity.m_20184_().f_82479_, 0.002, entity.m_20184_().f_82481_);
            remainingBudget--;
          }
        }
        break;
      }
      case "arm_ribbon_static": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.10, Math.min(radius, 0.30));
        // n is at least 4, so the division by n-1 below is never by zero; points step evenly along
        // a 0.28-tall strip.
        int n = Math.min(Math.max(4, toSpawn * 2), 12);
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double t = (double) i / (n - 1);
          double yOff = -0.06 + t * 0.28;
          double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0 * rBase * 0.25;
          double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * rBase * 0.25;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, vel.f_82479_, 0.002, vel.f_82481_);
          remainingBudget--;
        }
        break;
      }
      case "arm_sparks_static": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        // 3 to 8 random sparks within a small box around the hand, rising at 0.006 plus the
        // holder's velocity.
        int n = Math.min(Math.max(3, toSpawn * 2), 8);
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double ox = (level.f_46441_.m_188500_() - 0.5) * 0.14;
          double oz = (level.f_46441_.m_188500_() - 0.5) * 0.14;
          double yOff = -0.02 + level.f_46441_.m_188500_() * 0.18;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, vel.f_82479_, 0.006, vel.f_82481_);
          remainingBudget--;
        }
        break;
      }
      case "weapon_static": {
        HandPos wp = computeWeaponPos(entity, isRightSide, ptick, 0.62, 0.02, 0.0);
        // 2 to 8 particles scattered in a box around the weapon point whose half-width is the
        // radius clamped to 0.04..0.20, with the vertical half at 60% of that.
        int n = Math.min(Math.max(2, toSpawn * 2), 8);
        double spread = Math.max(0.04, Math.min(radius, 0.20));
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0 * spread;
          double oy = (level.f_46441_.m_188500_() - 0.5) * 2.0 * spread * 0.6;
          double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * spread;
          level.m_7106_(options, wp.x + ox, wp.y + oy, wp.z + oz, 0.0, 0.002, 0.0);
          remainingBudget--;
        }
        break;
      }
      case "weapon_comet": {
        HandPos wp = computeWeaponPos(entity, isRightSide, ptick, 0.62, 0.02, 0.0);
        // All 2 to 5 particles start at the same weapon point and rise at 0.004 times speed.
        int n = Math.min(Math.max(2, toSpawn), 5);
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double vx = 0.0; // flick straight up
          double vy = (0.004 * cfg.speed);
          double vz = 0.0;
          level.m_7106_(options, wp.x, wp.y, wp.z, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_orbit": {
        double phase = PHASE.getOrDefault(entity.m_19879_(), 0.0);
        double baseInc = (breathing ? 0.045 : 0.028) * cfg.speed;
        phase += baseInc; PHASE.put(entity.m_19879_(), phase);
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        // Advances the shared phase, then places up to three particles around the hand at
        // golden-angle steps, each at 0.86 to 0.98 of the clamped radius.
        double rBase = Math.max(0.12, Math.min(radius, 0.55));
        int perEmit = Math.min(Math.max(1, toSpawn), 3);
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          double ang = phase + i * GOLDEN_ANGLE;
          double r = rBase * (0.92 + 0.06 * Math.sin(phase*0.6 + i));
          double ox = Math.cos(ang) * r;
          double oz = Math.sin(ang) * r;
          level.m_7106_(options, hp.x + ox, hp.y, hp.z + oz, 0.0, 0.006, 0.0);
          remainingBudget--;
        }
        break;
      }
      case "arm_rings": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.14, Math.min(radius, 0.42));
        int ringCount = 2;
        // Same fixed two-ring layout as arm_rings_static, but the particles have no horizontal
        // velocity.
        int perRing = Math.min(Math.max(3, toSpawn), 6);
        for (int ring = 0; ring < ringCount; ring++) {
          double yOff = (ring == 0) ? -0.02 : 0.14;
          for (int i = 0; i < perRing && remainingBudget > 0; i++) {
            double a = i * ((Math.PI * 2) / perRing);
            double ox = Math.cos(a) * rBase;
            double oz = Math.sin(a) * rBase;
            level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, 0.0, 0.002, 0.0);
            remainingBudget--;
          }
        }
        break;
      }
      case "arm_sparks": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        // Like arm_sparks_static with a slightly wider box and faster rise, and without following
        // the holder.
        int n = Math.min(Math.max(2, toSpawn), 6);
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double ox = (level.f_46441_.m_188500_() - 0.5) * 0.16;
          double oz = (level.f_46441_.m_188500_() - 0.5) * 0.16;
          double yOff = -0.02 + level.f_46441_.m_188500_() * 0.18;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, 0.0, 0.01, 0.0);
          remainingBudget--;
        }
        break;
      }
      case "arm_ribbon": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.10, Math.min(radius, 0.35));
        // n is at least 3, so n-1 is never zero. Horizontal spread is half that of
        // arm_ribbon_static because the random offset is not doubled.
        int n = Math.min(Math.max(3, toSpawn * 2), 10);
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double t = (double) i / (n - 1);
          double yOff = -0.06 + t * 0.28;
          double ox = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.25;
          double oz = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.25;
          double vx = 0.0, vy = 0.002, vz = 0.0;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_pulse": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double t = (entity.f_19797_ + entity.m_19879_() * 11) * 0.08 * cfg.speed;
        // The ring radius breathes between 0.7 and 1.0 of the clamped radius, and the ring's angle
        // turns with the same t.
        double r = Math.max(0.10, Math.min(radius, 0.40)) * (0.7 + 0.3 * (0.5 * (1 + Math.sin(t))));
        int n = Math.min(6, Math.max(3, toSpawn * 2));
        for (int i = 0; i < n && remainingBudget > 0; i++) {
          double a = t + i * (Math.PI * 2 / n);
          double nx = Math.cos(a), nz = Math.sin(a);
          double vx = 0.0, vy = 0.004, vz = 0.0;
          level.m_7106_(options, hp.x + nx * r, hp.y - 0.01, hp.z + nz * r, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_band": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.12, Math.min(radius, 0.45));
        int perEmit = Math.min(Math.max(2, toSpawn), 6);
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          // perEmit is at least 2, so the division by perEmit-1 is never by zero; points run from
          // -0.04 to +0.18 around hand height.
          double yOff = -0.04 + (double) i / (perEmit - 1) * 0.22;
          double ox = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.35;
          double oz = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.35;
          double vx = 0.0, vy = 0.003, vz = 0.0;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "arm_static": {
        HandPos hp = computeHandPos(entity, isRightSide, ptick);
        double rBase = Math.max(0.12, Math.min(radius, 0.45));
        int perEmit = Math.min(Math.max(1, toSpawn), 5);
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          // Dividing by perEmit rather than perEmit-1 means the top point stops short of +0.20;
          // with one particle it sits at -0.05.
          double yOff = ((double) i / perEmit) * 0.25 - 0.05;
          double ox = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.30;
          double oz = (level.f_46441_.m_188500_() - 0.5) * rBase * 0.30;
          double vx = 0.0, vy = 0.002, vz = 0.0;
          level.m_7106_(options, hp.x + ox, hp.y + yOff, hp.z + oz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "dual_orbit": {
        // Two counter-rotating layers, one at chest height and one 0.2 below topY, the upper at
        // 85% radius. With per at most 2, up to four particles spawn.
        double ph = PHASE.getOrDefault(entity.m_19879_(), 0.0) + (breathing ? 0.045 : 0.028) * cfg.speed;
        PHASE.put(entity.m_19879_(), ph);
        double tang = (breathing ? 0.012 : 0.008) * cfg.speed;
        int per = Math.min(toSpawn, 2);
        for (int i = 0; i < per && remainingBudget > 0; i++) {
          for (int layer = 0; layer < 2 && remainingBudget > 0; layer++) {
            double ang = ph * (layer==0?1.0:-1.0) + i * GOLDEN_ANGLE;
            double r = radius * (layer==0?0.95:0.85);
            double y = (layer==0?chestY:(topY-0.2));
            double ox = Math.cos(ang) * r, oz = Math.sin(ang) * r;
            double tx = -Math.sin(ang), tz = Math.cos(ang);
            level.m_7106_(options, cx + ox, y, cz + oz, tx * tang, 0.007 * cfg.speed, tz * tang);
            remainingBudget--;
          }
        }
        break;
      }
      case "pulse_ring": {
        double t = (entity.f_19797_ + entity.m_19879_()*13) * 0.06 * cfg.speed;
        // cycle ranges from 0.65 to 1.0, so the foot ring's radius swings from 1.385 to 1.7 times
        // radius.
        double cycle = 0.65 + 0.35 * (0.5*(1+Math.sin(t)));
        double r = radius * (0.8 + 0.9 * cycle);
        int n = Math.min(6, Math.max(3, toSpawn*2));
        for (int i=0;i<n && remainingBudget>0;i++){
          double a = t + i * (Math.PI*2/n);
          double nx = Math.cos(a), nz = Math.sin(a);
          level.m_7106_(options, cx + nx*r, feetY + 0.05, cz + nz*r, 0.0, 0.003, 0.0);
          remainingBudget--;
        }
        break;
      }
      case "orbit": {
        double phase = PHASE.getOrDefault(entity.m_19879_(), 0.0);
        double baseInc = (breathing ? 0.045 : 0.028) * cfg.speed;
        phase += baseInc; PHASE.put(entity.m_19879_(), phase);
        int perEmit = Math.min(toSpawn, 3);
        double y = chestY;
        double tangential = (breathing ? 0.012 : 0.008) * cfg.speed;
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          double ang = phase + i * GOLDEN_ANGLE;
          double r = radius * (0.95 + 0.03 * Math.sin(phase * 0.7 + i));
          double ox = Math.cos(ang) * r;
          double oz = Math.sin(ang) * r;
          double tx = -Math.sin(ang);
          double tz =  Math.cos(ang);
          level.m_7106_(options, cx + ox, y, cz + oz, tx * tangential, breathing ? 0.008 : 0.005, tz * tangential);
          remainingBudget--;
        }
        break;
      }
      case "helix": {
        if (remainingBudget <= 0) break;
        double t = (entity.f_19797_ + entity.m_19879_()*7) * ((breathing ? 0.06 : 0.04) * cfg.speed);
        double ang = t;
        double r = radius * (0.9 + 0.05 * Math.sin(t*0.7));
        double ox = Math.cos(ang) * r, oz = Math.sin(ang) * r;
        // The height fraction wraps from 0 to 1. With t 5, yphase is 0.6, so the particle sits 60%
        // of the way from the feet to topY.
        double yphase = (t * 0.12) % 1.0;
        double y = feetY + yphase * (topY - feetY);
        double vx = 0.0, vy = 0.010 * cfg.speed, vz = 0.0;
        level.m_7106_(options, cx + ox, y, cz + oz, vx, vy, vz);
        remainingBudget--;
        break;
      }
      case "rain": {
        int perEmit = Math.min(toSpawn, 3);
        for (int i = 0; i < perEmit && remainingBudget > 0; i++) {
          // Up to three drops start 0.2 to 0.4 above topY, at 0.5 to 1.0 of the radius, and fall
          // at 0.02 to 0.03 times speed.
          double r = radius * (0.5 + level.f_46441_.m_188500_() * 0.5);
          double ang = Math.PI * 2 * level.f_46441_.m_188500_();
          double ox = Math.cos(ang) * r, oz = Math.sin(ang) * r;
          double y = topY + 0.2 + level.f_46441_.m_188500_() * 0.2;
          double vx = (0.0), vy = -(0.02 + level.f_46441_.m_188500_()*0.01) * cfg.speed, vz = (0.0);
          level.m_7106_(options, cx + ox, y, cz + oz, vx, vy, vz);
          remainingBudget--;
        }
        break;
      }
      case "classic":
      default: {
        int spawned = 0;
        for (int i = 0; i < toSpawn; i++) {
          // In constant mode each slot is skipped with 25% chance; the fallback after the loop
          // then adds one particle at the chest if every slot was skipped.
          if (!breathing && level.f_46441_.m_188500_() < 0.25) continue;
          double u = level.f_46441_.m_188500_();
          // The square root spreads points evenly over the disc's area instead of bunching them
          // near the centre.
          double r = radius * Math.sqrt(u);
          double angle = Math.PI * 2 * level.f_46441_.m_188500_();
          double ox = Math.cos(angle) * r;
          double oz = Math.sin(angle) * r;
          double t = level.f_46441_.m_188500_() - 0.5;
          // Height is centred on the chest and spread by 90% of the height, then clamped between
          // feetY and topY.
          double y = Mth.m_14008_(chestY + t * (height*0.9), feetY, topY);
          double jx = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter;
          double jy = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter * 0.6;
          double jz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter;
          // The 0.15 floor keeps the outward direction from blowing up when a point lands near the
          // centre.
          double len = Math.max(0.15, Math.sqrt(ox*ox + oz*oz));
          double nx = ox / len, nz = oz / len;
          double vOut = (breathing ? 0.024 : 0.018) + level.f_46441_.m_188500_() * (breathing ? 0.012 : 0.008);
          double vUp  = (breathing ? 0.018 : 0.014) + level.f_46441_.m_188500_() * (breathing ? 0.014 : 0.010);
          double twirl = (level.f_46441_.m_188500_() - 0.5) * (breathing ? 0.008 : 0.005);
          double vx = nx * vOut + vxPlayer + (-nz) * twirl;
          double vy = vUp + jy * 0.04;
          double vz = nz * vOut + vzPlayer + (nx) * twirl;
          level.m_7106_(options, cx + ox + jx, y + jy, cz + oz + jz, vx, vy, vz);
          spawned++;
          // Stops the cloud as soon as the shared budget is spent, even before toSpawn is reached.
          if (--remainingBudget <= 0) break;
        }
        if (!breathing && spawned == 0 && remainingBudget > 0) {
          remainingBudget--;
          level.m_7106_(options, cx, chestY, cz, 0.0, 0.01, 0.0);
        }
        break;
      }
    }
  }

  /**
   * Estimates the hand point from the blended position and a blended yaw. At yaw 0, rx=-1 and
   * fx=0, fz=1, so the right hand lands at x-0.35, z+0.20, at 60% of the raw height. It then adds
   * 20% of the velocity.
   */
  private static HandPos computeHandPos(LivingEntity entity, boolean isRight, float ptick) {
    double cx = Mth.m_14139_(ptick, entity.f_19790_, entity.m_20185_());
    double cy = Mth.m_14139_(ptick, entity.f_19791_, entity.m_20186_());
    double cz = Mth.m_14139_(ptick, entity.f_19792_, entity.m_20189_());
    float yaw = Mth.m_14179_(ptick, entity.f_20886_, entity.f_20885_);
    float yawRad = yaw * ((float)Math.PI / 180f);
    double rx = -Mth.m_14089_(yawRad), rz = -Mth.m_14031_(yawRad);
    double fx = rz, fz = -rx;
    double side = isRight ? 1.0 : -1.0;
    double height = entity.m_20206_();
    double handY = cy + height * 0.60;
    double x = cx + side * rx * 0.35 + fx * 0.20;
    double z = cz + side * rz * 0.35 + fz * 0.20;
    Vec3 vel = entity.m_20184_();
    x += vel.f_82479_ * 0.20; z += vel.f_82481_ * 0.20;
    return new HandPos(x, handY, z);
  }

  /**
   * Uses the same side and forward layout as computeHandPos, but with the body yaw f_20883_ taken
   * without blending. It adds no velocity and treats the height as at least 1.7. Every caller
   * passes forward 0.62, up 0.02 and side 0.
   */
  private static HandPos computeWeaponPos(LivingEntity entity, boolean isRight, float ptick, double forwardOffset, double upOffset, double sideOffset) {
    double cx = Mth.m_14139_(ptick, entity.f_19790_, entity.m_20185_());
    double cy = Mth.m_14139_(ptick, entity.f_19791_, entity.m_20186_());
    double cz = Mth.m_14139_(ptick, entity.f_19792_, entity.m_20189_());
    float bodyYawRad = entity.f_20883_ * ((float)Math.PI / 180f);
    double rx = -Mth.m_14089_(bodyYawRad), rz = -Mth.m_14031_(bodyYawRad);
    double fx = rz, fz = -rx;
    double side = isRight ? 1.0 : -1.0;
    double height = Math.max(1.7, entity.m_20206_());
    double handY = cy + height * 0.60;
    double x = cx + side * rx * 0.35 + fx * 0.20;
    double z = cz + side * rz * 0.35 + fz * 0.20;
    x += fx * forwardOffset + rx * sideOffset * side;
    z += fz * forwardOffset + rz * sideOffset * side;
    double y = handY + upOffset;
    return new HandPos(x, y, z);
  }

  // ===== Ghost item renderer =====
  private static void renderGhostItem(RenderLivingEvent.Post<?, ?> e, LivingEntity entity, double x, double y, double z, String itemId, float scale, float yawDeg) {
    Minecraft mc = Minecraft.m_91087_();
    // An item id that cannot be parsed or resolved returns before anything is pushed on the pose
    // stack.
    ResourceLocation id = ResourceLocation.m_135820_(itemId);
    // With the sample position taken from the event's entity, an unknown id returns before the
    // pose stack is touched.
    Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
    if (item == null) return;
    ItemStack stack = new ItemStack(item);

    PoseStack ps = e.getPoseStack();
    MultiBufferSource buf = e.getMultiBufferSource();
    float pt = mc.m_91296_();
    // Push and pop enclose the translate, scale and spin so the entity's render state is left as
    // it was.
    ps.m_85836_();
    // The event's stack already stands at the entity, so the world position is made relative to it.
    ps.m_85837_(x - Mth.m_14139_(pt, entity.f_19790_, entity.m_20185_()), y - Mth.m_14139_(pt, entity.f_19791_, entity.m_20186_()),
        z - Mth.m_14139_(pt, entity.f_19792_, entity.m_20189_()));
    // Scaling comes after the translate, so it shrinks the item about its own position; the spin
    // then turns it about one axis by yawDeg degrees.
    ps.m_85841_(scale, scale, scale);
    ps.m_252781_(Axis.f_252436_.m_252977_(yawDeg));
    // 15728880 = full-bright packed light
    mc.m_91291_().m_269128_(stack, ItemDisplayContext.GROUND, 15728880, OverlayTexture.f_118083_, ps, buf, entity.m_9236_(), 0);
    ps.m_85849_();
  }

  private static void drawWeaponBoundGlow(PoseStack ps, MultiBufferSource buf, double x, double y, double z, float orbitR, int beads, float beadSize, int argb, float timePhase) {
    // Unpacks the packed ARGB into 0..1 floats; alpha 0x88 gives about 0.53.
    float a = ((argb>>>24)&0xFF)/255f;
    float r = ((argb>>>16)&0xFF)/255f;
    float g = ((argb>>>8 )&0xFF)/255f;
    float b = (argb&0xFF)/255f;
    for (int i=0;i<beads;i++){
      // Beads are evenly spaced and the whole ring turns with timePhase; 8 beads sit 45 degrees
      // apart.
      double ang = timePhase + i * (Math.PI*2/beads);
      double ox = Math.cos(ang) * orbitR;
      double oz = Math.sin(ang) * orbitR;
      drawBillboard(ps, buf, x + ox, y, z + oz, beadSize, r, g, b, a);
    }
  }

  /**
   * Draws one flat square of side 2*size at a world position. It translates by world minus camera,
   * then applies the camera's rotation so the square faces the view.
   */
  private static void drawBillboard(PoseStack ps, MultiBufferSource buf, double x, double y, double z, float size, float r, float g, float b, float a) {
    Minecraft mc = Minecraft.m_91087_();
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    ps.m_85836_();
    ps.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
    ps.m_252781_(mc.f_91063_.m_109153_().m_253121_());
    // Position-derived roll so neighbouring beads differ
    ps.m_252781_(Axis.f_252403_.m_252977_((float) ((x*31 + y*57 + z*13) % 360.0)));
    Matrix4f pose = ps.m_85850_().m_252922_();
    VertexConsumer vc = buf.m_6299_(RenderType.m_110502_());
    float s = size;
    // Four corners go in turn around the square with the same colour, forming one quad in the
    // pose's local plane.
    vc.m_252986_(pose, -s, -s, 0).m_85950_(r, g, b, a).m_5752_();
    vc.m_252986_(pose,  -s,  s, 0).m_85950_(r, g, b, a).m_5752_();
    vc.m_252986_(pose,   s,  s, 0).m_85950_(r, g, b, a).m_5752_();
    vc.m_252986_(pose,   s, -s, 0).m_85950_(r, g, b, a).m_5752_();
    ps.m_85849_();
  }
}
