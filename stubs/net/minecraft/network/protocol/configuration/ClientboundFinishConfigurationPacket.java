package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the Minecraft packet that ends the configuration phase. */
public enum ClientboundFinishConfigurationPacket implements Packet<Object> { INSTANCE }
