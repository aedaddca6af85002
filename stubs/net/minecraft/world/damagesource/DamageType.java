// Stand-in for Minecraft's DamageType: the kind of a damage source (only its key is used).
package net.minecraft.world.damagesource;

public class DamageType {}
