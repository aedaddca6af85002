// Stand-in for Forge's NetworkHooks: opens a server menu for a player; the client shows its screen (printed).
package net.minecraftforge.network;

import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import standin.Out;

public class NetworkHooks {
    private static int nextId;

    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        player.m_6915_();
        nextId = nextId % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(nextId, player.m_150109_(), player);
        extraData.accept(new FriendlyByteBuf());
        player.openMenu(menu);
        Out.println("[" + player.m_6302_() + " menu] \"" + provider.getDisplayName().getString() + "\" " + menu);
    }
}
