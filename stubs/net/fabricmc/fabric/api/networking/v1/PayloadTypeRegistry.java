package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Stand-in for the Fabric API class of this name: the codecs the stand-in connection encodes and decodes payloads with. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
	private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
	private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
	private final Map<Identifier, StreamCodec<B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

	public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() { return CLIENTBOUND; }
	public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() { return SERVERBOUND; }

	public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<B, T> codec) {
		// A second codec for the same id silently replaces the first here, whereas Fabric's
		// registry throws on a duplicate registration.
		codecs.put(type.id(), codec);
	}

	public Map<Identifier, StreamCodec<B, ? extends CustomPacketPayload>> codecs() { return codecs; }
}
