// Stand-in for Minecraft's ItemEntity: an item stack lying in the world; a living player within reach picks it up.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(level); setPos(x, y, z); this.item = item; }
    public ItemStack getItem() { return item; }

    /** The server's tick: the first living player it touches (the player's box grown by 1 across, 0.5 up and down) picks it up, unless EntityItemPickupEvent is cancelled. */
    @Override public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel sl)) return;
        for (ServerPlayer p : sl.players()) {
            double dy = y - p.m_20186_();
            boolean touches = Math.abs(x - p.m_20185_()) < 1.425 && Math.abs(z - p.m_20189_()) < 1.425 && dy > -0.75 && dy < 2.3;
            if (!p.m_6084_() || !touches || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(p, this))) continue;
            String what = item.toString();
            p.m_150109_().m_36054_(item);
            if (!item.m_41619_()) continue;
            level.event(p, "picks up " + what);
            level.removeEntity(this);
            discard();
            return;
        }
    }
}
