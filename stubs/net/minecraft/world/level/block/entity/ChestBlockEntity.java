// Stand-in for Minecraft's ChestBlockEntity: the block entity of a chest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class ChestBlockEntity extends BlockEntity {
    public ChestBlockEntity(BlockPos pos) { super(pos); }
}
