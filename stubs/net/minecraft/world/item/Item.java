// Stand-in for Minecraft's Item: a registered item kind with a maximum damage (0: not damageable).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxDamage;

    public Item(Properties properties) { this.maxDamage = properties.maxDamage; }
    public int getMaxDamage() { return maxDamage; }
    @Override public String toString() { ResourceLocation id = ForgeRegistries.ITEMS.getKey(this); return id == null ? "unregistered item" : id.toString(); }

    public static class Properties {
        int maxDamage;
        public Properties durability(int max) { maxDamage = max; return this; }
    }
}
