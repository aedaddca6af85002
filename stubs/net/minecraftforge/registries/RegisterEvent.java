// Stand-in for Forge's RegisterEvent: the registry phase, posted on the MOD bus at load.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {}
