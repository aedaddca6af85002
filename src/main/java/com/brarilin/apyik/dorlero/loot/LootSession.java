/*
 * Holds one loot session's state: a 45-slot container filled from the victim's inventory when the
 * session is built, the fixed facts of the kill (victim profile, killer id, dimension, position,
 * expiry tick), and fields filled in later as the session goes on. The later fields are three
 * nullable locations or names and three flags that only ever move from false to true, so a caller
 * can check a flag and then mark it to make a step happen once per session.
 */
package com.brarilin.apyik.dorlero.loot;

import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

/**
 * One PvP loot session: the victim's items in a five-row container, where and when it ends, and the
 * one-way flags LootSessionManager marks as the session goes.
 */
public final class LootSession {
    /**
     * Bounds both the container size and the copy loop, so no inventory slot at or past this index
     * is copied.
     */
    private static final int SLOTS = 45; // five chest rows

    /**
     * Final and returned as is by container(), so whoever opens it works on this very instance.
     */
    private final SimpleContainer container = new SimpleContainer(SLOTS);
    private final GameProfile victimProfile;
    private final UUID killerId;
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    /**
     * An absolute server tick rather than a duration; comparing it with the current tick is left
     * to callers.
     */
    private final long expiresAtServerTick;

    /**
     * Null until the matching setter runs.
     */
    @Nullable private BlockPos gravestonePos;
    @Nullable private ResourceKey<Level> respawnDimension;
    @Nullable private BlockPos respawnPos;
    @Nullable private String prevTeamName;
    /**
     * Each flag has a mark method that sets it true, and nothing here sets any of them back to
     * false.
     */
    private boolean ghostApplied;
    private boolean revived;
    private boolean headGiven;

    /**
     * Copies the victim's stacks slot for slot (41 slots fit in the 45), so clearing the inventory
     * afterwards leaves the items only here.
     */
    public LootSession(Inventory inv, GameProfile victimProfile, UUID killerId, ResourceKey<Level> dimension, BlockPos pos, long expiresAtServerTick) {
        // Math.min keeps the loop inside both the inventory and the container; slots past the
        // inventory's size stay empty.
        for (int i = 0; i < Math.min(inv.m_6643_(), SLOTS); i++) {
            container.m_6836_(i, inv.m_8020_(i).m_41777_());
        }
        this.victimProfile = victimProfile;
        this.killerId = killerId;
        this.dimension = dimension;
        this.pos = pos.m_7949_();
        this.expiresAtServerTick = expiresAtServerTick;
    }

    public SimpleContainer container() { return container; }
    public GameProfile victimProfile() { return victimProfile; }
    public String victimName() { return victimProfile.getName(); }
    public UUID victimId() { return victimProfile.getId(); }
    public UUID killerId() { return killerId; }
    public ResourceKey<Level> dimension() { return dimension; }
    public BlockPos pos() { return pos; }
    public long expiresAtServerTick() { return expiresAtServerTick; }

    @Nullable public BlockPos gravestonePos() { return gravestonePos; }
    /**
     * Passing null clears the position.
     */
    public void setGravestonePos(@Nullable BlockPos p) { gravestonePos = (p == null) ? null : p.m_7949_(); }

    @Nullable public ResourceKey<Level> respawnDimension() { return respawnDimension; }
    @Nullable public BlockPos respawnPos() { return respawnPos; }
    /**
     * The only place the two respawn fields are set, so they are either both null or both set; p
     * must not be null.
     */
    public void setRespawnLocation(ResourceKey<Level> dim, BlockPos p) {
        respawnDimension = dim;
        respawnPos = p.m_7949_();
    }

    @Nullable public String prevTeamName() { return prevTeamName; }
    public void setPrevTeamName(@Nullable String name) { prevTeamName = name; }

    public boolean isGhostApplied() { return ghostApplied; }
    public void markGhostApplied() { ghostApplied = true; }

    public boolean isRevived() { return revived; }
    public void markRevived() { revived = true; }

    public boolean isHeadGiven() { return headGiven; }
    public void markHeadGiven() { headGiven = true; }
}
