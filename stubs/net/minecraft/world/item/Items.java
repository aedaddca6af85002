// Stand-in for Minecraft's Items: a few vanilla items in the registry; the two the mod names also as fields.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

/**
 * Other vanilla items are absent from this registry, unlike Minecraft's.
 */
public class Items {
    public static final Item f_42656_ = reg("name_tag", 0);
    public static final Item f_42680_ = reg("player_head", 0);

    static {
        String[][] tools = { { "wooden_sword", "59" }, { "stone_sword", "131" }, { "iron_sword", "250" }, { "golden_sword", "32" },
                { "diamond_sword", "1561" }, { "netherite_sword", "2031" }, { "iron_axe", "250" }, { "diamond_axe", "1561" },
                { "bow", "384" }, { "crossbow", "465" }, { "trident", "250" }, { "shield", "336" } };
        for (String[] t : tools) reg(t[0], Integer.parseInt(t[1]));
        for (String s : new String[] { "stick", "potion", "splash_potion", "arrow", "apple", "bread", "dirt", "chest", "diamond", "iron_ingot" }) reg(s, 0);
    }

    private static Item reg(String name, int maxDamage) { return ForgeRegistries.ITEMS.register("minecraft:" + name, new Item(new Item.Properties().durability(maxDamage))); }
}
