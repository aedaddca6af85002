// Stand-in for Minecraft's Blocks: air, dirt and chest.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Other Minecraft blocks are absent from this registry.
 */
public class Blocks {
    public static final Block f_50016_ = reg("air");
    public static final Block f_50493_ = reg("dirt");
    public static final Block f_50087_ = reg("chest");

    private static Block reg(String name) { return ForgeRegistries.BLOCKS.register("minecraft:" + name, new Block(BlockBehaviour.Properties.m_284310_())); }
}
