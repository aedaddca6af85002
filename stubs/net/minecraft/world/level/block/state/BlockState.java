// Stand-in for Minecraft's BlockState: a block's state (one per block here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }
    public Block m_60734_() { return block; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_60795_() { return block == Blocks.f_50016_; }
    /**
     * Only air is replaceable here, unlike Minecraft's grass or water.
     */
    public boolean m_247087_() { return m_60795_(); }
    @Override public String toString() { return block.toString(); }
}
