// Stand-in for Minecraft's AbstractContainerMenu: an open menu of a player.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }
    /**
     * Does nothing here, whereas Minecraft syncs changed slots to listeners.
     */
    public void m_38946_() {}
    public void m_6877_(Player player) {}
    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int slot);
}
