package net.minecraft.client.multiplayer;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public record TransferState() {}
