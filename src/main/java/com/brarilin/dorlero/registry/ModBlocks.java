/*
 * Registers one block with the properties m_284310_ returns and no behaviour of its own, through a
 * deferred register under the dorlero namespace.
 */
package com.brarilin.dorlero.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks: the gravestone placed where a looted player died.
 */
public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "dorlero");

    public static final RegistryObject<Block> GRAVESTONE = BLOCKS.register("gravestone", () -> new Block(BlockBehaviour.Properties.m_284310_()));
}
