/*
 * Tests the client aura renderer through Game. Items carry aura settings under cwe.aura in their
 * NBT, and after each tick the test reads the client's particles, drawn item models and buffered
 * quads. Setup resets two static fields of AuraRenderer by reflection, because they outlive a
 * world, then joins alice and bob. Game.camera and alice's persistent flags switch between the
 * client-tick and render-event paths.
 */
package com.brarilin.dorlero.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import com.mojang.blaze3d.vertex.VertexConsumer.Vertex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel.Particle;
import net.minecraft.client.renderer.entity.ItemRenderer.Drawn;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.Out;

class AuraRendererTest {
    // Players stand at 0.5 64 0.5 facing south, right hand to the west: chest, top of the aura, hand and weapon points follow.
    static final double CHEST = 64 + 1.8 * 0.62, TOP = 64 + 1.8 + 0.9, WEAPON_X = 0.15, WEAPON_Y = 65.1, WEAPON_Z = 1.32;
    static final Minecraft MC = Minecraft.m_91087_();
    @TempDir Path dir;

    @BeforeEach void start() throws ReflectiveOperationException {
        Game.start(dir);
        Game.camera(true);
        // The renderer's per-tick budget and first-person glow are static; a new world restarts game time.
        set("lastGameTime", -1L);
        set("FP_BOUND_ACTIVE", false);
        Game.join("alice");
        Game.join("bob");
        Out.clear();
    }

    @AfterEach void stop() { Game.stop(); }

    /**
     * Writes a private static field of AuraRenderer and throws if no field has that name.
     */
    static void set(String name, Object value) throws ReflectiveOperationException {
        Field f = AuraRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Builds an item string whose aura uses minecraft:flame plus the given keys; tests replace
     * flame to change the particle.
     */
    static String aura(String keys) { return "minecraft:stick{cwe:{aura:{particle:\"minecraft:flame\"," + keys + "}}}"; }
    /**
     * Ticks once and returns a copy of the client particle list, which stays fixed through later
     * ticks.
     */
    static List<Particle> tick() { Game.tick(1); return List.copyOf(MC.f_91073_.particles); }
    /**
     * Horizontal distance in x and z only, so a particle at x 1.3, z 0.5 is 0.8 from 0.5, 0.5.
     */
    static double flat(Particle p, double x, double z) { return Math.hypot(p.x() - x, p.z() - z); }

    @Test void particlesAroundAPlayerAtTheCadenceOfPeriod() {
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("count:3,radius:0.8,period:2"), 1);
        int emitting = 0;
        for (int i = 0; i < 4; i++) {
            List<Particle> ps = tick();
            // With period 2, two of the four ticks emit, each particle within 0.85 of the player
            // for radius 0.8, and each emitting tick logs two flames.
            if (!ps.isEmpty()) emitting++;
            assertTrue(ps.stream().allMatch(p -> flat(p, 0.5, 0.5) < 0.85));
        }
        assertEquals(2, emitting);
        assertEquals(List.of("[client] particles: 2 (minecraft:flame x2)", "[client] particles: 2 (minecraft:flame x2)"), Out.lines());
    }

    @Test void eachStylePlacesItsParticlesItsOwnWay() {
        Map<String, Predicate<Particle>> styles = new LinkedHashMap<>();
        styles.put("", p -> (p.y() < 64.2 || p.y() > TOP - 0.25) && flat(p, 0.5, 0.5) < 0.85); // ground_halo
        styles.put("orbit", p -> Math.abs(p.y() - CHEST) < 1e-6);
        styles.put("dual_orbit", p -> Math.abs(p.y() - CHEST) < 1e-6 || Math.abs(p.y() - (TOP - 0.2)) < 1e-6);
        styles.put("rain", p -> p.y() > TOP && p.dy() < 0);
        styles.put("pulse_ring", p -> Math.abs(p.y() - 64.05) < 1e-6 && flat(p, 0.5, 0.5) > 0.95);
        styles.put("helix", p -> p.y() >= 64 && p.y() <= TOP);
        styles.put("arm_rings", p -> Math.hypot(flat(p, 0.15, 0.7), p.y() - 65.08) < 0.5);
        styles.put("weapon_comet", p -> flat(p, WEAPON_X, WEAPON_Z) < 1e-6 && Math.abs(p.y() - WEAPON_Y) < 1e-6);
        styles.put("classic", p -> flat(p, 0.5, 0.5) < 0.85 && p.y() >= 64 && p.y() <= TOP);
        // Each style is held for one tick, and every particle must pass its predicate; the empty
        // style string is checked against ground_halo placement.
        styles.forEach((style, where) -> {
            Game.hold("bob", InteractionHand.MAIN_HAND, aura("count:3,aura_style:\"" + style + "\""), 1);
            List<Particle> ps = tick();
            assertTrue(!ps.isEmpty() && ps.stream().allMatch(where), style);
            // helix emits one particle a tick despite count 3.
            if (style.equals("helix")) assertEquals(1, ps.size());
        });
    }

    @Test void oneBudgetOf70ParticlesATickIsSharedByAllEntities() {
        for (String n : List.of("carol", "dave", "erin", "frank", "grace")) Game.join(n);
        for (String n : List.of("alice", "bob", "carol", "dave", "erin", "frank", "grace")) {
            Game.hold(n, InteractionHand.MAIN_HAND, aura("count:3,aura_style:\"arm_rings\""), 1); // 12 a player, both hands
            Game.hold(n, InteractionHand.OFF_HAND, aura("count:3,aura_style:\"arm_rings\""), 1);
        }
        // Seven players at 12 each would ask for 84 particles; the shared budget caps the tick at
        // 70.
        assertEquals(70, tick().size());
    }

    @Test void constantModeEmitsFewerThanBreathing() {
        Game.hold("alice", InteractionHand.MAIN_HAND, aura("count:3,aura_style:\"orbit\",aura_mode:\"constant\"").replace("flame", "end_rod"), 1);
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("count:3,aura_style:\"orbit\",aura_mode:\"breathing\""), 1);
        // With the same style and count, constant with end_rod logs 2 particles and breathing with
        // flame logs 3.
        tick();
        assertEquals(List.of("[client] particles: 5 (minecraft:end_rod x2, minecraft:flame x3)"), Out.lines());
    }

    @Test void theParticleIdPicksTheParticleAndAMissingOrUnknownOneEmitsNothing() {
        // alice's aura has no particle and bob's main hand names an unknown one, so neither emits;
        // bob's off-hand dust, with dust_b unset, emits one a tick, logged as 1.00 0.50 1.00.
        Game.hold("alice", InteractionHand.MAIN_HAND, "minecraft:stick{cwe:{aura:{count:3}}}", 1);
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("count:3").replace("flame", "nope"), 1);
        Game.hold("bob", InteractionHand.OFF_HAND, "minecraft:stick{cwe:{aura:{particle:\"minecraft:dust\",dust_r:1.0,dust_g:0.5}}}", 1);
        Game.tick(2); // the defaults: one particle every tick
        String dust = "[client] particles: 1 (minecraft:dust(1.00 0.50 1.00, 1.0) x1)";
        assertEquals(List.of(dust, dust), Out.lines());
    }

    /**
     * Writes the flags under the dorlero key of alice's persistent data, rejoins her and equips
     * the item again.
     */
    static void rejoinAlice(String flags, String item) {
        Game.player("alice").getPersistentData().m_128365_("dorlero", TagParser.parse(flags));
        Game.leave("alice");
        Game.join("alice");
        Game.hold("alice", InteractionHand.MAIN_HAND, item, 1);
    }

    @Test void theOwnAuraComesFromTheClientTickInFirstPersonAndFollowsTheToggles() {
        // The ghost item is drawn only through the render event, so it tells the two paths apart.
        String item = aura("ghost_item:\"minecraft:diamond\"");
        Game.hold("alice", InteractionHand.MAIN_HAND, item, 1);
        // In first person the aura emits particles but draws no ghost item; in third person it
        // does both. With AuraFirstPersonOff, third person still emits and first person emits
        // nothing. With AuraEnabled 0, nothing shows even though bob holds the same item.
        assertFalse(tick().isEmpty());
        assertTrue(MC.m_91291_().drawn.isEmpty());
        Game.camera(false);
        assertFalse(tick().isEmpty());
        assertEquals(1, MC.m_91291_().drawn.size());
        rejoinAlice("{AuraFirstPersonOff:1b}", item);
        assertFalse(tick().isEmpty());
        Game.camera(true);
        assertTrue(tick().isEmpty());
        rejoinAlice("{AuraEnabled:0b}", item);
        Game.hold("bob", InteractionHand.MAIN_HAND, item, 1);
        Game.camera(false);
        assertTrue(tick().isEmpty());
        assertTrue(MC.m_91291_().drawn.isEmpty());
    }

    @Test void weaponBoundGlowDrawsBeadsAroundTheWeaponInBothPaths() {
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("aura_style:\"weapon_bound_glow\",dust_r:1.0,dust_g:0.5,dust_b:0.0"), 1);
        Game.hold("alice", InteractionHand.MAIN_HAND, aura("aura_style:\"weapon_bound_glow\""), 1); // first person: drawn at AFTER_PARTICLES
        Game.tick(1);
        // bob's custom dust colour and alice's default colour give 8 quads each, 16 in all.
        assertEquals(List.of("[client] quads: 16 (#88FF7F00 x8, #88FFFFFF x8)"), Out.lines());
        Vec3 cam = MC.f_91063_.m_109153_().m_90583_();
        List<Vertex> v = MC.m_91269_().m_110104_().vertices;
        // Each quad's centre is the average of its four vertices, shifted by the camera into world
        // coordinates; it must lie 0.22 from the weapon point horizontally and at its height.
        for (int q = 0; q < 16; q++) {
            Vector3f c = new Vector3f();
            for (int i = 0; i < 4; i++) c.add(v.get(4 * q + i).pos());
            c.div(4);
            assertEquals(0.22, Math.hypot(c.x + cam.f_82479_ - WEAPON_X, c.z + cam.f_82481_ - WEAPON_Z), 1e-3);
            assertEquals(WEAPON_Y, c.y + cam.f_82480_, 1e-3);
        }
        // The first-person glow is drawn only while a hand holds it on this tick; third person draws it once.
        Game.camera(false);
        assertEquals(16, quadsAfterATick());
        Game.camera(true);
        // Emptying alice's hand removes her 8 first-person quads; with an orbit aura in her off
        // hand and the glow back in her main hand, the count returns to 16.
        Game.hold("alice", InteractionHand.MAIN_HAND, "minecraft:air", 1);
        assertEquals(8, quadsAfterATick());
        Game.hold("alice", InteractionHand.MAIN_HAND, aura("aura_style:\"weapon_bound_glow\""), 1);
        Game.hold("alice", InteractionHand.OFF_HAND, aura("aura_style:\"orbit\""), 1);
        assertEquals(16, quadsAfterATick());
    }

    static int quadsAfterATick() { Game.tick(1); return MC.m_91269_().m_110104_().vertices.size() / 4; }

    /**
     * Yaw of a pose in degrees, from the matrix entries m20 and m00.
     */
    static double yaw(Matrix4f m) { return Math.toDegrees(Math.atan2(m.m20(), m.m00())); }

    @Test void theGhostItemTurnsAtTheWeaponAndAnUnknownIdDrawsNothing() {
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("ghost_item:\"minecraft:diamond\""), 1);
        Game.tick(1);
        Drawn first = MC.m_91291_().drawn.get(0);
        Vec3 cam = MC.f_91063_.m_109153_().m_90583_();
        // The drawn translation plus the camera position gives the world point, which must be the
        // weapon point; on the next tick the item has turned by 3.5 degrees.
        Vector3f at = first.pose().getTranslation(new Vector3f()).add((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_);
        assertEquals("minecraft:diamond " + ItemDisplayContext.GROUND, first.stack() + " " + first.context());
        assertEquals(0, at.distance(new Vector3f((float) WEAPON_X, (float) WEAPON_Y, (float) WEAPON_Z)), 1e-3);
        Game.tick(1);
        assertEquals(3.5, Math.abs(yaw(MC.m_91291_().drawn.get(0).pose()) - yaw(first.pose())), 1e-3);
        // An unknown item id and an id that does not parse both draw no ghost item, while the aura
        // still emits particles.
        for (String id : List.of("minecraft:nothing", "Not an id")) {
            Game.hold("bob", InteractionHand.MAIN_HAND, aura("ghost_item:\"" + id + "\""), 1);
            assertFalse(tick().isEmpty());
            assertTrue(MC.m_91291_().drawn.isEmpty());
        }
    }

    @Test void aPlayerTurnedWestHasHisHandAndWeaponInFrontOnHisRight() {
        // After bob turns west, the weapon point rounds to x -0.32, z 0.15, and the arm_pulse ring
        // centres on x 0.3, z 0.15.
        Game.player("bob").f_20883_ = Game.player("bob").f_20885_ = 90;
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("aura_style:\"weapon_comet\""), 1);
        tick(); // the hand follows the head's rotation of the tick before
        Particle comet = tick().get(0);
        assertEquals(List.of(-0.32, 0.15), List.of(Math.round(comet.x() * 100) / 100.0, Math.round(comet.z() * 100) / 100.0));
        Game.hold("bob", InteractionHand.MAIN_HAND, aura("count:3,aura_style:\"arm_pulse\""), 1);
        List<Particle> ring = tick();
        assertEquals(0.3, ring.stream().mapToDouble(Particle::x).average().orElseThrow(), 1e-6);
        assertEquals(0.15, ring.stream().mapToDouble(Particle::z).average().orElseThrow(), 1e-6);
    }

    static List<Double> ringRadii() {
        return tick().stream().filter(p -> Math.abs(p.y() - 64.05) < 1e-6).map(p -> Math.round(flat(p, 0.5, 0.5) * 100) / 100.0).toList();
    }

    @Test void aHitOrAFallSeenOnTheClientAddsAWideningRing() {
        Game.player("alice").setId(1000); // above the ids whose boxed keys the JVM caches
        Game.hold("alice", InteractionHand.MAIN_HAND, aura("radius:0.8,aura_style:\"rain\""), 1);
        // Before any hit or fall, the rain style puts no particles at the ring height of 64.05.
        assertEquals(List.of(), ringRadii());
        // 1.28 is the base radius 0.8 plus four steps of 0.12; after the fall the ring restarts at
        // 0.8 and widens to 0.92 on the next tick.
        Game.attack("alice", "bob", 1); // ttl 6: starts grown
        System.gc(); // the pulse is kept through a garbage collection
        assertEquals(Collections.nCopies(8, 1.28), ringRadii());
        Game.fall("alice", 5); // ttl 10 replaces the 5 left
        assertEquals(Collections.nCopies(8, 0.8), ringRadii());
        assertEquals(Collections.nCopies(8, 0.92), ringRadii());
    }
}
