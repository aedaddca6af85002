// Stand-in for Minecraft's MenuType: the kind of a menu, which picks the client's screen.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>("minecraft:generic_9x5");
    private final String id;

    private MenuType(String id) { this.id = id; }
    @Override public String toString() { return id; }
}
