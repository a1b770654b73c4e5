package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name: connects and goes straight to the configuration phase. */
public class ConnectScreen extends Screen {
	private ConnectScreen() { super(Component.literal("Подключение к серверу…")); }

	/**
	 * The data, quickPlay and transferState arguments are ignored, and connecting blocks the
	 * caller. Minecraft connects on its own thread and logs in before configuration.
	 */
	public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, TransferState transferState) {
		minecraft.setScreen(new ConnectScreen());
		try {
			Connection connection = new Connection(true);
			connection.setListener(new ClientConfigurationPacketListenerImpl(minecraft, connection));
			connection.connect(address.getHost(), address.getPort());
		} catch (RuntimeException exception) {
			minecraft.setScreen(new DisconnectedScreen(parent, Component.literal("Не удалось подключиться"), Component.literal(String.valueOf(exception.getMessage()))));
		}
	}
}
