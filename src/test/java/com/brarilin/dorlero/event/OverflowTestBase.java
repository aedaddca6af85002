/*
 * Shared setup and lookups for the Overflow tests. Each test gets a fresh world in a JUnit
 * temporary directory, started with Out cleared before the test and stopped after it. The static
 * helpers then look up players, their prime capability, held stacks, effects and output by name,
 * so they only work between start and stop.
 */
package com.brarilin.dorlero.event;

import static net.minecraft.world.InteractionHand.*;

import com.brarilin.dorlero.PrimeCapability;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;
import standin.Out;

abstract class OverflowTestBase {
    /**
     * A diamond sword with one poison entry: duration 100, level 1, cd 60. Tests work out expected
     * cooldown ends and texts from the 60.
     */
    static final String POISON_SWORD = "minecraft:diamond_sword{cwe:{effects:[{effect_id:\"minecraft:poison\",duration:100,level:1,cd:60}]}}";
    @TempDir Path world;

    @BeforeEach void start() { Game.start(world); Out.clear(); }
    @AfterEach void stop() { Game.stop(); }

    /**
     * Joins the player only if the server has none by that name, then replaces the main hand and
     * uses it once. Whether this arms depends on the weapon and the cooldown, so callers assert
     * the outcome.
     */
    static ServerPlayer armed(String name, String weapon) {
        if (Game.server().m_6846_().getPlayerByName(name) == null) Game.join(name);
        Game.hold(name, MAIN_HAND, weapon, 1);
        Game.use(name);
        return Game.player(name);
    }
    /**
     * Gives null when the capability is absent, so a failed lookup surfaces as a
     * NullPointerException in the caller.
     */
    static PrimeCapability.IPrimeData prime(String name) { return Game.player(name).getCapability(PrimeCapability.PRIME_CAP).orElse(null); }
    static ItemStack held(String name) { return Game.player(name).m_21205_(); }
    /**
     * Counts exact whole-line matches, so expected texts must match spacing and punctuation
     * character for character.
     */
    static long shown(String line) { return Out.lines().stream().filter(line::equals).count(); }
    static MobEffectInstance effect(LivingEntity e, String id) { return e.getActiveEffectsMap().get(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(id))); }
    static long now() { return Game.server().m_129783_().m_46467_(); }
}
