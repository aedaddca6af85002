// Stand-in for Minecraft's Mob: a plain creature named by the console's `spawn NAME`, without AI.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final String name;

    public Mob(Level level, String name) { super(level); this.name = name; }
    @Override public String getName() { return name; }
}
