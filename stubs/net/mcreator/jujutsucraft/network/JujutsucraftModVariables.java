// Stand-in for the optional jujutsucraft mod: its player variables capability (saved, synced to the client) and its effects.
package net.mcreator.jujutsucraft.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import standin.Out;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {});

    @SubscribeEvent public static void register(RegisterCapabilitiesEvent e) { e.register(PlayerVariables.class); }

    @SubscribeEvent public static void registerEffects(RegisterEvent e) {
        ForgeRegistries.MOB_EFFECTS.register("jujutsucraft:comedian", new MobEffect(MobEffectCategory.BENEFICIAL, 0) {});
        ForgeRegistries.MOB_EFFECTS.register("jujutsucraft:jackpot", new MobEffect(MobEffectCategory.BENEFICIAL, 0) {});
        for (String s : new String[] { "cooldown_time", "cooldown_time_combat", "unstable", "cancel_cursed_technique" })
            ForgeRegistries.MOB_EFFECTS.register("jujutsucraft:" + s, new MobEffect(MobEffectCategory.HARMFUL, 0) {});
    }

    @Mod.EventBusSubscriber
    public static class EventBusVariableHandlers {
        @SubscribeEvent public static void attach(AttachCapabilitiesEvent<Entity> e) {
            if (!(e.getObject() instanceof Player)) return;
            PlayerVariables v = new PlayerVariables();
            LazyOptional<PlayerVariables> vars = LazyOptional.of(() -> v);
            e.addCapability(new ResourceLocation("jujutsucraft", "player_variables"), new ICapabilitySerializable<CompoundTag>() {
                public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return cap == PLAYER_VARIABLES_CAPABILITY ? vars.cast() : LazyOptional.empty(); }
                public CompoundTag serializeNBT() { return v.write(); }
                // Any key other than the four fields makes set throw here, while jujutsucraft's
                // own loader reads only the keys it knows.
                public void deserializeNBT(CompoundTag t) { for (String k : t.keys()) v.set(k, t.m_128459_(k)); }
            });
        }
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique, PlayerTechniqueUsedNumber, PlayerCursePower, PlayerCursePowerChange;

        public void set(String field, double value) {
            try { PlayerVariables.class.getField(field).setDouble(this, value); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("No jujutsucraft field " + field); }
        }
        public CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.m_128347_("PlayerCurseTechnique", PlayerCurseTechnique); t.m_128347_("PlayerTechniqueUsedNumber", PlayerTechniqueUsedNumber);
            t.m_128347_("PlayerCursePower", PlayerCursePower); t.m_128347_("PlayerCursePowerChange", PlayerCursePowerChange);
            return t;
        }
        /** Sends the variables to the player's client: shown when that is the player at this keyboard. */
        public void syncPlayerVariables(Entity entity) {
            // This stub prints a line, and only when the local client player is this entity, while
            // jujutsucraft sends a sync packet to a server player's client.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(entity.m_20148_())) Out.println("[client] packet jujutsucraft player variables " + write());
        }
    }
}
