/*
 * Sets up one Forge SimpleChannel for two server-to-client messages, aura toggle state and jail
 * time, with helpers that send them either to one player or to a jailed player plus everyone
 * tracking that player. On login, the player's saved aura settings are read from persistent data
 * and pushed to that player's client. Client handlers queue their work onto the main thread and
 * reach client classes by name through reflection.
 */
package dorlero.net;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Net {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Both the client and server acceptance checks compare against this string, so a peer reporting
   * any other version is refused the channel.
   */
  private static final String PROTO = "2";
  public static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("dorlero", "main"),
      () -> PROTO,
      PROTO::equals,
      PROTO::equals
  );

  /**
   * Message ids come from registration order, so init must register the messages in the same order
   * on both sides.
   */
  private static int id = 0;

  public static void init() {
    CH.registerMessage(id++,
        AuraToggleS2C.class,
        AuraToggleS2C::encode,
        AuraToggleS2C::decode,
        AuraToggleS2C::handle);

    CH.registerMessage(id++,
        JailTimeS2C.class,
        JailTimeS2C::encode,
        JailTimeS2C::decode,
        JailTimeS2C::handle);
  }

  public static void sendAura(ServerPlayer sp, boolean enabled, boolean firstPersonOff) {
    CH.send(PacketDistributor.PLAYER.with(() -> sp), new AuraToggleS2C(enabled, firstPersonOff));
  }

  public static void sendAura(ServerPlayer sp, boolean enabled) {
    sendAura(sp, enabled, false);
  }


  /**
   * Negative times are clamped to 0, which the client treats as clearing the entry, just like
   * clearJailTime.
   */
  public static void sendJailTime(ServerPlayer jailed, int remainingSeconds) {
    if (jailed == null) return;
    int sec = Math.max(0, remainingSeconds);
    // Goes to the jailed player and to every client tracking them, keyed by an int id taken from
    // the jailed player.
    CH.send(
        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> jailed),
        new JailTimeS2C(jailed.m_19879_(), sec)
    );
  }

  public static void clearJailTime(ServerPlayer jailed) {
    if (jailed == null) return;
    CH.send(
        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> jailed),
        new JailTimeS2C(jailed.m_19879_(), 0)
    );
  }


  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer sp)) return;

    // A missing dorlero compound reads as empty, so a new player gets the defaults below.
    CompoundTag modTag = sp.getPersistentData().m_128469_("dorlero");

    // Aura defaults to on when the key was never saved, while first-person-off defaults to off.
    boolean enabled;
    if (modTag.m_128441_("AuraEnabled")) {
      enabled = modTag.m_128471_("AuraEnabled");
    } else {
      enabled = true;
    }

    boolean fpOff = modTag.m_128441_("AuraFirstPersonOff") && modTag.m_128471_("AuraFirstPersonOff");
    sendAura(sp, enabled, fpOff);
  }

  /**
   * S2C: sync aura toggle to client.
   */
  public static record AuraToggleS2C(boolean enabled, boolean firstPersonOff) {
    public static void encode(AuraToggleS2C msg, FriendlyByteBuf buf) {
      buf.writeBoolean(msg.enabled);
      buf.writeBoolean(msg.firstPersonOff);
    }

    public static AuraToggleS2C decode(FriendlyByteBuf buf) {
      boolean enabled = buf.readBoolean();
      boolean fpOff = buf.readBoolean();
      return new AuraToggleS2C(enabled, fpOff);
    }

    /**
     * The dist check keeps the reflection off dedicated servers. Each setter is looked up
     * separately, so a missing one is skipped without stopping the other.
     */
    public static void handle(AuraToggleS2C msg, Supplier<NetworkEvent.Context> ctx) {
      var c = ctx.get();
      if (c.getDirection().getReceptionSide() == LogicalSide.CLIENT) {
        c.enqueueWork(() -> {
          if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
              var cls = Class.forName("com.brarilin.dorlero.client.aura.ClientAuraState");
              try {
                cls.getMethod("setEnabled", boolean.class).invoke(null, msg.enabled);
              } catch (NoSuchMethodException ignore) {
              }
              try {
                cls.getMethod("setFirstPersonOff", boolean.class).invoke(null, msg.firstPersonOff);
              } catch (NoSuchMethodException ignore) {
              }
            } catch (Throwable t) {
              LOGGER.error("Failed to apply AuraToggleS2C on client", t);
            }
          }
        });
      }
      // Marked handled on every path, including when the reception side is not the client.
      c.setPacketHandled(true);
    }
  }


  public static record JailTimeS2C(int entityId, int remainingSeconds) {
    public static void encode(JailTimeS2C msg, FriendlyByteBuf buf) {
      // Written and read back in the same order: entity id first, then seconds.
      buf.m_130130_(msg.entityId);
      buf.m_130130_(msg.remainingSeconds);
    }

    public static JailTimeS2C decode(FriendlyByteBuf buf) {
      int id = buf.m_130242_();
      int sec = buf.m_130242_();
      return new JailTimeS2C(id, sec);
    }

    public static void handle(JailTimeS2C msg, Supplier<NetworkEvent.Context> ctx) {
      var c = ctx.get();
      if (c.getDirection().getReceptionSide() == LogicalSide.CLIENT) {
        c.enqueueWork(() -> {
          if (FMLEnvironment.dist == Dist.CLIENT) {
            try {

              var cls = Class.forName("dorlero.capture.ClientJailTimeCache");
              // Zero or less clears the cached entry for the entity instead of storing a time.
              if (msg.remainingSeconds <= 0) {
                cls.getMethod("clear", int.class).invoke(null, msg.entityId);
              } else {
                cls.getMethod("setRemaining", int.class, int.class).invoke(null, msg.entityId, msg.remainingSeconds);
              }
            } catch (Throwable t) {
              LOGGER.error("Failed to apply JailTimeS2C on client", t);
            }
          }
        });
      }
      c.setPacketHandled(true);
    }
  }
}
