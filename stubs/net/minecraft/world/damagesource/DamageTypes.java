// Stand-in for Minecraft's DamageTypes: the keys of the damage types the mod and the stand-in use.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    /**
     * Minecraft's DamageTypes has no such map. Each key() call adds its entry, in declaration
     * order. The map is declared before the keys so that it exists when their initializers run.
     */
    public static final Map<String, ResourceKey<DamageType>> BY_NAME = new LinkedHashMap<>();
    public static final ResourceKey<DamageType> f_268440_ = key("thorns");
    public static final ResourceKey<DamageType> f_268671_ = key("in_fire");
    public static final ResourceKey<DamageType> f_268631_ = key("on_fire");
    public static final ResourceKey<DamageType> f_268468_ = key("lava");
    public static final ResourceKey<DamageType> f_268546_ = key("hot_floor");
    public static final ResourceKey<DamageType> f_268722_ = key("drown");
    public static final ResourceKey<DamageType> f_268441_ = key("starve");
    public static final ResourceKey<DamageType> f_268444_ = key("cactus");
    public static final ResourceKey<DamageType> f_268585_ = key("freeze");
    public static final ResourceKey<DamageType> f_268469_ = key("magic");
    public static final ResourceKey<DamageType> f_268612_ = key("wither");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> GENERIC = key("generic");

    private static ResourceKey<DamageType> key(String name) {
        ResourceKey<DamageType> k = ResourceKey.m_135785_(ResourceKey.createRegistryKey(new ResourceLocation("damage_type")), new ResourceLocation(name));
        BY_NAME.put(name, k);
        return k;
    }
}
