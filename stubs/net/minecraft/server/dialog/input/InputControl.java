package net.minecraft.server.dialog.input;

/** Stand-in for the Minecraft dialog type of this name, as far as Dialog Auth builds it. */
public interface InputControl {}
