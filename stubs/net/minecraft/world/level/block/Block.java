// Stand-in for Minecraft's Block: a registered block kind with one default state.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour {
    private final BlockState defaultState = new BlockState(this);

    /**
     * The properties are ignored, so every block behaves alike here.
     */
    public Block(BlockBehaviour.Properties properties) {}
    public BlockState m_49966_() { return defaultState; }
    @Override public String toString() { ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this); return id == null ? "unregistered block" : id.toString(); }
}
