// Stand-in for Minecraft's MobEffect: a registered effect kind.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
    public MobEffectCategory getCategory() { return category; }
    @Override public String toString() { ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this); return id == null ? "unregistered effect" : id.toString(); }
}
