// Stand-in for the optional jujutsucraft mod's start class: marks the mod as loaded; JujutsucraftModVariables holds what it adds.
package net.mcreator.jujutsucraft;

import net.minecraftforge.fml.common.Mod;

@Mod("jujutsucraft")
public class JujutsucraftMod {}
