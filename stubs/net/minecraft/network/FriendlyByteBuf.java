package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for the Minecraft class of this name: the wire types Dialog Auth's codecs use, over a Netty buffer. */
public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) { this.source = source; }

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte part = source.readByte();
			value |= (part & 0x7F) << shift;
			if ((part & 0x80) == 0) return value;
		}
		throw new DecoderException("VarInt too big");
	}

	public void writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
	}

	public boolean readBoolean() { return source.readBoolean(); }
	public void writeBoolean(boolean value) { source.writeBoolean(value); }
	public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }
	public void writeUUID(UUID value) { source.writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits()); }

	public byte[] readByteArray() {
		byte[] value = new byte[readVarInt()];
		source.readBytes(value);
		return value;
	}

	public void writeByteArray(byte[] value) {
		writeVarInt(value.length);
		source.writeBytes(value);
	}

	public String readUtf() { return readUtf(32767); }

	/**
	 * Reads all bytes before checking, where Minecraft first refuses byte lengths over three times
	 * maxLength.
	 */
	public String readUtf(int maxLength) {
		String value = new String(readByteArray(), StandardCharsets.UTF_8);
		if (value.length() > maxLength) throw new DecoderException("String longer than " + maxLength);
		return value;
	}

	public void writeUtf(String value) { writeUtf(value, 32767); }

	/**
	 * Checks chars only, where Minecraft also caps the UTF-8 bytes at three times maxLength.
	 */
	public void writeUtf(String value, int maxLength) {
		if (value.length() > maxLength) throw new EncoderException("String longer than " + maxLength);
		writeByteArray(value.getBytes(StandardCharsets.UTF_8));
	}
}
