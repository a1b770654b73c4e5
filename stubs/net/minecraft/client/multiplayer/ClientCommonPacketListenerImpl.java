package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dialog.NoticeDialog;

/** Stand-in for the Minecraft class of this name: packets are handled on the client thread. */
public abstract class ClientCommonPacketListenerImpl implements PacketListener {
	protected final Minecraft minecraft;
	protected final Connection connection;

	protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection) {
		this.minecraft = minecraft;
		this.connection = connection;
	}

	@Override
	public void handle(Packet<?> packet) { minecraft.execute(() -> handleOnClientThread(packet)); }

	protected abstract void handleOnClientThread(Packet<?> packet);

	@Override
	public void onDisconnect(DisconnectionDetails details) {
		// The parent is null, so Back leaves no screen at all. Minecraft's listener hands over the
		// screen it should return to after a disconnect.
		minecraft.execute(() -> minecraft.setScreen(new DisconnectedScreen(null, Component.literal("Disconnected"), details.reason())));
	}

	public void showDialog(Holder<NoticeDialog> dialog, Screen previousScreen) {
		minecraft.setScreen(new DialogScreen(previousScreen, dialog.value(), connection));
	}
}
