package com.brarilin.dorlero;

import dorlero.net.Net;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The mod's start class: FML constructs it, and common setup registers the network messages.
 */
@Mod("dorlero")
@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Dorlero {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent e) {
        e.enqueueWork(Net::init);
    }
}
