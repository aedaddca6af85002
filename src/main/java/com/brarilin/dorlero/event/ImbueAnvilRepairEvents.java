/*
 * Adds an anvil result for stacks that NbtKeys.hasPermanentEffects accepts. If the right slot is
 * empty or holds a CRYSTAL_SHARD, the output is a copy of the left stack with its m_41773_ value
 * lowered by a share of m_41776_ and its Unbreakable key removed. Any other right-hand item, or a
 * left stack failing a guard, leaves the output unset.
 */
package com.brarilin.dorlero.event;

import com.brarilin.dorlero.init.ModItems;
import com.brarilin.dorlero.util.NbtKeys;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ImbueAnvilRepairEvents
{
    private ImbueAnvilRepairEvents() {}

    /**
     * Shares of m_41776_ restored per repair. The shard rate is twice the XP-only rate.
     */
    private static final double REPAIR_PERCENT_XP = 0.10;
    private static final double REPAIR_PERCENT_SHARD = 0.20;
    private static final int LEVEL_COST_XP = 2;

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent e)
    {
        ItemStack left = e.getLeft();
        ItemStack right = e.getRight();
        if (left == null || left.m_41619_())
        {
            return;
        }
        if (!NbtKeys.hasPermanentEffects(left))
        {
            return;
        }
        if (!left.m_41763_())
        {
            return;
        }
        int max = left.m_41776_();
        if (max <= 0)
        {
            return;
        }
        int cur = left.m_41773_();
        // Zero or less ends here, so a stack whose m_41773_ is already 0 gets no output.
        if (cur <= 0)
        {
            return;
        }
        boolean shardRepair = !right.m_41619_() && right.m_150930_(ModItems.CRYSTAL_SHARD.get());
        boolean xpOnlyRepair = right.m_41619_();
        if (!shardRepair && !xpOnlyRepair)
        {
            return;
        }
        double pct = shardRepair ? REPAIR_PERCENT_SHARD : REPAIR_PERCENT_XP;
        // With m_41776_ 250 this gives ceil(50.0)=50 for a shard and ceil(25.0)=25 for XP only.
        // For 3 with XP only, ceil(0.3)=1, and Math.max keeps the amount at least 1.
        int repairAmount = Math.max(1, (int) Math.ceil(max * pct));
        ItemStack out = left.m_41777_();
        // The repaired copy loses any Unbreakable flag
        out.m_41784_().m_128473_("Unbreakable");
        // Clamped at 0, so m_41773_ 30 minus a repair of 50 gives 0, not -20.
        int newDamage = Math.max(0, out.m_41773_() - repairAmount);
        out.m_41721_(newDamage);
        e.setOutput(out);
        // A shard repair costs one level, the least the anvil lets its result be taken for, and
        // consumes one shard. An XP-only repair costs LEVEL_COST_XP levels and consumes no material.
        if (shardRepair)
        {
            e.setCost(1);
            e.setMaterialCost(1);
        }
        else
        {
            e.setCost(LEVEL_COST_XP);
            e.setMaterialCost(0);
        }
    }
}
