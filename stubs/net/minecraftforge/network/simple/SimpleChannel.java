// Stand-in for Forge's SimpleChannel: encodes a message, decodes it and runs its handler on the in-process client when the local player receives it.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.Out;

public class SimpleChannel {
    private record Codec<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}
    private final ResourceLocation name;
    private final boolean clientAccepts;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();

    /**
     * clientAccepts is tested once against this channel's own version; Forge tests the version the
     * other side reports.
     */
    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts) { this.name = name; this.clientAccepts = clientAccepts.test(version); }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        codecs.put(type, new Codec<>(index, encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Codec<M> codec = (Codec<M>) codecs.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        Minecraft mc = Minecraft.m_91087_();
        // Only the in-process client's player receives anything, and no packet is sent; Forge
        // sends one to each receiver's connection.
        if (!clientAccepts || mc.f_91074_ == null || target.receivers().get().stream().noneMatch(p -> p.m_20148_().equals(mc.f_91074_.m_20148_()))) return;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(codec.id);
        codec.encoder.accept(message, buf);
        Codec<M> received = null;
        int id = buf.m_130242_();
        for (Codec<?> c : codecs.values()) if (c.id == id) received = (Codec<M>) c;
        M decoded = received.decoder.apply(buf);
        Out.println("[client] packet " + decoded);
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT);
        received.handler.accept(decoded, () -> ctx);
    }
}
