// Stand-in for Minecraft's ItemDisplayContext: how an item is shown (only lying on the ground is needed).
package net.minecraft.world.item;

public enum ItemDisplayContext { GROUND }
