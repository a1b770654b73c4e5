package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Stand-in for the Fabric API class of this name: receivers run on the client thread. */
public final class ClientConfigurationNetworking {
	private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientConfigurationNetworking() {}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	/** Called by the stand-in configuration listener on the client thread. */
	@SuppressWarnings("unchecked")
	public static void receive(CustomPacketPayload payload, ClientConfigurationPacketListenerImpl handler) {
		ConfigurationPayloadHandler<CustomPacketPayload> receiver = (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (receiver != null) receiver.receive(payload, new Context(Minecraft.getInstance(), handler));
	}

	@FunctionalInterface
	public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/**
	 * Fabric's Context is an interface that also offers a response sender. This record carries
	 * only the client and the listener.
	 */
	public record Context(Minecraft client, ClientConfigurationPacketListenerImpl networkHandler) {}
}
