// Stand-in for Minecraft's FoodData.
package net.minecraft.world.food;

/**
 * Has no exhaustion and never ticks, unlike Minecraft's.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public void m_38705_(int level) { foodLevel = level; }
    public void m_38717_(float s) { saturation = s; }
    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturation; }
}
