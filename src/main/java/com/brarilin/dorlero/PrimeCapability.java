/*
 * Keeps a small per-holder state record (a primed flag, a weapon UUID, three long timestamps, a
 * long damage window and a double) as a Forge capability. IPrimeData fixes the accessors and the
 * save/load contract, PrimeData stores the fields, and Provider wraps one PrimeData so Forge can
 * look it up through PRIME_CAP and persist it with serializeNBT and deserializeNBT. The capability
 * type itself is registered when RegisterCapabilitiesEvent fires on the mod bus.
 */
package com.brarilin.dorlero;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the MOD bus is what lets the static onRegisterCaps below receive
 * RegisterCapabilitiesEvent.
 */
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PrimeCapability {

    // Unique capability id
    public static final ResourceLocation CAP_ID =
            new ResourceLocation("dorlero", "prime_state");

    // Capability interface
    public interface IPrimeData {
        /**
         * Each line pairs a getter with its setter; PrimeData stores values exactly as given, with
         * no range checks.
         */
        boolean primed();                 void setPrimed(boolean v);
        UUID    primedWeaponUUID();       void setPrimedWeaponUUID(UUID id);
        /**
         * The long values are plain numbers whose units and clock are chosen by callers; save and
         * load copy them unchanged.
         */
        long    cooldownEnds();           void setCooldownEnds(long v);
        long    primeExpiresAt();         void setPrimeExpiresAt(long v);
        double  lastJcTechniqueUsedNumber(); void setLastJcTechniqueUsedNumber(double v);
        long  anyDamageWindowUntil(); void setAnyDamageWindowUntil(long v);

        // data save/load
        void save(CompoundTag nbt);
        void load(CompoundTag nbt);
    }

    // Handle to the capability type
    public static final Capability<IPrimeData> PRIME_CAP =
            CapabilityManager.get(new CapabilityToken<IPrimeData>() {});

    // Backend that stores real fields
    public static final class PrimeData implements IPrimeData {
        /**
         * Until a setter or load runs, the fields hold Java defaults: false, null, 0 and 0.0.
         */
        private boolean  primed;
        private UUID     weaponId;
        private long     cooldownEnds;
        private long     primeExpiresAt;
        private double   lastJcTechniqueUsedNumber;
        private long   anyDamageWindowUntil;

        @Override public boolean primed() { return primed; }
        @Override public void setPrimed(boolean v) { primed = v; }

        @Override public UUID primedWeaponUUID() { return weaponId; }
        @Override public void setPrimedWeaponUUID(UUID id) { weaponId = id; }

        @Override public long cooldownEnds() { return cooldownEnds; }
        @Override public void setCooldownEnds(long v) { cooldownEnds = v; }

        @Override public long primeExpiresAt() { return primeExpiresAt; }
        @Override public void setPrimeExpiresAt(long v) { primeExpiresAt = v; }

        @Override public double lastJcTechniqueUsedNumber() { return lastJcTechniqueUsedNumber; }
        @Override public void setLastJcTechniqueUsedNumber(double v) { lastJcTechniqueUsedNumber = v; }

        @Override public long anyDamageWindowUntil() { return anyDamageWindowUntil; }
        @Override public void setAnyDamageWindowUntil(long v) { anyDamageWindowUntil = v; }

        @Override
        public void save(CompoundTag tag) {
            tag.m_128379_("primed", primed);
            // The weapon key is written only for a non-null id, which is why load must treat a
            // missing key as null.
            if (weaponId != null) tag.m_128362_("weapon", weaponId);
            tag.m_128356_("cooldownEnds", cooldownEnds);
            tag.m_128356_("primeExpiresAt", primeExpiresAt);
            // The technique number is stored under jc_lastTechniqueUsed, not its field name, so
            // load has to read that same key.
            tag.m_128347_("jc_lastTechniqueUsed", lastJcTechniqueUsedNumber);
            tag.m_128356_("anyDamageWindowUntil", anyDamageWindowUntil);
        }

        @Override
        public void load(CompoundTag tag) {
            primed         = tag.m_128471_("primed");
            // Reads the id only when the check on weapon passes and otherwise sets null, mirroring
            // the optional write in save.
            weaponId       = tag.m_128441_("weapon") ? tag.m_128342_("weapon") : null;
            cooldownEnds   = tag.m_128454_("cooldownEnds");
            primeExpiresAt = tag.m_128454_("primeExpiresAt");
            // Falls back to 0.0 when the check on its key fails.
            lastJcTechniqueUsedNumber = tag.m_128441_("jc_lastTechniqueUsed") ? tag.m_128459_("jc_lastTechniqueUsed") : 0.0;
            anyDamageWindowUntil = tag.m_128454_("anyDamageWindowUntil");
        }
    }

    // Provider
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        /**
         * Each Provider owns one PrimeData, and the LazyOptional always hands out that same
         * instance, so capability lookups and NBT save/load share one state.
         */
        private final IPrimeData backend = new PrimeData();
        private final LazyOptional<IPrimeData> opt = LazyOptional.of(() -> backend);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Any capability other than PRIME_CAP yields empty; the side argument is ignored.
            return cap == PRIME_CAP ? opt.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            // A fresh tag is built on every call and filled by the backend's save.
            CompoundTag tag = new CompoundTag();
            backend.save(tag);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Loads straight into the shared backend, overwriting all six fields.
            backend.load(nbt);
        }
    }

    @SubscribeEvent
    public static void onRegisterCaps(RegisterCapabilitiesEvent e) {
        // Registers the interface so the PRIME_CAP handle from CapabilityManager.get can be
        // resolved.
        e.register(IPrimeData.class);
    }
}
