/*
 * Mixin invoker interface that gives mod code a callable handle to resetPosition on
 * ServerGamePacketListenerImpl; cast a listener instance to this interface to invoke it.
 */
package com.tortavik.bsp_region_guard.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code resetPosition} of {@link ServerGamePacketListenerImpl}.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {

    @Invoker("resetPosition")
    void bsp_region_guard$resetPosition();
}
