// Stand-in for the optional jujutsucraft mod: its player variables capability (the technique) and its comedian effect.
package net.mcreator.jujutsucraft.network;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {});

    @SubscribeEvent public static void register(RegisterCapabilitiesEvent e) { e.register(PlayerVariables.class); }

    @SubscribeEvent public static void registerEffects(RegisterEvent e) {
        ForgeRegistries.MOB_EFFECTS.register("jujutsucraft:comedian", new MobEffect(MobEffectCategory.BENEFICIAL, 0) {});
    }

    @Mod.EventBusSubscriber
    public static class EventBusVariableHandlers {
        @SubscribeEvent public static void attach(AttachCapabilitiesEvent<Entity> e) {
            if (!(e.getObject() instanceof Player)) return;
            LazyOptional<PlayerVariables> vars = LazyOptional.of(PlayerVariables::new);
            e.addCapability(new ResourceLocation("jujutsucraft", "player_variables"), new ICapabilityProvider() {
                public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return cap == PLAYER_VARIABLES_CAPABILITY ? vars.cast() : LazyOptional.empty(); }
            });
        }
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique;
    }
}
