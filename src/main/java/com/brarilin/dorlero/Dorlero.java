/*
 * Wires the mod into Forge at load time. The constructor attaches the effect, item and block
 * registers to the mod event bus and adds a game-bus listener for command registration. The static
 * mod-bus subscriber then queues the network setup during common setup.
 */
package com.brarilin.dorlero;

import com.brarilin.dorlero.capture.CaptureCommands;
import com.brarilin.dorlero.init.ModEffects;
import com.brarilin.dorlero.init.ModItems;
import com.brarilin.dorlero.registry.ModBlocks;
import dorlero.net.Net;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's start class: FML constructs it, which registers the mod's registries and the admin
 * commands; common setup registers the network messages.
 */
@Mod("dorlero")
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Dorlero {
    public Dorlero() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModEffects.EFFECTS.register(bus);
        ModItems.ITEMS.register(bus);
        ModBlocks.BLOCKS.register(bus);
        // RegisterCommandsEvent fires on the game bus, not the mod bus, so the listener goes on
        // MinecraftForge.EVENT_BUS and runs each time commands are registered.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class, e -> CaptureCommands.register(e.getDispatcher()));
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent e) {
        // enqueueWork runs Net.init on the main thread after the parallel setup phase, not on the
        // setup worker thread.
        e.enqueueWork(Net::init);
    }
}
