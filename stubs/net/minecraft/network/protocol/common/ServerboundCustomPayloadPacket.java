package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {}
