package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** Stand-in for the Minecraft class of this name: hands payloads to the Fabric receivers; the end of configuration means joined. */
public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
	public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection) { super(minecraft, connection); }

	@Override
	protected void handleOnClientThread(Packet<?> packet) {
		if (packet instanceof ClientboundCustomPayloadPacket custom) ClientConfigurationNetworking.receive(custom.payload(), this);
		else {
			System.out.println("[client] configuration finished: joined the game");
			minecraft.setScreen(null);
		}
	}
}
