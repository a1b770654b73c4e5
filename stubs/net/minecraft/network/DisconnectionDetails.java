package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record DisconnectionDetails(Component reason) {}
