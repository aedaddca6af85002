// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag; damage is the tag's Damage int.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean m_41619_() { return item == null || count <= 0; }
    /**
     * Gives null for an empty stack, where Minecraft gives the air item.
     */
    public Item m_41720_() { return m_41619_() ? null : item; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void setCount(int c) { count = c; }
    public void m_41774_(int n) { count -= n; }
    public boolean m_150930_(Item i) { return !m_41619_() && item == i; }
    public boolean m_41782_() { return tag != null; }
    public CompoundTag m_41783_() { return tag; }
    public void setTag(CompoundTag t) { tag = t; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public ItemStack m_41777_() {
        if (m_41619_()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.copy();
        return c;
    }
    public int m_41776_() { return m_41619_() ? 0 : item.getMaxDamage(); }
    public boolean m_41763_() { return m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }
    public Component m_41786_() {
        if (tag != null && tag.m_128469_("display").m_128441_("Name")) {
            MutableComponent c = Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name"));
            if (c != null) return c;
        }
        ResourceLocation id = m_41619_() ? null : ForgeRegistries.ITEMS.getKey(item);
        if (id == null) return Component.m_237113_("Air");
        StringBuilder b = new StringBuilder();
        // Builds the name from the registry path, so iron_sword gives Iron Sword, where Minecraft
        // uses the item's translated name.
        for (String w : id.m_135815_().split("_")) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.m_237113_(b.toString());
    }

    /**
     * Prints item, tag and count, whereas Minecraft prints the count and then the item.
     */
    @Override public String toString() { return m_41619_() ? "empty" : item + (tag != null ? tag.toString() : "") + (count != 1 ? " x" + count : ""); }
}
