package com.brarilin.dorlero.gui;

import com.brarilin.apyik.dorlero.loot.LootSession;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The killer's view of a loot session: a vanilla five-row chest menu, so the game's own chest
 * screen shows it, placed directly over the session's container. What the killer takes leaves the
 * session at once; there is no copy to write back.
 */
public class LootContainerMenu extends ChestMenu {
    public LootContainerMenu(int windowId, Inventory inv, LootSession s) {
        super(MenuType.f_39961_, windowId, inv, s.container(), 5);
    }
}
