package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Cipher;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.resources.Identifier;

/** Stand-in for the Minecraft class of this name, for client and stand-in server: Netty TCP, length-prefixed frames, real ciphers. */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
	public static final EventLoopGroup NETWORK = new NioEventLoopGroup(2, new DefaultThreadFactory("Netty IO", true));
	private final boolean client;
	private Channel channel;
	private DisconnectionDetails disconnectionDetails;
	private PacketListener packetListener;

	public Connection(boolean client) { this.client = client; }

	public void connect(String host, int port) {
		new Bootstrap().group(NETWORK).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
			@Override protected void initChannel(Channel channel) { configure(channel); }
		}).connect(host, port).syncUninterruptibly();
	}

	public void configure(Channel channel) {
		this.channel = channel;
		// Frames use a fixed three-byte length field, where Minecraft writes the length as a
		// VarInt of up to three bytes, and there is no compression step either.
		channel.pipeline().addLast("splitter", new LengthFieldBasedFrameDecoder(2097152, 0, 3, 0, 3))
				.addLast("prepender", new LengthFieldPrepender(3)).addLast("codec", new PacketCodec()).addLast("packet_handler", this);
	}

	public void setListener(PacketListener listener) { this.packetListener = listener; }
	public void send(Packet<?> packet) { channel.writeAndFlush(packet); }

	public void disconnect(Component reason) {
		disconnectionDetails = new DisconnectionDetails(reason);
		channel.close();
	}

	public void setEncryptionKey(Cipher decryptingCipher, Cipher encryptingCipher) {
		channel.pipeline().addBefore("splitter", "decrypt", new MessageToMessageDecoder<ByteBuf>() {
			@Override protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
				out.add(Unpooled.wrappedBuffer(decryptingCipher.update(bytes(in))));
			}
		});
		channel.pipeline().addBefore("prepender", "encrypt", new MessageToByteEncoder<ByteBuf>() {
			@Override protected void encode(ChannelHandlerContext context, ByteBuf in, ByteBuf out) {
				out.writeBytes(encryptingCipher.update(bytes(in)));
			}
		});
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) { packetListener.handle(packet); }

	@Override
	public void channelInactive(ChannelHandlerContext context) {
		packetListener.onDisconnect(disconnectionDetails != null ? disconnectionDetails : new DisconnectionDetails(Component.literal("Connection closed")));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable cause) { disconnect(Component.literal("Internal exception: " + cause)); }

	private static byte[] bytes(ByteBuf in) {
		byte[] bytes = new byte[in.readableBytes()];
		in.readBytes(bytes);
		return bytes;
	}

	/** Packet ids: 0 custom payload, 1 custom click action, 2 finish configuration. */
	private final class PacketCodec extends ByteToMessageCodec<Packet<?>> {
		@Override
		protected void encode(ChannelHandlerContext context, Packet<?> packet, ByteBuf out) {
			FriendlyByteBuf buf = new FriendlyByteBuf(out);
			// Any packet not matched here is written as id 2, so only these four packet types
			// survive the trip.
			if (packet instanceof ServerboundCustomPayloadPacket custom) writePayload(buf, custom.payload());
			else if (packet instanceof ClientboundCustomPayloadPacket custom) writePayload(buf, custom.payload());
			else if (packet instanceof ServerboundCustomClickActionPacket click) {
				buf.writeVarInt(1);
				buf.writeUtf(click.id().toString());
				CompoundTag tag = (CompoundTag) click.payload().orElse(new CompoundTag());
				buf.writeVarInt(tag.keySet().size());
				for (String key : tag.keySet()) {
					buf.writeUtf(key);
					buf.writeUtf(tag.getStringOr(key, ""));
				}
			} else buf.writeVarInt(2);
		}

		@SuppressWarnings("unchecked")
		private void writePayload(FriendlyByteBuf buf, CustomPacketPayload payload) {
			buf.writeVarInt(0);
			buf.writeUtf(payload.type().id().toString());
			((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registry().get(payload.type().id())).encode(buf, payload);
		}

		private Map<Identifier, StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload>> registry() {
			return (client ? PayloadTypeRegistry.serverboundConfiguration() : PayloadTypeRegistry.clientboundConfiguration()).codecs();
		}

		@Override
		protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
			FriendlyByteBuf buf = new FriendlyByteBuf(in);
			switch (buf.readVarInt()) {
				case 0 -> {
					Identifier id = Identifier.parse(buf.readUtf());
					// An unregistered id finds no codec here and fails, where Minecraft decodes
					// unknown payloads as discarded ones.
					CustomPacketPayload payload = (client ? PayloadTypeRegistry.clientboundConfiguration() : PayloadTypeRegistry.serverboundConfiguration()).codecs().get(id).decode(buf);
					out.add(client ? new ClientboundCustomPayloadPacket(payload) : new ServerboundCustomPayloadPacket(payload));
				}
				case 1 -> {
					Identifier id = Identifier.parse(buf.readUtf());
					CompoundTag tag = new CompoundTag();
					for (int count = buf.readVarInt(); count > 0; count--) tag.putString(buf.readUtf(), buf.readUtf());
					out.add(new ServerboundCustomClickActionPacket(id, Optional.of(tag)));
				}
				// Any id other than 0 or 1 decodes as the finish-configuration packet, where
				// Minecraft looks ids up per protocol state and rejects unknown ones.
				default -> out.add(ClientboundFinishConfigurationPacket.INSTANCE);
			}
		}
	}
}
