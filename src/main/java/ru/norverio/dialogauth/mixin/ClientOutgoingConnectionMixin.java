/*
 * Hooks the start of Connection.send(Packet) to route click-action packets carrying the mod's
 * click id through SecureClientHandler, cancelling the original send when the handler returns
 * true.
 */
package ru.norverio.dialogauth.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.norverio.dialogauth.DialogAuthPayloads;
import ru.norverio.dialogauth.client.SecureClientHandler;

@Mixin(Connection.class)
public abstract class ClientOutgoingConnectionMixin {
	@Inject(
		method = "send(Lnet/minecraft/network/protocol/Packet;)V",
		at = @At("HEAD"),
		cancellable = true
	)
	private void dialogauth$encryptOutgoing(Packet<?> packet, CallbackInfo ci) {
		// Every other packet or click id returns here, so the vanilla send runs unchanged.
		if (!(packet instanceof ServerboundCustomClickActionPacket click)
				|| !click.id().equals(DialogAuthPayloads.CLICK_EVENT_ID)) return;

		// A missing payload becomes an empty compound tag; a false result lets the plain packet go
		// out.
		if (SecureClientHandler.encryptResponse((Connection) (Object) this,
				click.payload().map(CompoundTag.class::cast).orElse(new CompoundTag()))) {
			ci.cancel();
		}
	}
}
