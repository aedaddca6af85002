// Stand-in for Minecraft's Camera: placed each client tick at the local player's eyes, or 4 blocks behind them in third person.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() { return position; }
    public Quaternionf m_253121_() { return rotation; }

    public void setup(Entity e, boolean thirdPerson, float partialTick) {
        double yaw = Math.toRadians(e.m_146908_()), back = thirdPerson ? 4 : 0;
        position = new Vec3(Mth.m_14139_(partialTick, e.f_19790_, e.m_20185_()) + Math.sin(yaw) * back,
                Mth.m_14139_(partialTick, e.f_19791_, e.m_20186_()) + e.m_20206_() * 0.9, Mth.m_14139_(partialTick, e.f_19792_, e.m_20189_()) - Math.cos(yaw) * back);
        rotation.rotationYXZ((float) -yaw, (float) Math.toRadians(e.m_146909_()), 0);
    }
}
