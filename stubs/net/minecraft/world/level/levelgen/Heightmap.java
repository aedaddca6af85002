// Stand-in for Minecraft's Heightmap: only its kinds are named; Level.m_5452_ gives the column's top.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR }
}
