// Stand-in for Minecraft's SoundEvents: a few vanilla sounds in the registry.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundEvents {
    public static final SoundEvent f_12018_ = reg("entity.item.break");
    public static final SoundEvent f_144242_ = reg("block.glass.break");

    static { reg("ui.button.click"); reg("block.fire.extinguish"); }

    private static SoundEvent reg(String name) { ResourceLocation id = new ResourceLocation("minecraft", name); return ForgeRegistries.SOUND_EVENTS.register(id, new SoundEvent(id)); }
}
