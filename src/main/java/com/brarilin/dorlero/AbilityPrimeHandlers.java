/*
 * Lets a player arm a one-shot Overflow on a held weapon, with the armed state kept on a
 * per-player capability. Server-side right-clicks go through cases in order: infusing the weapon
 * from an off-hand vial, toggling the infusion's apply mode, hinting how to infuse, and finally
 * arming if the weapon carries effect data and no cooldown is running. Arming records the weapon's
 * UUID, stored in the weapon's own NBT, and an expiry tick on the capability. The player tick
 * handler counts that expiry down, fades the prime, shows action-bar hints and opens a short
 * any-damage window when another mod's technique counter changes. Player clones copy the
 * capability across.
 */
package com.brarilin.dorlero;

import com.brarilin.dorlero.effect.EffectPayload;
import com.brarilin.dorlero.infusion.InfusionUtil;
import com.brarilin.dorlero.util.NbtKeys;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dorlero", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AbilityPrimeHandlers {
   /**
    * Fallback cooldown in ticks, used when a stack has neither a positive override nor any effect
    * payload with a positive cd; 80 ticks is 4 seconds at 20 ticks per second.
    */
   private static final int DEFAULT_COOLDOWN_TICKS = 80;
   /**
    * How long an armed Overflow lasts: expiry is set to now + 100 ticks, about 5 seconds.
    */
   private static final int DEFAULT_PRIME_WINDOW = 100;
   /**
    * NBT key for the per-stack UUID that ties the armed state to one particular weapon.
    */
   private static final String WEAPON_UUID_KEY = "cwe_weapon_uuid";
   /**
    * Action-bar countdowns refresh only on game ticks divisible by this value, i.e. twice a
    * second.
    */
   private static final int TICK_HINT_INTERVAL = 10;
   private static final boolean SHOW_COOLDOWN_HINT = true;
   private static final ResourceLocation SND_READY = new ResourceLocation("minecraft", "ui.button.click");
   private static final ResourceLocation SND_EXPIRE = new ResourceLocation("minecraft", "block.fire.extinguish");
   private static final String TAG_WEAPON_MASTER = "title_weapon_master";
   /**
    * Per-weapon NBT long holding the cooldown end tick; it is consulted instead of the
    * capability's cooldown for weapon-master players.
    */
   private static final String WEAPON_CD_END_KEY = "cwe_overflow_cd_end";
   /**
    * Length of the any-damage window opened when the external technique counter changes while
    * armed.
    */
   private static final int JC_ANY_DAMAGE_WINDOW_TICKS = 30;

   /**
    * True when the player's tag set contains the weapon-master tag; a null player gives false.
    */
   private static boolean isWeaponMaster(Player p) {
      return p != null && p.m_19880_().contains(TAG_WEAPON_MASTER);
   }

   /**
    * Returns 0 for a null, empty or untagged stack, and every game time is at least 0, so such a
    * weapon never counts as cooling down.
    */
   private static long getWeaponCooldownEnds(ItemStack weapon) {
      return weapon != null && !weapon.m_41619_() && weapon.m_41782_() ? weapon.m_41783_().m_128454_(WEAPON_CD_END_KEY) : 0L;
   }

   @SubscribeEvent
   public static void attachCaps(AttachCapabilitiesEvent<Entity> e) {
      // Only players get the prime capability; other entities are skipped.
      if (e.getObject() instanceof Player) {
         e.addCapability(PrimeCapability.CAP_ID, new PrimeCapability.Provider());
      }

   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone e) {
      // The original's capabilities are invalidated by then: revive them to copy the prime state.
      Player original = e.getOriginal();
      original.reviveCaps();
      original.getCapability(PrimeCapability.PRIME_CAP).ifPresent((old) -> e.getEntity().getCapability(PrimeCapability.PRIME_CAP).ifPresent((cap) -> {
         CompoundTag tag = new CompoundTag();
         old.save(tag);
         cap.load(tag);
      }));
      // Invalidates the original's capabilities again, returning them to the state they were in
      // before reviveCaps.
      original.invalidateCaps();
   }

   @SubscribeEvent
   public static void onRightClick(PlayerInteractEvent.RightClickItem e) {
      // All logic runs only on the logical server; the client-side event falls through untouched.
      if (!e.getLevel().f_46443_) {
         Player p = e.getEntity();
         // Sneaking tries vial infusion first, which proceeds only when the weapon has no charge
         // and the off hand holds a loaded vial that yields at least one effect.
         if (p.m_6047_()) {
            ItemStack weapon = p.m_21205_();
            if (weapon.m_41619_()) {
               actionbar(p, Component.m_237113_("Hold a weapon in main hand to infuse").m_130940_(ChatFormatting.DARK_RED));
               return;
            }

            ItemStack off = p.m_21206_();
            if (!InfusionUtil.hasCharge(weapon) && InfusionUtil.isLoadedVial(off)) {
               List<MobEffectInstance> effects = InfusionUtil.readVial(off);
               if (!effects.isEmpty()) {
                  InfusionUtil.writeCharge(weapon, effects, "vial");
                  String nice = InfusionUtil.potionName(off);
                  // Takes one item off the off-hand stack only after the charge has been written
                  // to the weapon.
                  off.m_41774_(1);
                  MobEffectInstance first = effects.get(0);
                  // The seconds shown are the first effect's value divided by 20 in integer
                  // division, e.g. 610 shows (30s).
                  actionbar(p, Component.m_237113_("Infused ").m_7220_(weapon.m_41786_()).m_7220_(Component.m_237113_(" with ").m_130940_(ChatFormatting.GRAY)).m_7220_(Component.m_237113_(nice).m_130940_(ChatFormatting.LIGHT_PURPLE)).m_7220_(Component.m_237113_(" (" + first.m_19557_() / 20 + "s)").m_130940_(ChatFormatting.AQUA)));
                  // Cancelling keeps the held item's own right-click use from also running.
                  e.setCanceled(true);
                  return;
               }
            }
         }

         ItemStack weapon;
         // Sneaking with an empty off hand toggles the apply mode instead of arming; an uncharged
         // weapon gets a hint and the event is cancelled.
         if (p.m_6047_() && p.m_21206_().m_41619_()) {
            weapon = p.m_21205_();
            if (weapon.m_41619_()) {
               actionbar(p, Component.m_237113_("Hold your weapon in main hand to toggle").m_130940_(ChatFormatting.DARK_GRAY));
               return;
            }

            if (!InfusionUtil.hasCharge(weapon)) {
               actionbar(p, Component.m_237113_("Infuse a HIGH vial first").m_130940_(ChatFormatting.DARK_GRAY));
               e.setCanceled(true);
               return;
            }

            String next = InfusionUtil.toggleApplyMode(weapon);
            // toggleApplyMode returns the new mode; anything other than self, compared
            // case-insensitively, is shown as Target.
            actionbar(p, Component.m_237113_("Overflow Apply: " + ("self".equalsIgnoreCase(next) ? "Self" : "Target")).m_130940_(ChatFormatting.AQUA));
            e.setCanceled(true);
            return;
         }

         weapon = p.m_21205_();
         ItemStack off = p.m_21206_();
         // Without sneaking, an uncharged weapon plus an infusable off-hand potion only shows the
         // sneak hint; the event is not cancelled, so the item's normal use still runs.
         if (!InfusionUtil.hasCharge(weapon) && InfusionUtil.canInfuseFromPotion(off)) {
            actionbar(p, Component.m_237113_("Sneak + Right-Click to infuse").m_130940_(ChatFormatting.DARK_AQUA));
            return;
         }

         ItemStack mainHand = p.m_21205_();
         // Arming needs effect data on the main-hand stack in one of the layouts weaponHasEffects
         // accepts.
         if (!weaponHasEffects(mainHand)) {
            return;
         }

         LazyOptional<PrimeCapability.IPrimeData> capOpt = p.getCapability(PrimeCapability.PRIME_CAP);
         capOpt.ifPresent((cap) -> {
            long now = p.m_9236_().m_46467_();
            long cdEnds;
            // Weapon masters are gated by a cooldown stored on the weapon itself, so each weapon
            // cools down separately; everyone else uses the single cooldown on the capability.
            if (isWeaponMaster(p)) {
               cdEnds = getWeaponCooldownEnds(mainHand);
            } else {
               cdEnds = cap.cooldownEnds();
            }

            if (now < cdEnds) {
               long left = cdEnds - now;
               // Remaining ticks become seconds through left / 20.0 before concatenation, e.g. 30
               // ticks left shows 1.5s.
               actionbar(p, Component.m_237113_("Overflow cooldown: " + left / 20.0 + "s").m_130940_(ChatFormatting.RED));
            } else {
               if (p.m_9236_() instanceof ServerLevel sl) {
                  sl.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 8, 0.2, 0.3, 0.2, 0.02);
               }

               // Arming binds to this stack's UUID, creating one on first use, and resets any open
               // any-damage window so it starts fresh.
               UUID wId = ensureWeaponUUID(mainHand);
               cap.setPrimed(true);
               cap.setPrimedWeaponUUID(wId);
               cap.setPrimeExpiresAt(now + DEFAULT_PRIME_WINDOW);
               cap.setAnyDamageWindowUntil(0L);
               play(p, SND_READY, 0.6F, 1.2F);
               actionbar(p, Component.m_237113_("Overflow armed — next hit applies effects").m_130940_(ChatFormatting.AQUA));
            }
         });
      }
   }

   /**
    * Cooldown for a stack: a positive cwe_overflow_cd tag wins, then the largest cd among the
    * stored effect payloads, then 80. E.g. payloads with cd 40 and 120 give 120, while no payloads
    * or all cd 0 give 80; any exception while reading also gives 80.
    */
   public static int computeOverflowCooldownTicks(ItemStack stack) {
      if (stack != null && !stack.m_41619_()) {
         CompoundTag tag = stack.m_41783_();
         if (tag != null) {
            int override = tag.m_128451_("cwe_overflow_cd");
            if (override > 0) {
               return override;
            }
         }

         try {
            CompoundTag root = NbtKeys.root(stack);
            List<EffectPayload> effects = EffectPayload.readAll(root);
            int max = 0;

            for(EffectPayload p : effects) {
               max = Math.max(max, p.cd);
            }

            return max > 0 ? max : DEFAULT_COOLDOWN_TICKS;
         } catch (Throwable ignored) {
            return DEFAULT_COOLDOWN_TICKS;
         }
      } else {
         return DEFAULT_COOLDOWN_TICKS;
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
      // Player ticks fire in two phases; acting only at END runs the logic once per tick.
      if (e.phase != TickEvent.Phase.END) {
         return;
      }

      if (!e.player.m_9236_().f_46443_) {
         Player p = e.player;
         p.getCapability(PrimeCapability.PRIME_CAP).ifPresent((cap) -> {
            long now = p.m_9236_().m_46467_();
            // While armed, a change in the external technique counter opens a 30-tick any-damage
            // window, e.g. a change seen at tick 1000 keeps it open until tick 1030. A null
            // reading leaves both the stored value and the window untouched.
            if (cap.primed()) {
               Double current = tryGetJcTechniqueUsedNumber(p);
               if (current != null) {
                  double last = cap.lastJcTechniqueUsedNumber();
                  // current is unboxed here, so this compares the two numbers by value.
                  if (current != last) {
                     cap.setLastJcTechniqueUsedNumber(current);
                     cap.setAnyDamageWindowUntil(now + JC_ANY_DAMAGE_WINDOW_TICKS);
                  }
               }
            } else {
               // While not armed, the last value is kept in sync, so a counter change made before
               // arming cannot open a window later; an elapsed window is reset to 0, which means
               // no window.
               Double current = tryGetJcTechniqueUsedNumber(p);
               if (current != null) {
                  cap.setLastJcTechniqueUsedNumber(current);
               }

               if (cap.anyDamageWindowUntil() != 0L && now > cap.anyDamageWindowUntil()) {
                  cap.setAnyDamageWindowUntil(0L);
               }
            }

            // Nothing more to do when the player is neither armed nor cooling down.
            if (!cap.primed() && cap.cooldownEnds() <= now) {
               return;
            }

            long expires = cap.primeExpiresAt();
            if (cap.primed()) {
               // An expiry of 0 means none was set, so such a prime never fades here. Fading
               // clears the same four fields that arming sets.
               if (expires > 0L && now >= expires) {
                  cap.setPrimed(false);
                  cap.setPrimedWeaponUUID(null);
                  cap.setPrimeExpiresAt(0L);
                  cap.setAnyDamageWindowUntil(0L);
                  play(p, SND_EXPIRE, 0.5F, 1.4F);
                  actionbar(p, Component.m_237113_("Overflow faded").m_130940_(ChatFormatting.GRAY));
               } else if (expires > 0L && now % TICK_HINT_INTERVAL == 0L) {
                  double sec = (expires - now) / 20.0;
                  actionbar(p, Component.m_237113_(String.format("Overflow: %.1fs", Math.max(0.0, sec))).m_130940_(ChatFormatting.AQUA));
               }
            } else if (cap.cooldownEnds() > now && now % TICK_HINT_INTERVAL == 0L) {
               double sec = (cap.cooldownEnds() - now) / 20.0;
               actionbar(p, Component.m_237113_(String.format("Cooldown: %.1fs", Math.max(0.0, sec))).m_130940_(ChatFormatting.DARK_GRAY));
            }

            // Armed players emit a small particle puff every 10 ticks.
            if (cap.primed() && now % 10L == 0L) {
               if (p.m_9236_() instanceof ServerLevel sl) {
                  sl.m_8767_(ParticleTypes.f_123809_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 4, 0.15, 0.2, 0.15, 0.0);
               }
            }

         });
      }
   }

   /**
    * Reads another mod's per-player technique counter by class name and reflection. A missing
    * class, field or capability, a non-Double value, or any thrown error yields null.
    */
   private static Double tryGetJcTechniqueUsedNumber(Player p) {
      try {
         Class<?> varsCls = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         Field capField = varsCls.getField("PLAYER_VARIABLES_CAPABILITY");
         Object capObj = capField.get(null);
         if (!(capObj instanceof Capability<?> cap)) {
            return null;
         } else {
            Object vars = p.getCapability(cap, null).orElse(null);
            if (vars == null) {
               return null;
            } else {
               Field f = vars.getClass().getField("PlayerTechniqueUsedNumber");
               Object val = f.get(vars);
               if (!(val instanceof Double d)) {
                  return null;
               } else {
                  return d;
               }
            }
         }
      } catch (Throwable ignored) {
         return null;
      }
   }

   private static boolean weaponHasEffects(ItemStack stack) {
      if (stack.m_41619_()) {
         return false;
      } else {
         // The layouts accepted are a charge compound or an effects list at several paths. Only the
         // bare top-level "effects" list must also be non-empty.
         if (stack.m_41782_() && stack.m_41783_().m_128425_("cwe_overflow_charge", Tag.TAG_COMPOUND)) {
            return true;
         } else {
            CompoundTag tag = stack.m_41783_();
            if (tag == null) {
               return false;
            } else if (tag.m_128425_("cwe_effects", Tag.TAG_LIST)) {
               return true;
            } else if (tag.m_128425_("cwe", Tag.TAG_COMPOUND) && tag.m_128469_("cwe").m_128425_("effects", Tag.TAG_LIST)) {
               return true;
            } else if (tag.m_128425_("dorlero", Tag.TAG_COMPOUND) && tag.m_128469_("dorlero").m_128425_("effects", Tag.TAG_LIST)) {
               return true;
            } else {
               return tag.m_128425_("effects", Tag.TAG_LIST) && tag.m_128437_("effects", Tag.TAG_COMPOUND).size() > 0;
            }
         }
      }
   }

   /**
    * Returns the UUID stored in the stack's tag, writing a random one first when absent, so
    * repeated calls on the same stack return the same id.
    */
   private static UUID ensureWeaponUUID(ItemStack stack) {
      CompoundTag tag = stack.m_41784_();
      if (tag.m_128403_(WEAPON_UUID_KEY)) {
         return tag.m_128342_(WEAPON_UUID_KEY);
      } else {
         UUID id = UUID.randomUUID();
         tag.m_128362_(WEAPON_UUID_KEY, id);
         return id;
      }
   }

   private static void play(Player p, ResourceLocation id, float vol, float pitch) {
      // The sound is looked up in the Forge registry by id; an id with no registered sound plays
      // nothing.
      SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(id);
      if (se != null) {
         p.m_9236_().m_5594_(null, p.m_20183_(), se, SoundSource.PLAYERS, vol, pitch);
      }

   }

   private static void actionbar(Player p, Component msg) {
      p.m_5661_(msg, true);
   }
}
