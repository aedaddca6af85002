// Stand-in for Minecraft's ChestMenu: rows of nine container slots over the player's inventory; shift-click moves a stack across.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final MenuType<?> type;
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) { super(id); this.type = type; this.container = container; this.rows = rows; }
    public MenuType<?> getType() { return type; }
    public Container getContainer() { return container; }
    public boolean m_6875_(Player player) { return true; }

    /** Slots 0 to rows*9-1 are the container's: their stack goes into the player's inventory, as much as fits. */
    public ItemStack m_7648_(Player player, int slot) {
        if (slot < 0 || slot >= rows * 9 || container.m_8020_(slot).m_41619_()) return ItemStack.EMPTY;
        ItemStack s = container.m_8020_(slot), moved = s.m_41777_();
        player.m_150109_().m_36054_(s);
        moved.setCount(moved.m_41613_() - s.m_41613_());
        if (s.m_41619_()) container.m_6836_(slot, ItemStack.EMPTY);
        return moved;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder(type.toString());
        for (int i = 0; i < rows * 9; i++) if (!container.m_8020_(i).m_41619_()) b.append(", ").append(i).append(": ").append(container.m_8020_(i));
        return b.toString();
    }
}
