// Stand-in for Forge's ItemHandlerHelper: gives a stack to a player, dropping at the player what does not fit.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        player.m_9236_().event(player, "receives " + stack);
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }
}
