// Stand-in for Minecraft's Player: profile, inventory, abilities, food, menus and client messages.
package net.minecraft.world.entity.player;

import java.util.List;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_ = new InventoryMenu(this);
    public AbstractContainerMenu f_36096_ = f_36095_;

    public Player(Level level, GameProfile profile) { super(level); this.profile = profile; setUUID(profile.getId()); }

    public GameProfile m_36316_() { return profile; }
    @Override public String m_6302_() { return profile.getName(); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    /**
     * Always false here, whereas Minecraft's server player reports creative from its game mode.
     */
    public boolean m_7500_() { return false; }
    public void m_6885_() {}
    public void refreshDisplayName() {}
    /**
     * The message is dropped here.
     */
    public void m_5661_(Component message, boolean actionBar) {}

    @Override public ItemStack m_21205_() { return inventory.getSelected(); }
    @Override public ItemStack m_21206_() { return inventory.m_8020_(Inventory.SLOT_OFFHAND); }
    @Override public void setItemInHand(InteractionHand hand, ItemStack s) { inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, s); }

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // No pickup delay or throw motion here, whereas Minecraft's drop waits 40 ticks before the
        // item can be picked up.
        ItemEntity e = new ItemEntity(level, x, y + 1.3, z, stack);
        level.m_7967_(e);
        return e;
    }

    public void openMenu(AbstractContainerMenu menu) { f_36096_ = menu; }
    public void m_6915_() {
        if (f_36096_ == f_36095_) return;
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    @Override protected List<ItemStack> deathDrops() {
        if (level.m_46469_().m_46207_(GameRules.f_46133_)) return List.of();
        List<ItemStack> out = inventory.takeAll();
        return out;
    }
}
