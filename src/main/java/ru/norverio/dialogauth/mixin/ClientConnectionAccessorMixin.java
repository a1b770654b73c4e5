/*
 * Mixin accessor giving mod code read access to a Connection's Netty channel and write access to
 * its stored disconnection details.
 */
package ru.norverio.dialogauth.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ClientConnectionAccessorMixin {
	@Accessor("channel")
	Channel dialogauth$getChannel();

	/**
	 * Void return with one parameter makes Mixin generate a setter.
	 */
	@Accessor("disconnectionDetails")
	void dialogauth$setDisconnectionInfo(DisconnectionDetails disconnectionInfo);
}
