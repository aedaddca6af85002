// Stand-in for Minecraft's LivingEntity: health, effects, hand items, and the hurt/death/drops flow with Forge's events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    public float f_20883_, f_20885_, f_20886_;
    private float health = 20.0F;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;

    public LivingEntity(Level level) { super(level); }

    public float m_21223_() { return health; }
    public void m_21153_(float h) { health = Math.max(0, Math.min(h, m_21233_())); }
    /**
     * Fixed at 20 here, whereas Minecraft reads the max-health attribute.
     */
    public float m_21233_() { return 20.0F; }
    @Override public boolean m_6084_() { return super.m_6084_() && health > 0; }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    public boolean m_7292_(MobEffectInstance inst) { effects.put(inst.m_19544_(), inst); return true; }
    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() { return effects; }
    public void tickEffects() { effects.values().removeIf(i -> !i.tick()); }

    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    public ItemStack m_21205_() { return mainHand; }
    public ItemStack m_21206_() { return offHand; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }
    public void m_21190_(InteractionHand hand) { level.event(this, "breaks the item in " + hand); }

    /** The game's hurt: LivingHurtEvent, LivingDamageEvent, then health; at 0 the entity dies. */
    public boolean hurt(DamageSource source, float amount) {
        // No invulnerability ticks, armour or resistance apply here before the events, unlike
        // Minecraft's hurt.
        if (level.f_46443_ || !m_6084_()) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return false;
        m_21153_(health - damage.getAmount());
        level.event(this, String.format("takes %.1f %s damage, health %.1f", damage.getAmount(), source.type().m_135782_().m_135815_(), health));
        if (health <= 0) die(source);
        return true;
    }

    public void die(DamageSource source) {
        // A cancelled death also lifts health to 1 here, whereas Minecraft leaves health as it is.
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) { if (health <= 0) health = 1; return; }
        level.event(this, "dies");
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : deathDrops()) drops.add(new ItemEntity(level, x, y, z, s));
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) drops.forEach(level::m_7967_);
        // Removed at once here, whereas Minecraft keeps a dead mob in the level for its death
        // animation.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) level.removeEntity(this);
    }

    /** What the entity drops on death, taken out of it. */
    protected List<ItemStack> deathDrops() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : new ItemStack[] { mainHand, offHand }) if (!s.m_41619_()) out.add(s);
        mainHand = offHand = ItemStack.EMPTY;
        return out;
    }
}
