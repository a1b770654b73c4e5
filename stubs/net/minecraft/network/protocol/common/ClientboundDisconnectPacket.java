package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record ClientboundDisconnectPacket(Component reason) implements Packet<Object> {}
