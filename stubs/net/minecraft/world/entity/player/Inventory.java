// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour, 1 offhand (41); slot 0 is held.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    public int selected;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory(Player player) { this.player = player; Arrays.fill(items, ItemStack.EMPTY); }

    public int m_6643_() { return items.length; }
    public ItemStack m_8020_(int slot) { return items[slot]; }
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }
    public ItemStack getSelected() { return items[selected]; }
    public void m_6211_() { Arrays.fill(items, ItemStack.EMPTY); }

    /** Merges into matching stacks of the main slots, then fills empty ones; false when some is left. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Merges from slot 0 upward, whereas Minecraft tries the selected slot and then the
        // offhand first.
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack s = items[i];
            if (s.m_41619_() || s.m_41720_() != stack.m_41720_() || !Objects.equals(s.m_41783_(), stack.m_41783_()) || s.m_41776_() > 0) continue;
            // Caps every stack at 64, whereas Minecraft uses each item's own maximum stack size.
            int move = Math.min(64 - s.m_41613_(), stack.m_41613_());
            s.setCount(s.m_41613_() + move);
            stack.m_41774_(move);
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (!items[i].m_41619_()) continue;
            items[i] = stack.m_41777_();
            stack.setCount(0);
        }
        return stack.m_41619_();
    }

    public List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : items) if (!s.m_41619_()) out.add(s);
        m_6211_();
        return out;
    }
}
