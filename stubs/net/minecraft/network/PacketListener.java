package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the Minecraft interface of this name; handle is how the stand-in connection hands packets on. */
public interface PacketListener {
	void handle(Packet<?> packet);
	void onDisconnect(DisconnectionDetails details);
}
