// Stand-in for Forge's RegisterEvent: posted by the host on each mod bus; DeferredRegisters add their entries then.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {}
