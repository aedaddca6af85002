// Stand-in for Minecraft's Arrow (AbstractArrow folded in): an arrow leaving its shooter, who owns it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Arrow extends Projectile {
    public Arrow(Level level, LivingEntity shooter) { super(level); setOwner(shooter); setPos(shooter.m_20185_(), shooter.m_20186_() + 1.5, shooter.m_20189_()); }
    @Override public String getName() { return "arrow"; }
}
