// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Player owner) { super(0); }
    public boolean m_6875_(Player player) { return true; }
    public ItemStack m_7648_(Player player, int slot) { return ItemStack.EMPTY; }
}
