package net.minecraft.network.protocol;

/** Stand-in for the Minecraft class of this name: only the members Dialog Auth calls. */
public interface Packet<T> {}
