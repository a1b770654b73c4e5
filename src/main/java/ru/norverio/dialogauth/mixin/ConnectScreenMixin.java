/*
 * Intercepts the start of every multiplayer connection so that addresses handled by ModpackSync go
 * through it instead of connecting at once.
 */
package ru.norverio.dialogauth.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.norverio.dialogauth.client.ModpackSync;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {
	/**
	 * A managed address is synchronized first; ModpackSync connects afterwards through this same
	 * method, which then passes because the address is bypassed.
	 */
	@Inject(method = "startConnecting", at = @At("HEAD"), cancellable = true)
	private static void dialogauth$syncModpack(Screen parent, Minecraft client, ServerAddress address, ServerData info, boolean quickPlay, TransferState transferState, CallbackInfo ci) {
		// The check uses the raw address string from the server entry. An address it does not
		// claim falls through to the normal connection.
		if (!ModpackSync.shouldIntercept(info.ip)) return;
		ModpackSync.connect(parent, client, address, info, quickPlay, transferState);
		// Cancelling at HEAD skips the whole vanilla method, so the only connection attempt is the
		// one ModpackSync makes.
		ci.cancel();
	}
}
