// Stand-in for Forge's PacketDistributor: which players a server message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    /**
     * Here every player in the entity's level; Forge: only its trackers and itself.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> ((ServerLevel) e.m_9236_()).players());
    private final Function<T, List<ServerPlayer>> receivers;

    private PacketDistributor(Function<T, List<ServerPlayer>> receivers) { this.receivers = receivers; }
    public PacketTarget with(Supplier<T> target) { return new PacketTarget(() -> receivers.apply(target.get())); }

    public record PacketTarget(Supplier<List<ServerPlayer>> receivers) {}
}
