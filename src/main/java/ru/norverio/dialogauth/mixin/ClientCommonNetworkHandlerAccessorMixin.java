/*
 * Mixin accessor exposing the client packet listener's private connection field, so mod code can
 * reach its Connection.
 */
package ru.norverio.dialogauth.mixin;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientCommonNetworkHandlerAccessorMixin {
	/**
	 * The string must match the target field's name.
	 */
	@Accessor("connection")
	Connection dialogauth$getConnection();
}
