// Stand-in for Minecraft's Entity: position, rotation, ids, tags, persistent data and attached capabilities.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public class Entity implements ICapabilityProvider {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    public double f_19790_, f_19791_, f_19792_;
    public int f_19797_;
    protected double x, y, z;
    protected float yRot, xRot;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private int id = NEXT_ID.getAndIncrement();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    private Map<ResourceLocation, ICapabilityProvider> caps = Map.of();
    private boolean capsValid = true, removed, shiftKeyDown;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);

    public Entity(Level level) { this.level = level; }

    /** Posts AttachCapabilitiesEvent once the entity is built, as the game does for a new entity. */
    public void gatherCapabilities() {
        AttachCapabilitiesEvent<Entity> e = new AttachCapabilitiesEvent<>(this);
        MinecraftForge.EVENT_BUS.post(e);
        caps = new LinkedHashMap<>(e.getCapabilities());
    }
    public Map<ResourceLocation, ICapabilityProvider> capabilities() { return caps; }
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capsValid) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> o = p.getCapability(cap, side);
            if (o.isPresent()) return o;
        }
        return LazyOptional.empty();
    }
    public void invalidateCaps() { capsValid = false; }
    public void reviveCaps() { capsValid = true; }
    @SuppressWarnings("unchecked")
    public CompoundTag serializeCaps() {
        CompoundTag t = new CompoundTag();
        caps.forEach((k, p) -> { if (p instanceof INBTSerializable<?> s) t.m_128365_(k.toString(), s.serializeNBT()); });
        return t;
    }
    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag t) {
        caps.forEach((k, p) -> { if (p instanceof INBTSerializable s && t.m_128441_(k.toString())) s.deserializeNBT(t.m_128469_(k.toString())); });
    }

    public int m_19879_() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public Set<String> m_19880_() { return tags; }
    public CompoundTag getPersistentData() { return persistentData; }
    public void setPersistentData(CompoundTag t) { persistentData = t; }
    public Level m_9236_() { return level; }
    public void setLevel(Level l) { level = l; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }
    public Vec3 m_20184_() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public float m_20206_() { return 1.8F; }
    public double m_20280_(Entity o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }
    public boolean m_6084_() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean m_6047_() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean on) { shiftKeyDown = on; }
    public String m_6302_() { return uuid.toString(); }
    public String getName() { return m_6302_(); }

    /** One game tick: remembers the previous position and counts the tick. */
    public void tick() { f_19790_ = x; f_19791_ = y; f_19792_ = z; f_19797_++; }
}
