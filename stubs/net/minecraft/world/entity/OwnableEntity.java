// Stand-in for Minecraft's OwnableEntity: an entity with an owner (a tamed animal).
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity m_269323_();
}
